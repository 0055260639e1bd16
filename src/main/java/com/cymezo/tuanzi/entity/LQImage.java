package com.cymezo.tuanzi.entity;

/**
 * An image handed to TuanziLib. The native code reads the fields by name: data (BGR bytes, row by
 * row, channels bytes per pixel), channels (3), height and width. Height comes before width in
 * the constructor.
 */
public class LQImage {
    public byte[] data;
    public int channels;
    public int height;
    public int width;

    public LQImage(byte[] data, int channels, int height, int width) {
        this.data = data;
        this.channels = channels;
        this.height = height;
        this.width = width;
    }
}
