/*
 * Checks the document service when its native libraries cannot be loaded. loadLibrary returns
 * false and the UnsatisfiedLinkError is logged under RecordService. init then returns false after
 * telling the callback only -4 INIT_LOAD_SO_ERROR, and processImage refuses any frame.
 */
package com.alrodor.identity.service.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alrodor.identity.base.algorithm.doc.Frame;
import com.alrodor.identity.mnn.IdentityMnn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs in a JVM of its own whose library path lacks the native libraries.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeLibrariesMissingTest {

    @Test
    public void withoutTheLibrariesNothingStartsAndTheErrorIsRecorded() {
        assertFalse(IdentityMnn.loadLibrary());
        // Relies on the load failure being the first RecordService log in this JVM.
        assertTrue(ShadowLog.getLogsForTag("RecordService").get(0).throwable instanceof UnsatisfiedLinkError);

        List<String> heard = new CopyOnWriteArrayList<>();
        IdentityDocService service = new IdentityDocService();
        assertFalse(service.init(RuntimeEnvironment.getApplication(), new HeardCallback(heard), "{}", null, null));
        assertEquals(List.of("event -4 INIT_LOAD_SO_ERROR"), heard);
        assertFalse(service.processImage(new Frame()));
    }
}
