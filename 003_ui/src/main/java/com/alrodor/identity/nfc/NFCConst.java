package com.alrodor.identity.nfc;

/**
 * Holds static state that outlives each activity, so tests reset REAL_TRY_TIME before every case.
 */
public class NFCConst {

    /** Read tries started in this flow. */
    public static int REAL_TRY_TIME = 0;
}
