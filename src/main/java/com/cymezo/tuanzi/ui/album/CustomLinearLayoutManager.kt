package com.cymezo.tuanzi.ui.album

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager

/** The photo pager's layout manager (orientation set by the caller). */
class CustomLinearLayoutManager(context: Context) : LinearLayoutManager(context)
