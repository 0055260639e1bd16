/*
 * Returns the activity's ViewModelStore on each invocation, usable where a store-supplying
 * function is expected.
 */
package com.cymezo.tuanzi.ui.facefactory

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ActivityViewModelStoreProvider(private val activity: ComponentActivity) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore { return activity.viewModelStore }
}
