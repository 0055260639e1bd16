package com.cymezo.tuanzi.entity

/**
 * Holds a photo id and an album id, both as strings.
 */
data class SavePhotoEntity(var photo_id: String, var album_id: String)
