/*
 * Wraps a list of PreviewImgEntity items; unlike EventCameraEntity, it is neither Serializable nor
 * a BaseBean subclass.
 */
package com.cymezo.tuanzi.entity

data class EventPreviewImgEntity(var list:ArrayList<PreviewImgEntity>) {
}
