/*
 * Static Java entry points to the native idvEngine library. loadLibrary must succeed first: it
 * loads the MNN runtime through IdentityMnn, then idvEngine, and returns false after recording any
 * load Error with RecordService. The service in this document then calls the native methods in the
 * order init, config, processImage once per frame, and ends a session with reset or release.
 */
package com.alrodor.identity.service.ocr;

import android.content.Context;

import com.alrodor.identity.base.algorithm.doc.Config;
import com.alrodor.identity.base.algorithm.doc.Frame;
import com.alrodor.identity.base.algorithm.doc.IDocDelegate;
import com.alrodor.identity.mnn.IdentityMnn;
import com.alrodor.identity.platform.log.RecordService;

import java.util.Map;

public class IdentityDoc {

    public static boolean loadLibrary(Context context) {
        try {
            // If the MNN load reports false, idvEngine is never attempted and no error is
            // recorded.
            if (!IdentityMnn.loadLibrary()) {
                return false;
            }
            System.loadLibrary("idvEngine");
            return true;
        } catch (UnsatisfiedLinkError e) {
            RecordService.getInstance().recordException(e);
        } catch (Error e) {
            RecordService.getInstance().recordException(e);
        }
        return false;
    }

    /**
     * Doc Initialization
     * @param context
     * @param path   context.getFilesDir().getAbsolutePath()
     * @param initInfo
     * @return  true: initial success   false: failed
     */
    public static native boolean init(Context context, String path, Map initInfo);

    public static native boolean config(IDocDelegate delegate, Config docAlgoConfig);

    public static native boolean processImage(Frame frame);

    /**
     * Reset state
     */
    public static native void reset();

    /**
     * Release resources
     */
    public static native void release();
}
