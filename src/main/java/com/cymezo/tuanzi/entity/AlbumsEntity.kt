/*
 * Describes one album's location, id, creation time, URL entries and source; it is Serializable,
 * so whole instances can be serialized.
 */
package com.cymezo.tuanzi.entity

import java.io.Serializable

data class AlbumsEntity(
		var album_location: String,
		var album_id: String,
		var album_create_time: String,
		var album_url_list: ArrayList<ListEntity>,
		var album_recv_from: String):Serializable
