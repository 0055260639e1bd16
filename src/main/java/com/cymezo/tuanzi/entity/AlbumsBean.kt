/*
 * Wraps a list of album entities alongside the success and error fields from BaseBean.
 */
package com.cymezo.tuanzi.entity

data class AlbumsBean(
		var data: List<AlbumsEntity>
):BaseBean()
