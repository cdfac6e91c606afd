package com.alrodor.identity.base.algorithm.doc;

/**
 * Called by the native engine with its results.
 */
public interface IDocDelegate {

    /**
     * info holds the frame the document was found in and its attributes.
     */
    void handleFinish(int resultCode, Info info);

    void handleUpdate(State state, Attr attr);

    void handleEvent(int eventCode, String message);
}
