package com.alrodor.identity.nfc.core;

import com.alrodor.identity.nfc.model.EDocument;

/**
 * Hears a chip read, on the main thread.
 */
public abstract class OnGetResultListener {

    /**
     * Empty by default, so a listener need only override the two results.
     */
    public void onStart() {
    }

    public abstract void onSuccess(EDocument eDocument);

    /**
     * errCode: the chip's status word, or -1 for a lost tag or another I/O error.
     */
    public abstract void onFailed(int errCode, String errMsg);
}
