/*
 * Saves one frame's bytes under path through Util.saveBitmap, naming the file by the frame index,
 * with "tz" passed as the final argument.
 */
package com.cymezo.tuanzi.ui.facefactory

import com.cymezo.tuanzi.entity.frameBean
import com.cymezo.tuanzi.utils.Util
import kotlinx.coroutines.CoroutineScope

class FrameSaveTask(
    private val frameBean: frameBean,
    private val index: Int,
    private val path: String,
    private val scope: CoroutineScope
) {
    fun save() = Util.saveBitmap(frameBean.bytes, path, index.toString(), "tz")
}
