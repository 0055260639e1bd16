/*
 * Holds an integer ret and a nullable list of NewEntity, so readers must handle a missing list.
 */
package com.cymezo.tuanzi.entity

import java.io.Serializable

data class NewCameraEntity(var ret : Int, var list : ArrayList<NewEntity>?) : Serializable
