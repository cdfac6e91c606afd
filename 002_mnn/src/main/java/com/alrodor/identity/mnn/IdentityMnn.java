/*
 * Loads the IDVMNN native library, returning true only if loading succeeds and recording any
 * thrown Error through RecordService instead of propagating it.
 */
package com.alrodor.identity.mnn;

import com.alrodor.identity.platform.log.RecordService;

public class IdentityMnn
{
    public static boolean loadLibrary()
    {
        boolean result = false;
        try {
            System.loadLibrary("IDVMNN");

            result = true;
        }
        catch (UnsatisfiedLinkError ex) {
            RecordService.getInstance().recordException(ex);
        }
        catch (Error e) {
            RecordService.getInstance().recordException(e);
        }
        return result;
    }
}
