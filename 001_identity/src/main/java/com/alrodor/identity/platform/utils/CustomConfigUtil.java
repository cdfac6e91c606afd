package com.alrodor.identity.platform.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.TextView;

import com.alrodor.identity.platform.IdentityAlertOverlay;
import com.alrodor.identity.platform.R;

/**
 * The host's custom look of the NFC screens; what it leaves unset comes from the resources.
 */
public class CustomConfigUtil {

    /**
     * Static and shared: values the host sets hold for the whole process.
     */
    public static final OcrConfig ocrConfig = new OcrConfig();
    /** The host's exit icon for the NFC read screen, or null. */
    public static Bitmap customNfcExitIconBitmap;
    /**
     * The application context, so this static field doesn't keep a screen alive.
     */
    private static Context context;

    public static void init(Context context) {
        CustomConfigUtil.context = context.getApplicationContext();
    }

    public static Bitmap getCustomNfcExitIconBitmap() {
        return customNfcExitIconBitmap;
    }

    /**
     * Puts the config's custom colours on the overlay; a null config changes nothing.
     */
    public static void applyDialogConfig(IdentityAlertOverlay overlay, DialogConfig config) {
        if (config == null) {
            return;
        }
        // Looks views up by the overlay's own ids, so these must match its layout.
        TextView confirm = overlay.findViewById(R.id.overlay_confirm);
        if (config.titleColor != null) {
            ((TextView) overlay.findViewById(R.id.overlay_title)).setTextColor(config.titleColor);
        }
        if (config.messageColor != null) {
            ((TextView) overlay.findViewById(R.id.overlay_message)).setTextColor(config.messageColor);
        }
        if (config.confirmBtnBGColor != null) {
            confirm.setBackgroundColor(config.confirmBtnBGColor);
        }
        if (config.confirmBtnTextColor != null) {
            confirm.setTextColor(config.confirmBtnTextColor);
        }
    }

    /**
     * Needs init first: before it context is null and any colour without a custom value throws
     * NullPointerException.
     */
    private static int color(Integer custom, int colorRes) {
        return custom != null ? custom : context.getColor(colorRes);
    }

    /**
     * Custom colours (ARGB) of a message box; null keeps the layout's.
     */
    public static class DialogConfig {
        public Integer titleColor;
        public Integer messageColor;
        public Integer confirmBtnBGColor;
        public Integer confirmBtnTextColor;
    }

    /**
     * Custom colours (ARGB) and message boxes of the NFC read screen; null keeps the resource's.
     */
    public static class OcrConfig {
        /**
         * ARGB ints, e.g. 0xFF00FF00 for opaque green; null falls back to the colorRes given to
         * the getter.
         */
        public Integer nfcConfirmBtnBGColor;
        public Integer nfcConfirmBtnTextColor;
        public Integer nfcTitleColor;
        public Integer nfcContentColor;
        public DialogConfig nfcReadBackDialogConfig;
        public DialogConfig nfcSettingDialogConfig;

        public int getNfcConfirmBtnBGColor(int colorRes) {
            return color(nfcConfirmBtnBGColor, colorRes);
        }

        public int getNfcConfirmBtnTextColor(int colorRes) {
            return color(nfcConfirmBtnTextColor, colorRes);
        }

        public int getNfcTitleColor(int colorRes) {
            return color(nfcTitleColor, colorRes);
        }

        public int getNfcContentColor(int colorRes) {
            return color(nfcContentColor, colorRes);
        }

        public DialogConfig getNfcReadBackDialogConfig() {
            return nfcReadBackDialogConfig;
        }

        public DialogConfig getNfcSettingDialogConfig() {
            return nfcSettingDialogConfig;
        }
    }
}
