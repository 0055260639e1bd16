package com.cymezo.tuanzi.entity;

/**
 * The result of TuanziLib.CombineFaces, built by the native code through its constructor: ret is
 * the number of faces in the combined picture, data its BGR bytes (height * width * 3).
 */
public class LQBack {
    public int ret;
    public byte[] data;
    public int height;
    public int width;

    public LQBack(int ret, byte[] data, int height, int width) {
        this.ret = ret;
        this.data = data;
        this.height = height;
        this.width = width;
    }
}
