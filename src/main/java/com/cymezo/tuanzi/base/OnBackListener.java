package com.cymezo.tuanzi.base;

/**
 * Package-private, so only types in com.cymezo.tuanzi.base can implement or reference it.
 */
interface OnBackListener {

     void onBackPressed();

}
