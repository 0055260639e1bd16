/*
 * Raises each SingleTouchView child of the fragment's frame layout above its siblings, then after
 * 300 ms posts false to markObserver.
 */
package com.cymezo.tuanzi.ui.cutout

import androidx.core.view.children
import com.cymezo.tuanzi.ui.view.SingleTouchView
import kotlinx.coroutines.delay

class BringTouchViewsToFront(private val fragment: CutOutFragment) {
    suspend operator fun invoke() {
        // The children are copied first because bringToFront reorders the very list being walked.
        for (child in fragment.frameLayout.children.toList()) {
            if (child is SingleTouchView) {
                child.bringToFront()
            }
        }
        delay(300)
        fragment.markObserver.postValue(false)
    }
}
