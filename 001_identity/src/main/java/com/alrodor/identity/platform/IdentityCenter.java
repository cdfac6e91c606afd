/*
 * Process-wide singleton holding the state passed between the host and the SDK's screens: the exit
 * listener, the NFC settings, and the front-side OCR result with its region bitmap. The fields are
 * plain unsynchronized references; each getter returns whatever was set last, or null before that.
 */
package com.alrodor.identity.platform;

import android.graphics.Bitmap;

import com.alrodor.identity.platform.api.IdentityOcrInfo;
import com.alrodor.identity.platform.model.NfcConfigRes;

import java.util.function.Consumer;

/**
 * Where the host and the SDK's screens meet: the host's settings in, the results and the exit code out.
 */
public class IdentityCenter {

    private static final IdentityCenter INSTANCE = new IdentityCenter();
    /**
     * Null until the host sets one; exitFlowVerify then drops the code silently.
     */
    private Consumer<String> exitListener;
    private NfcConfigRes nfcConfigRes;
    /**
     * Stored by one screen for a later one to read; nothing here clears it.
     */
    private IdentityOcrInfo ocrIdCardFront;
    private Bitmap ocrIdCardFrontRoiBitmap;

    public static IdentityCenter getInstance() {
        return INSTANCE;
    }

    /**
     * The host's listener for the code that ends the flow.
     */
    public void setExitListener(Consumer<String> exitListener) {
        this.exitListener = exitListener;
    }

    /**
     * Forwards the code to the host's listener on the caller's thread, or does nothing without a
     * listener.
     */
    public void exitFlowVerify(String code) {
        if (exitListener != null) {
            exitListener.accept(code);
        }
    }

    public NfcConfigRes getNfcConfigRes() {
        return nfcConfigRes;
    }

    public void setNfcConfigRes(NfcConfigRes nfcConfigRes) {
        this.nfcConfigRes = nfcConfigRes;
    }

    public IdentityOcrInfo getOcrIdCardFront() {
        return ocrIdCardFront;
    }

    public void setOcrIdCardFront(IdentityOcrInfo ocrIdCardFront) {
        this.ocrIdCardFront = ocrIdCardFront;
    }

    public Bitmap getOcrIdCardFrontRoiBitmap() {
        return ocrIdCardFrontRoiBitmap;
    }

    public void setOcrIdCardFrontRoiBitmap(Bitmap ocrIdCardFrontRoiBitmap) {
        this.ocrIdCardFrontRoiBitmap = ocrIdCardFrontRoiBitmap;
    }
}
