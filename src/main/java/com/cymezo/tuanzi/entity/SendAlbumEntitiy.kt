/*
 * Mutable holder that pairs a code string with an expire_time string; both are plain text.
 */
package com.cymezo.tuanzi.entity

data class SendAlbumEntitiy(var code: String,
                            var expire_time: String) {
}
