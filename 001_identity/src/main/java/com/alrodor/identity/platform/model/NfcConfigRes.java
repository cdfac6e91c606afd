/*
 * Immutable holder of the host's NFC mode string, fixed at construction.
 */
package com.alrodor.identity.platform.model;

/**
 * The host's NFC settings.
 */
public class NfcConfigRes {

    private final String nfcMode;

    public NfcConfigRes(String nfcMode) {
        this.nfcMode = nfcMode;
    }

    public String getNfcMode() {
        return nfcMode;
    }
}
