package com.cymezo.tuanzi.entity

/**
 * BaseBean subtype that wraps a SendAlbumEntitiy as its data payload.
 */
data class SendAlbumBean(var data: SendAlbumEntitiy) : BaseBean()
