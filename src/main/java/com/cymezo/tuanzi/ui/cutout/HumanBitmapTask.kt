package com.cymezo.tuanzi.ui.cutout

import android.graphics.Bitmap
import com.cymezo.tuanzi.entity.CutBeanBack

/**
 * What AfterMeasuredGlobalLayoutListener needs to put handles over an imported person: the screen,
 * the cut-out picture and the reply whose url it came from.
 */
class HumanBitmapTask(val fragment: CutOutFragment, val bitmap: Bitmap, val reply: CutBeanBack)
