/*
 * Turns each callback into one string line: the event code and message, the corner points of an
 * update as Arrays.toString prints them, or the completed bitmap's width x height. The tests
 * compare these lines exactly, so changing any format breaks their expected strings.
 */
package com.alrodor.identity.service.ocr;

import android.graphics.Bitmap;

import com.alrodor.identity.base.IDocCallback;
import com.alrodor.identity.base.algorithm.doc.Attr;
import com.alrodor.identity.base.algorithm.doc.Frame;
import com.alrodor.identity.base.algorithm.doc.State;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Writes what the document service says into a list, one line each.
 */
class HeardCallback implements IDocCallback {

    private final List<String> heard;

    HeardCallback(List<String> heard) {
        this.heard = heard;
    }

    @Override
    public void onEvent(int eventCode, String message) {
        heard.add("event " + eventCode + " " + message);
    }

    @Override
    public void onStateUpdated(State state, Attr attr, Map<String, Object> extInfo) {
        heard.add("update " + Arrays.toString(attr.points));
    }

    @Override
    public void onComplete(Bitmap bitmap, Attr attr) {
        heard.add("complete " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    /**
     * Frames are ignored here. The tests override this method to block the worker or to record its
     * thread.
     */
    @Override
    public void processImage(Frame frame) {
    }
}
