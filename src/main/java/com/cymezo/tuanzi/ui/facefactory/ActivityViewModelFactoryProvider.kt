/*
 * Hands out the activity's default ViewModel factory on each invocation, usable wherever a
 * factory-supplying function is expected.
 */
package com.cymezo.tuanzi.ui.facefactory

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class ActivityViewModelFactoryProvider(
    private val activity: ComponentActivity
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        return activity.defaultViewModelProviderFactory
    }
}
