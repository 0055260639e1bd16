/*
 * Wraps an array of files as the single data field of one object.
 */
package com.cymezo.tuanzi.entity

import java.io.File

data class FullSend(
    var data: Array<File>
)
