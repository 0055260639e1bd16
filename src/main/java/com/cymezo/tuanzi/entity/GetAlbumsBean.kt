/*
 * Wraps one AlbumsEntity in a BaseBean subclass under the field data.
 */
package com.cymezo.tuanzi.entity

data class GetAlbumsBean(
    var data: AlbumsEntity
) : BaseBean()
