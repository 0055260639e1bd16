/*
 * Pairs an AlbumData with an index and title, check and select flags.
 */
package com.cymezo.tuanzi.roomdDb

data class AlbumNewData(
        var data: AlbumData,
        var isTitle:Boolean,
        var index:Int,
        var isCheck:Boolean,
        var isSelect:Boolean
)
