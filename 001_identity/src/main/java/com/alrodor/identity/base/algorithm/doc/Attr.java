package com.alrodor.identity.base.algorithm.doc;

/**
 * Attributes of a detected document: its corner points as x, y pairs.
 */
public class Attr {

    /**
     * Flat pairs: points[2*i] is the x and points[2*i + 1] the y of corner i.
     */
    public float[] points;
}
