/*
 * Extends BaseBean and adds a data field that carries one VersionEntity.
 */
package com.cymezo.tuanzi.entity

data class VersionBean(
        var data: VersionEntity
) : BaseBean()
