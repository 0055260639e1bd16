package com.cymezo.tuanzi.entity

/**
 * BaseBean subtype holding an image title and url, plus best and mask flags.
 */
data class PreviewImgEntity(var title: String, var url: String, var best: Boolean, var isMask: Boolean) : BaseBean()
