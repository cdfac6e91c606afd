package com.alrodor.identity.nfc.factory;

import android.os.Build;

import java.lang.reflect.Method;

/**
 * vivo phones have a card-reading mode of NFC that can be off while NFC is on.
 */
public class VIVO {

    /** The system property holding that switch: "0" is off. */
    static final String READER_MODE_PROPERTY = "persist.vivo.nfc.card_reader";

    /**
     * Whether the phone may read cards: the switch on a vivo phone, true on other brands.
     */
    public static boolean isReaderModeEnabled() {
        if (!"vivo".equalsIgnoreCase(Build.BRAND)) {
            return true;
        }
        try {
            // SystemProperties is hidden from the SDK, so it is reached by reflection.
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class, String.class);
            // A missing property reads as the default "1", which counts as on.
            return !"0".equals(get.invoke(null, READER_MODE_PROPERTY, "1"));
        } catch (ReflectiveOperationException e) {
            // If the lookup fails, reading is allowed rather than blocked.
            return true;
        }
    }
}
