package com.alrodor.identity.base;

import android.graphics.Bitmap;

import com.alrodor.identity.base.algorithm.doc.Attr;
import com.alrodor.identity.base.algorithm.doc.Frame;
import com.alrodor.identity.base.algorithm.doc.State;

import java.util.Map;

/**
 * What a caller of the document service hears: events, state updates and the completed document.
 */
public interface IDocCallback {

    void onEvent(int eventCode, String message);

    void onStateUpdated(State state, Attr attr, Map<String, Object> extInfo);

    /**
     * Gets the completed document's image together with its corner points.
     */
    void onComplete(Bitmap bitmap, Attr attr);

    /**
     * Each processed frame, handed to a debug tool registered as a callback.
     */
    void processImage(Frame frame);
}
