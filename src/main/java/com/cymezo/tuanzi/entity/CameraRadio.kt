/*
 * Three fixed choices declared in order 1:1, 4:3, 16:9, so their ordinals run 0 to 2.
 */
package com.cymezo.tuanzi.entity

/**
 * description :相机画面比例
 */
enum class CameraRadio {
    R_1_1, R_4_3, R_16_9;
}
