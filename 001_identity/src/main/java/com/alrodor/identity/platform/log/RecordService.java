/*
 * Singleton that turns SDK events into one-line messages and writes them to the Android log under
 * the tag RecordService; exceptions go out at error priority with their stack trace.
 */
package com.alrodor.identity.platform.log;

import android.util.Log;

import java.util.Arrays;

/**
 * Records the SDK's events and exceptions to the Android log.
 */
public class RecordService {

    private static final String TAG = "RecordService";
    private static final RecordService INSTANCE = new RecordService();

    public static RecordService getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
        // String.valueOf gives the text null for a null throwable instead of throwing.
        Log.e(TAG, String.valueOf(throwable), throwable);
    }

    public void recordEvent(RecordLevel level, String event, String[] params) {
        // Arrays.toString renders the params as [a, b], and prints null for a null array.
        record(level, event + " " + Arrays.toString(params));
    }

    public void recordEventPage(RecordLevel level, String event, String page, String... params) {
        record(level, event + " page:" + page + " " + Arrays.toString(params));
    }

    public void recordEventBehavior(RecordLevel level, String event, String behavior, String page) {
        record(level, event + " behavior:" + behavior + " page:" + page);
    }

    /**
     * The static alert helpers log at info priority through the shared instance.
     */
    public static void recordAlertBtn(String code) {
        INSTANCE.record(RecordLevel.LOG_INFO, "alertBtn " + code);
    }

    public static void recordAlertCancel(String code) {
        INSTANCE.record(RecordLevel.LOG_INFO, "alertCancel " + code);
    }

    public static void recordAlertClose(String code) {
        INSTANCE.record(RecordLevel.LOG_INFO, "alertClose " + code);
    }

    private void record(RecordLevel level, String message) {
        // Any level other than LOG_ERROR, null included, is logged at info priority.
        Log.println(level == RecordLevel.LOG_ERROR ? Log.ERROR : Log.INFO, TAG, message);
    }
}
