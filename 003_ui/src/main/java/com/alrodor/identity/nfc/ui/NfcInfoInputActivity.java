package com.alrodor.identity.nfc.ui;

import com.alrodor.identity.platform.IntlFaceBaseActivity;

/**
 * The page where the user gives the passport data before NfcReadActivity; its own content is not among
 * these sources.
 */
public class NfcInfoInputActivity extends IntlFaceBaseActivity {
}
