package com.cymezo.tuanzi.entity

/**
 * BaseBean subtype that wraps a SavePhotoEntity as its data payload.
 */
data class SavePhotoBean(var data: SavePhotoEntity) : BaseBean()
