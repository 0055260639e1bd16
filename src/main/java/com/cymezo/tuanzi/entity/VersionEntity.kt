/*
 * Holds the is_update flag alongside mutable version_id, url and description strings.
 */
package com.cymezo.tuanzi.entity

data class VersionEntity(
        var is_update: Boolean,
        var version_id: String,
        var url: String,
        var description: String
)
