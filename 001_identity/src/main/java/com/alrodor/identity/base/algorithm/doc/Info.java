package com.alrodor.identity.base.algorithm.doc;

/**
 * The engine's result for a finished document: the frame it was found in and its attributes.
 */
public class Info {

    /**
     * Read data through its frameMode, as BitmapUtil.bytes2Bitmap does.
     */
    public Frame frame;
    public Attr attr;
}
