/*
 * Pairs a string id with a UrlEntity and is Serializable, so serializing it also writes the
 * UrlEntity, which must be Serializable too.
 */
package com.cymezo.tuanzi.entity

import java.io.Serializable

data class ListEntity(var photo_id: String, var url: UrlEntity): Serializable
