/*
 * Describes one figure's location, size, angle, colors, thicknesses, weight, link and boolean
 * flags.
 */
package com.cymezo.tuanzi.entity

data class Figure(
    var location : String,
    var size : String,
    var angle : Int,
    var is_cutout : Boolean,
    var color_in : Array<Int>,
    var color_out : Array<Int>,
    var thickness_in : String,
    var thickness_out : String,
    var weight : Int,
    var oss_link : String,
    var is_change : Boolean,
    var is_drag : Boolean,
    var is_human : Boolean
)
