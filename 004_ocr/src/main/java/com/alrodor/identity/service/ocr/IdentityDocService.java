/*
 * Drives the native document engine from two pooled HandlerThreads: a process thread for every
 * engine call and a callback thread for delivering results. init borrows both threads and loads
 * the native libraries synchronously. It then queues the model copy and native init on the process
 * thread, and config is queued behind them on the same looper so it runs after init. processImage
 * admits one frame at a time through an atomic busy flag, and engine results come back through the
 * IDocDelegate overrides, which fan them out to every registered callback. release blocks on a
 * semaphore until native release has run on the process thread, then returns both threads to the
 * pool.
 */
package com.alrodor.identity.service.ocr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alrodor.identity.base.BaseIdentityDocService;
import com.alrodor.identity.base.IDocCallback;
import com.alrodor.identity.base.algorithm.doc.Attr;
import com.alrodor.identity.base.algorithm.doc.Config;
import com.alrodor.identity.base.algorithm.doc.Frame;
import com.alrodor.identity.base.algorithm.doc.IDocDelegate;
import com.alrodor.identity.base.algorithm.doc.Info;
import com.alrodor.identity.base.algorithm.doc.State;
import com.alrodor.identity.base.api.IdentityServiceManager;
import com.alrodor.identity.base.log.xLogger;
import com.alrodor.identity.base.thread.HandlerThreadPool;
import com.alrodor.identity.base.utils.BitmapUtil;
import com.alrodor.identity.platform.utils.FileUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

public class IdentityDocService extends BaseIdentityDocService {

    protected static final String TAG = "IdentityDocService";
    public static final String ASSET_CARD_DETECTION_MNN = "CardDetection.mnn";

    /**
     * Runs model loading, init, config, frames, reset and release in posting order, so each sees
     * the work queued before it.
     */
    private HandlerThread processThread = null;
    private Handler processThreadHandler = null;
    private HandlerThread callbackThread = null;
    /**
     * Starts false, is set false on load or model-copy errors, and is finally overwritten by the
     * native init result; frames, reset and release consult it.
     */
    public boolean initResult = false;
    private Handler callbackThreadHandler = null;
    /**
     * True from the moment a frame is accepted until its runnable finishes, so at most one frame
     * is queued or processing and any others are refused.
     */
    private AtomicBoolean isProcessingImage = new AtomicBoolean(false);
    /**
     * A copy-on-write list lets callbacks be iterated on the worker threads while init adds to it
     * or release clears it.
     */
    CopyOnWriteArrayList<IDocCallback> iDocCallbacks = new CopyOnWriteArrayList<>();
    IDocCallback identityDebugToolService;
    private final List<String> models = new ArrayList<>();

    @Override
    public boolean init(final Context context, IDocCallback docCallback, String algorithmConfig, String uploadConfig,
                        Map<String, Object> extInfo) {
        // init(context, cb) returns true once loading is posted, not when native init finishes;
        // config failures arrive later as event -4. Example: with an empty algorithmConfig and a
        // non-empty uploadConfig, only the "uploadConfig" key is added.
        boolean result = init(context, docCallback);
        if (result) {
            if (extInfo == null) {
                extInfo = new HashMap<>();
            }
            if (!TextUtils.isEmpty(algorithmConfig)) {
                extInfo.put("algorithmConfig", algorithmConfig);
            }
            if (!TextUtils.isEmpty(uploadConfig)) {
                extInfo.put("uploadConfig", uploadConfig);
            }
            result = config(extInfo);
        }
        return result;
    }

    private boolean init(final Context context, IDocCallback iDocCallback) {
        int setupResult = setupWorkingThread();
        if (setupResult != 0) {
            return false;
        }
        // The list keeps duplicates, so each init call adds another registration of the same
        // callback.
        iDocCallbacks.add(iDocCallback);
        // When the debug tool service is present, it receives every event and also each processed
        // frame.
        identityDebugToolService = IdentityServiceManager.getIdentityService("com.alrodor.identity.tools.DebugToolDocService", IDocCallback.class);
        if (identityDebugToolService != null) {
            iDocCallbacks.add(identityDebugToolService);
        }

        // setupWorkingThread returns 0 only with both fields set, so these fallbacks create
        // nothing on that path.
        if (null == processThread) {
            processThread = new HandlerThread("DocProcessQueue");
            processThread.start();
        }

        if (null == processThreadHandler) {
            processThreadHandler = new Handler(processThread.getLooper());
        }
        // Passed to native init still empty.
        HashMap<String, String> initInfo = new HashMap<>(4);
        /*
           Load so(libidvEngine.so)
         */
        initResult = IdentityDoc.loadLibrary(context);
        // A library load failure is reported synchronously with event -4, and nothing is posted to
        // the process thread.
        if (!initResult) {
            for (IDocCallback callback : iDocCallbacks) {
                callback.onEvent(-4, "INIT_LOAD_SO_ERROR");
            }
            initResult = false;
            return false;
        }
        // Event 10 goes out after the model copy succeeds but before native init runs. initResult
        // briefly reads true and is then replaced by the native result.
        processThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // load model
                boolean isSuc = copyModelFromAssetsToData(context, ASSET_CARD_DETECTION_MNN);
                if (!isSuc) {
                    for (IDocCallback callback : iDocCallbacks) {
                        callback.onEvent(-4, "INIT_LOAD_MODEL_ERROR");
                    }
                    initResult = false;
                    return;
                }
                for (IDocCallback callback : iDocCallbacks) {
                    callback.onEvent(10, null);
                }
                initResult = true;
                String path = context.getFilesDir().getAbsolutePath();
                xLogger.d(TAG, "Doc.init filePath: " + " path:" + path);
                initResult = IdentityDoc.init(context, path, initInfo);
                xLogger.d(TAG, "Doc.init() return : initResult=" + initResult);
            }
        });
        return true;
    }

    /**
     * Any exception from the copy is logged and turned into false, so the caller only sees a
     * boolean.
     */
    protected boolean copyModelFromAssetsToData(Context context, String model) {
        try {
            return FileUtil.copyAssetToLocalFile(context, model);
        } catch (Exception e) {
            xLogger.e(TAG + e.getMessage());
            return false;
        }
    }

    private boolean config(Map<String, Object> extInfo) {

        // A missing or malformed algorithmConfig fails in the parser and is reported like a
        // refused configuration.
        String algorithmConfig = (String) extInfo.get("algorithmConfig");
        // The service passes itself, so the engine reports through handleUpdate, handleFinish and
        // handleEvent below.
        IDocDelegate delegate = this;
        if (processThreadHandler != null) {
            // If there is no process-thread handler, nothing is posted and config still returns
            // true.
            processThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Config docAlgoConfig = JSON.parseObject(algorithmConfig, Config.class);
                        xLogger.d(TAG, "Doc.config() docAlgoConfig : " + docAlgoConfig.toString());
                        if (!IdentityDoc.config(delegate, docAlgoConfig)) {
                            handleEvent(-4, "Configuration failure");
                        }
                    } catch (Exception e) {
                        xLogger.e(TAG, "Doc.config() error:" + e.getMessage());
                        handleEvent(-4, "Configuration failure");
                    }
                }
            });
        }
        return true;
    }

    /**
     * Returns 0 when all four fields are set, -1 if the pool yields no process thread, and -3 if
     * it yields no callback thread. The 3000 ms keep-alive is set only when a process thread must
     * be borrowed.
     */
    private int setupWorkingThread() {
        if (null == processThread) {
            HandlerThreadPool.setKeepAliveTime(3000L);
            processThread = HandlerThreadPool.borrowHandlerThread("DocProcessQueue");
            if (null == processThread) {
                return -1;
            }
        }
        if (null == processThreadHandler) {
            processThreadHandler = new Handler(processThread.getLooper());
            if (null == processThreadHandler) {
                return -2;
            }
        }
        if (null == callbackThread) {
            callbackThread = HandlerThreadPool.borrowHandlerThread("DocCallbackQueue");
            if (null == callbackThread) {
                return -3;
            }
        }
        if (null == callbackThreadHandler) {
            callbackThreadHandler = new Handler(callbackThread.getLooper());
        }
        return 0;
    }

    /**
     * A single runnable is reused for every frame. Because the busy flag is cleared only at the
     * end of run, the previous run has finished before its frame field is replaced.
     */
    private IDOCRunnable cacheRunnable;

    public void preProcess() {

    }

    @Override
    public boolean processImage(Frame frame) {
        // Frames are refused until initResult is true. While one frame is in flight, compareAndSet
        // fails for every other caller and the method returns false at once.
        if (initResult && isProcessingImage.compareAndSet(false, true)) {
            // The engine and the debug tool receive this copy, not the caller's frame.
            Frame nativeFrame = frame.deepCopy();
            if (cacheRunnable == null) {
                cacheRunnable = new IDOCRunnable(nativeFrame) {
                    @Override
                    public void run() {
                        preProcess();
                        super.run();
                        if (null != identityDebugToolService) {
                            identityDebugToolService.processImage(this.frame);
                        }
                        // The flag is cleared last, after the debug tool has seen the frame, and
                        // only then is the next frame accepted.
                        isProcessingImage.set(false);
                    }
                };
            }
            cacheRunnable.frame = nativeFrame;

            if (processThreadHandler != null) {
                processThreadHandler.post(cacheRunnable);
                return true;
            }
            // Without a handler to post to, e.g. after release, the frame is refused and the busy
            // flag cleared.
            isProcessingImage.set(false);
        }
        return false;
    }


    @Override
    public void handleFinish(int resultCode, Info info) {
        // Results are delivered on the callback thread, so slow callbacks never hold up the
        // process thread.
        if (callbackThreadHandler != null) {
            callbackThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    Frame frame = info.frame;
                    // Without frame bytes, each callback gets a null bitmap together with the
                    // attributes.
                    if (frame == null) {
                        for (IDocCallback iDocCallback : iDocCallbacks) {
                            iDocCallback.onComplete(null, info.attr);
                        }
                        return;
                    }
                    xLogger.d(TAG + " handleFinish >>>> : handleFinish"
                            + "frame.width:" + frame.width
                            + " , frame.height:" + frame.height);
                    // The engine's frame mode is mapped to BitmapUtil's numbering first. The same
                    // Bitmap instance is handed to every callback.
                    Bitmap bitmap = BitmapUtil.bytes2Bitmap(frame.data, frame.width, frame.height, getFrameMode(frame));
                    int bitmapWidth = bitmap.getWidth();
                    int bitmapHeight = bitmap.getHeight();
                    Matrix matrix = new Matrix();
                    matrix.setRotate(frame.rotation);
                    for (IDocCallback iDocCallback : iDocCallbacks) {
                        iDocCallback.onComplete(bitmap, info.attr);
                    }
                }
            });
        }
    }

    @Override
    public void handleUpdate(State state, Attr attr) {
        if (callbackThreadHandler != null) {
            callbackThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The log line sits inside the loop, so it is written once per callback.
                    // Callbacks receive null as the third argument.
                    for (IDocCallback iDocCallback : iDocCallbacks) {
                        xLogger.d(TAG + " handleUpdate >>>> : handleUpdate"
                                + "state:" + state
                                + " , attr:" + attr
                                + " points:" + (attr != null && attr.points != null ? Arrays.toString(attr.points) : "null"));
                        iDocCallback.onStateUpdated(state, attr, null);
                    }
                }
            });
        }

    }


    @Override
    public void handleEvent(int eventCode, String message) {
        // Unlike finish and update, events are delivered on the calling thread; config failures,
        // for example, arrive on the process thread.
        if (iDocCallbacks != null) {
            for (IDocCallback iDocCallback : iDocCallbacks) {
                iDocCallback.onEvent(eventCode, message);
            }
        }
    }

    @Override
    public void reset() {
        // Posted behind any queued frames, so reset happens after they finish. The native reset is
        // skipped when init did not succeed.
        if (processThreadHandler != null) {
            processThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (initResult) {
                        IdentityDoc.reset();
                    }
                    Log.d(TAG, "IdentityDoc service reset");
                }
            });
        }
    }

    @Override
    public void release() {
        // The caller takes the only permit, and the task posted below gives it back after native
        // release.
        final Semaphore sema = new Semaphore(1);
        try {
            sema.acquire();
        } catch (InterruptedException e) {
            Log.e(TAG, e.toString());
            // The permit is still taken, so the second acquire waits for the native release.
            sema.acquireUninterruptibly();
        }

        if (processThreadHandler != null) {
            // Queued behind any pending config or frame, so those run before the engine is
            // released.
            processThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "before releasing Doc");
                    if (initResult) {
                        IdentityDoc.release();
                    }
                    sema.release();
                    Log.i(TAG, "Doc is released");
                }
            });
        } else {
            // nothing to wait for on the process thread
            sema.release();
        }

        try {
            // Threads go back to the pool only after native release finished, so no engine call
            // runs on a returned thread; an interrupt does not cut the wait short.
            sema.acquireUninterruptibly();
            if (processThread != null) {
                HandlerThreadPool.returnHandlerThread(processThread);
                processThread = null;
            }
            // The handler's pending messages are cleared only after the release task has already
            // run.
            if (processThreadHandler != null) {
                processThreadHandler.removeCallbacksAndMessages(null);
                processThreadHandler = null;
            }
            if (callbackThread != null) {
                HandlerThreadPool.returnHandlerThread(callbackThread);
                callbackThread = null;
            }
            if (callbackThreadHandler != null) {
                callbackThreadHandler.removeCallbacksAndMessages(null);
                callbackThreadHandler = null;
            }
            // Clearing the callbacks last lets a later init start with an empty list.
            if (iDocCallbacks != null) {
                iDocCallbacks.clear();
            }
        } catch (Throwable e) {
        }
    }


    /**
     * Modes 0–3 pass through unchanged, engine modes 4 and 6 both become 4, and 5 becomes 6. For
     * example, frameMode 5 yields 6, and any unlisted mode yields -1.
     */
    private int getFrameMode(Frame frame) {
        switch (frame.frameMode) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
            case 6:
                return 4;
            case 5:
                return 6;
            default:
                return -1;
        }

    }


}
