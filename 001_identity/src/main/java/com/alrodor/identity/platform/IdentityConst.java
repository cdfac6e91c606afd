package com.alrodor.identity.platform;

public class IdentityConst {

    /**
     * Codes with which a flow ends, handed to the host.
     */
    public static class CodeConstants {
        /**
         * Handed to the host as they are, so a changed value reaches the host changed.
         */
        public static final String CODE_USER_BACK = "USER_BACK";
        public static final String CODE_OUT_TIME = "OUT_TIME";
        public static final String CODE_NO_NFC_PERMISSION = "NO_NFC_PERMISSION";
        public static final String CODE_SYSTEM_EXC = "SYSTEM_EXC";
    }
}
