/*
 * Data class that wraps a single mutable video_id string.
 */
package com.cymezo.tuanzi.entity

data class VideoBean(
        var video_id: String)
