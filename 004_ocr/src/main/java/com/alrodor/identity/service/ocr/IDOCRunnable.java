package com.alrodor.identity.service.ocr;

import com.alrodor.identity.base.algorithm.doc.Frame;

/**
 * Hands one frame to the native engine.
 */
public class IDOCRunnable implements Runnable {

    /**
     * Public and mutable; run uses whatever frame is set when it executes.
     */
    public Frame frame;

    public IDOCRunnable(Frame frame) {
        this.frame = frame;
    }

    @Override
    public void run() {
        IdentityDoc.processImage(frame);
    }
}
