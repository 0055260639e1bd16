/*
 * Inflates the fragment's layout once and reuses that view whenever the view is created again. It
 * runs initView on each creation and calls loadData only on the first resume, while create is an
 * optional hook run from onCreate.
 */
package com.cymezo.tuanzi.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

abstract class BaseFragment : Fragment() {
    private var rootView: View? = null
    private var isLoad = false //是否加载过数据

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        create()
    }

    open fun create() {}

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The cached view is returned on later onCreateView calls, so initView must cope with
        // running again on an already set-up view.
        if (rootView == null) {
            rootView = inflater.inflate(getLayoutId(), container, false)
        }
        initView(rootView!!)
        return rootView
    }

    private fun tryLoad() {
        if (!isLoad) {
            loadData()
            // The flag is set only after loadData returns, so if loadData throws, the next
            // onResume tries again.
            isLoad = true
        }
    }

    abstract fun getLayoutId(): Int

    abstract fun initView(view: View)

    abstract fun loadData()

    override fun onResume() {
        super.onResume()
        tryLoad()
    }
}
