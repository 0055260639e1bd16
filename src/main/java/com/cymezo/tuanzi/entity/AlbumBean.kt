/*
 * Carries one album's id, title and place with an optional, nullable file.
 */
package com.cymezo.tuanzi.entity

import java.io.File

data class AlbumBean(val id:String,val title:String,val place:String,val fileBmp: File?)
