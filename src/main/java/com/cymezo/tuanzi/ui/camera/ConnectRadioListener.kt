/*
 * Listens to a two-option radio group, writes the choice into a shared Boolean ref and greys out
 * the label of the option that is not chosen.
 */
package com.cymezo.tuanzi.ui.camera

import android.graphics.Color
import android.view.View
import android.widget.RadioGroup
import android.widget.TextView
import com.cymezo.tuanzi.R
import kotlin.jvm.internal.Ref

/**
 * isJt is a Ref.BooleanRef, so whoever passed it in reads the flag written here.
 */
class ConnectRadioListener(val isJt: Ref.BooleanRef, val view: View) : RadioGroup.OnCheckedChangeListener {

    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        if (checkedId == R.id.rb1) {
            isJt.element = true
            view.findViewById<TextView>(R.id.jt).setTextColor(Color.BLACK)
            view.findViewById<TextView>(R.id.km).setTextColor(Color.parseColor("#999999"))
        } else {
            isJt.element = false
            view.findViewById<TextView>(R.id.km).setTextColor(Color.BLACK)
            view.findViewById<TextView>(R.id.jt).setTextColor(Color.parseColor("#999999"))
        }

    }
}
