/*
 * Wraps a CutActivity as a no-argument callback whose invocation finishes that activity.
 */
package com.cymezo.tuanzi.ui.cutout

internal class CutOutFragmentOnDestroyAction(private val activity: CutActivity) : Function0<Unit> {
    override fun invoke() {
        activity.finish()
    }
}
