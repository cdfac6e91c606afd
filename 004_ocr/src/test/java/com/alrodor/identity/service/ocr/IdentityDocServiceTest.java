/*
 * Exercises IdentityDocService through the calls a host makes, with HeardCallback recording
 * everything that reaches the host. start() looks the service up through IdentityServiceManager
 * and inits it. After that the model file is copied into the files directory and event 10 is
 * heard. Frames then go in one at a time and come back as an update followed by a completion. The
 * tests swap identityDebugToolService to hold or observe the processing thread, and await() polls
 * because the callbacks arrive on other threads.
 */
package com.alrodor.identity.service.ocr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alrodor.identity.base.algorithm.doc.Frame;
import com.alrodor.identity.base.api.IdentityServiceManager;
import com.alrodor.identity.base.thread.HandlerThreadPool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class IdentityDocServiceTest {

    /**
     * For a 2 x 2 frame the corners come back as (0,0), (2,0), (2,2) and (0,2), the whole frame.
     */
    private static final String UPDATE = "update [0.0, 0.0, 2.0, 0.0, 2.0, 2.0, 0.0, 2.0]";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * This list is written from service threads while the test thread reads it.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();

    @Test
    public void initCopiesTheModelThenStartsTheEngine() throws Exception {
        start();
        await(() -> heard.equals(List.of("event 10 null")));
        assertArrayEquals(context.getAssets().open("CardDetection.mnn").readAllBytes(),
                Files.readAllBytes(new File(context.getFilesDir(), "CardDetection.mnn").toPath()));
    }

    @Test
    public void aModelThatCannotBeCopiedIsReported() throws Exception {
        // A directory now sits at the model's destination path, so copying the model file there
        // fails and init reports -4.
        assertTrue(new File(context.getFilesDir(), "CardDetection.mnn/taken").mkdirs());
        start();
        await(() -> heard.equals(List.of("event -4 INIT_LOAD_MODEL_ERROR")));
    }

    @Test
    public void framesAreTakenOneAtATimeAndAnsweredByTheEngine() throws Exception {
        IdentityDocService service = start();
        CountDownLatch held = new CountDownLatch(1);
        // The replacement blocks inside processImage until the latch opens, which keeps the worker
        // busy with the first frame.
        service.identityDebugToolService = new HeardCallback(new ArrayList<>()) {
            @Override
            public void processImage(Frame frame) {
                try {
                    held.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        assertTrue(service.processImage(frame()));
        // A second frame is refused while the first is still being processed.
        assertFalse(service.processImage(frame()));
        held.countDown();
        await(() -> heard.equals(List.of("event 10 null", UPDATE, "complete 2x2")));
        // handleEvent passes the code and message straight through to the callback.
        service.handleEvent(7, "engine event");
        assertEquals("event 7 engine event", heard.get(3));
    }

    @Test
    public void resetKeepsWorkingAndReleaseHandsTheThreadsBack() throws Exception {
        IdentityDocService service = start();
        AtomicReference<Thread> processThread = new AtomicReference<>();
        service.identityDebugToolService = new HeardCallback(new ArrayList<>()) {
            @Override
            public void processImage(Frame frame) {
                processThread.set(Thread.currentThread());
            }
        };
        service.reset();
        assertTrue(service.processImage(frame()));
        await(() -> heard.size() == 3);
        service.release();
        // After release, events no longer reach the callback, so the count stays at 3.
        service.handleEvent(7, "after release");
        assertEquals(3, heard.size());
        boolean pooled = false;
        // Borrows up to 20 threads without returning them, looking for the one that ran
        // processImage, which shows that release gave that thread back to HandlerThreadPool.
        for (int i = 0; i < 20 && !pooled; i++) {
            pooled = HandlerThreadPool.borrowHandlerThread("probe") == processThread.get();
        }
        assertTrue(pooled);
    }

    private IdentityDocService start() {
        IdentityDocService service = IdentityServiceManager.getIdentityService(IdentityDocService.class.getName(),
                IdentityDocService.class);
        // init must return true for every test that starts the service this way.
        assertTrue(service.init(context, new HeardCallback(heard), "{\"mode\":1}", null, null));
        return service;
    }

    /** An NV21 frame of 2 x 2. */
    private static Frame frame() {
        Frame frame = new Frame();
        // A 2 x 2 NV21 frame needs 2 * 2 * 3 / 2 = 6 bytes.
        frame.data = new byte[6];
        frame.width = 2;
        frame.height = 2;
        return frame;
    }

    /**
     * Polls up to 500 rounds of 10 ms, about five seconds, then asserts once more so that a
     * timeout fails the test.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
