package com.alrodor.identity.base.algorithm.doc;

/**
 * One camera frame as the engine takes it; frameMode is the engine's pixel layout code.
 */
public class Frame {

    public byte[] data;
    public int width;
    public int height;
    public int frameMode;
    public int rotation;

    /**
     * Copies data as well, so later writes to the original buffer don't reach the copy.
     */
    public Frame deepCopy() {
        Frame copy = new Frame();
        copy.data = data == null ? null : data.clone();
        copy.width = width;
        copy.height = height;
        copy.frameMode = frameMode;
        copy.rotation = rotation;
        return copy;
    }
}
