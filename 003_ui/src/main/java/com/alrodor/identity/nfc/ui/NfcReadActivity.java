/*
 * Drives the chip-reading screen of an identity flow. It takes a document number, birth date and
 * expiry date from the launching intent, waits for the user to press start, then listens for an
 * NFC tag and hands it to IdentityNFCManager together with those three values. A start click first
 * checks that NFC and the reader-mode switch are on, starts a countdown, shows
 * NfcReadStatusDialog, and then either reads a tag already seen or enables reader mode. Results
 * come back through mResultListener, which updates the dialog and stops the countdown; on success
 * it stores the document data in IdentityCenter and moves on to the passport OCR screen by
 * reflection. A static try counter in NFCConst is compared with retryTime after timeouts and
 * failures, and reaching it ends the flow with a timeout code. One overlay view,
 * message_box_overlay, serves as the NFC settings prompt, the exit confirmation and the generic
 * message box, so each user rewrites its texts and listener before showing it.
 */
package com.alrodor.identity.nfc.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.alrodor.identity.nfc.IdentityNFCManager;
import com.alrodor.identity.nfc.NFCConst;
import com.alrodor.identity.nfc.R;
import com.alrodor.identity.nfc.core.OnGetResultListener;
import com.alrodor.identity.nfc.factory.VIVO;
import com.alrodor.identity.nfc.model.EDocument;
import com.alrodor.identity.nfc.util.ImageUtil;
import com.alrodor.identity.platform.IDActivityLifeCircle;
import com.alrodor.identity.platform.IdentityAlertOverlay;
import com.alrodor.identity.platform.IdentityCenter;
import com.alrodor.identity.platform.IdentityConst;
import com.alrodor.identity.platform.IntlFaceBaseActivity;
import com.alrodor.identity.platform.api.IdentityOcrInfo;
import com.alrodor.identity.platform.log.RecordLevel;
import com.alrodor.identity.platform.log.RecordService;
import com.alrodor.identity.platform.model.IDCardOcrResult;
import com.alrodor.identity.platform.model.NfcConfigRes;
import com.alrodor.identity.platform.utils.CountdownUpdater;
import com.alrodor.identity.platform.utils.CustomConfigUtil;
import com.alrodor.identity.platform.utils.MiscUtil;

import net.sf.scuba.smartcards.ISO7816;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class NfcReadActivity extends IntlFaceBaseActivity {

    private static final String TAG = "NfcReadActivity";
    /**
     * Upper bound for the shared counter NFCConst.REAL_TRY_TIME. Once the counter reaches this
     * value, outOfTimeCheck ends the flow, and a timeout offers a retry box only while the counter
     * is below it.
     */
    public int retryTime = 5;
    /**
     * Seconds given to CountdownUpdater on each start click before the wait-for-card timeout
     * fires; also passed to NfcReadStatusDialog when it is first created.
     */
    public int countDownTime = 30;

    private IdentityAlertOverlay nfcSettingDialog;
    private NfcReadStatusDialog nfcReadStatusDialog;
    /**
     * Set in onCreate from the device brand; when true, both success and failure of a read switch
     * reader mode off straight away.
     */
    public boolean isSamsungDevice = false;
    /**
     * Countdown of the current start click. It is replaced on every click and stopped by
     * clearCountDown, which onStart of a read also calls so a read in progress is not timed out.
     */
    private CountdownUpdater mCountDown;
    /**
     * Last tag reported by reader mode. It outlives a closed status dialog, so the next start
     * click reads it directly instead of waiting; onStart of a read clears it.
     */
    private Tag preTag;

    /**
     * Main-thread handler created in onCreate. Every delayed step (NFC-off prompt, dialog
     * dismissal, page navigation) is posted here, and onDestroy removes them all.
     */
    private Handler handler;
    /**
     * Time of the latest start click, used for the timeout and failure cost figures.
     */
    private long startListenTime = 0;
    private FrameLayout flBack;
    private Button btnStartRead;
    private TextView txt_title;
    private TextView txt_hint;
    private ImageView iv_back;

    /**
     * Adapter returned when listening starts; disableReaderMode passes it back so the same
     * listening mode is switched off.
     */
    private NfcAdapter mNfcAdapter;
    private IdentityAlertOverlay commAlertOverlay;

    /**
     * Key fields taken from the intent. In onCreate, birth and validity are converted to yyMMdd
     * form when they are not already in it.
     */
    private String passportNum;
    private String birth;
    private String validity;
    /**
     * Time onCreate ran, used for the duration recorded when the user confirms exit.
     */
    private long onCreateTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecordService.getInstance().recordEventPage(RecordLevel.LOG_INFO, "NFC_READ_ENTER", "NFC_READ");
        onCreateTime = System.currentTimeMillis();
        setContentView(R.layout.activity_nfc_read);
        setStatusBar(false, true, com.alrodor.identity.platform.R.color.dtf_dialog_title_color);

        //根据颜色适配浅色状态栏
        WindowInsetsControllerCompat windowInsetsController = ViewCompat.getWindowInsetsController(getWindow().getDecorView());
        // getWindowInsetsController can return null, so the light status bar call is guarded.
        if (windowInsetsController != null) {
            windowInsetsController.setAppearanceLightStatusBars(true);
        }
        // Build.BRAND is compared exactly and case-sensitively with one literal brand string; a
        // match sets the flag used by the read callbacks.
        if (Build.BRAND.equals("samsung")) {
            isSamsungDevice = true;
        }
        // Created before any listener can post to it; enableReaderMode recreates it only if it is
        // null.
        handler = new Handler();

        btnStartRead = findViewById(R.id.btn_start_read);
        // Button colours come from CustomConfigUtil.ocrConfig, with the given resource colours
        // passed as defaults.
        btnStartRead.setBackgroundColor(CustomConfigUtil.ocrConfig.getNfcConfirmBtnBGColor(R.color.identity_color_nfc_main_color));
        btnStartRead.setTextColor(CustomConfigUtil.ocrConfig.getNfcConfirmBtnTextColor(R.color.identity_color_white));
        txt_title = findViewById(R.id.txt_title);

        txt_hint = findViewById(R.id.txt_hint);
        /*自定义titlebar的返回icon*/
        iv_back = findViewById(R.id.iv_back);
        // A null bitmap keeps the layout's own back icon.
        Bitmap bitmap = CustomConfigUtil.getCustomNfcExitIconBitmap();
        if (bitmap != null) {
            iv_back.setImageBitmap(bitmap);
        }

        txt_title.setTextColor(CustomConfigUtil.ocrConfig.getNfcTitleColor(R.color.identity_color_nfc_title_color));
        txt_hint.setTextColor(CustomConfigUtil.ocrConfig.getNfcContentColor(R.color.identity_color_nfc_title_color));

        if (null != btnStartRead) {
            btnStartRead.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The button is disabled and the shared try counter is increased before any
                    // check, so a click that stops at the NFC-off prompt still counts as a try.
                    startListenTime = System.currentTimeMillis();
                    RecordService.getInstance().recordEventBehavior(RecordLevel.LOG_INFO, "PAGER_BEHAVIOR", "nfcReadConfirmBtn", "NFC_READ");
                    btnStartRead.setEnabled(false);
                    NFCConst.REAL_TRY_TIME++;
                    nfcSettingDialog = getNfcSettingDialog();
                    if (null != nfcSettingDialog) {
                        // Two gates apply: NFC itself must be on, then nfcReadCheck must report
                        // reader mode enabled. Either failure shows the shared overlay with its
                        // own message and disables both start and back. The overlay's confirm
                        // re-enables them, and its cancel exits the flow.
                        if (!nfcCheck()) {
                            nfcSettingDialog.setMessageText(getResources().getString(com.alrodor.identity.base.R.string.identity_nfc_open_nfc_and_retry));
                            nfcSettingDialog.setVisibility(View.VISIBLE);
                            btnStartRead.setEnabled(false);
                            flBack.setEnabled(false);
                            return;
                        } else if (!nfcReadCheck()) {
                            nfcSettingDialog.setMessageText(getResources().getString(com.alrodor.identity.base.R.string.identity_nfc_vivo_read_card_not_open));
                            nfcSettingDialog.setVisibility(View.VISIBLE);
                            btnStartRead.setEnabled(false);
                            flBack.setEnabled(false);
                            return;
                        } else {
                            // Hides any prompt left from an earlier click once both checks pass.
                            nfcSettingDialog.setVisibility(View.GONE);
                        }
                    }

                    //启动请读卡超时的倒计时
                    mCountDown = CountdownUpdater.startCountDown(countDownTime, new CountdownUpdater.Callback() {
                        @Override
                        public void onCountDownUpdate(int secondsLeft) {

                        }

                        @Override
                        public void onCountdownCompleted() {
                            // View work is wrapped in runOnUiThread so it runs on the UI thread
                            // whatever thread the countdown calls back on; dismissDialog goes
                            // through the main handler instead.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "WaitTimeOut", new String[]{"cost", String.valueOf(System.currentTimeMillis() - startListenTime)});
                                    // Below the limit, a single-button retry box is shown
                                    // (negative id -1). Its OK clears the countdown and replays
                                    // the start click, which increments the counter again. At or
                                    // above the limit no box appears, and the delayed
                                    // dismissDialog(false) leads to outOfTimeCheck, which exits
                                    // with the timeout code. With retryTime 5, a counter of 4
                                    // shows the box and a counter of 5 does not.
                                    if (NFCConst.REAL_TRY_TIME < retryTime) {
                                        showMessageBox(com.alrodor.identity.base.R.string.identity_message_box_title_operation_time_out,
                                                com.alrodor.identity.base.R.string.identity_message_box_message_retry_face_scan,
                                                com.alrodor.identity.base.R.string.identity_message_box_btn_retry_ok, -1,
                                                "CODE_OVER_TIME", new MessageBoxCB() {
                                                    @Override
                                                    public void onOK() {
                                                        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "NFC", new String[]{"status", "time out, user retry:" + NFCConst.REAL_TRY_TIME});
                                                        clearCountDown();
                                                        btnStartRead.performClick();
                                                    }

                                                    @Override
                                                    public void onCancel() {
                                                        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "faceScan", new String[]{"status", "time out, user back"});
                                                    }
                                                });
                                    }
                                    // Value 4 and a message are passed to setDialogStatus; the
                                    // exit wording is picked only when the counter is above
                                    // retryTime.
                                    setDialogStatus(4, NfcReadActivity.this.getResources().getString(NFCConst.REAL_TRY_TIME > retryTime ? com.alrodor.identity.base.R.string.identity_nfc_read_time_out_exit : com.alrodor.identity.base.R.string.identity_nfc_read_time_out));
                                }
                            });
                            // Called right after the UI work is posted. After 3 seconds it closes
                            // the status dialog if it is still shown, then applies the retry
                            // limit.
                            dismissDialog(false);
                        }
                    });

                    // The dialog is created once and reused across clicks. The start button is
                    // enabled again as soon as the dialog is shown, and status 0 is applied after
                    // show().
                    nfcReadStatusDialog = getNfcReadStatusDialog();
                    if (null != nfcReadStatusDialog) {
                        btnStartRead.setEnabled(true);
                        nfcReadStatusDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                            }
                        });
                        nfcReadStatusDialog.show();
                        nfcReadStatusDialog.setDialogStatus(0);
                    }
                    // A tag seen while no dialog was showing is read at once; otherwise reader
                    // mode is enabled, and the next tag starts the read from onTagDiscovered.
                    if (null != preTag) {
                        readCard(preTag);
                    } else {
                        enableReaderMode();
                    }

                }
            });
        }
        // Extras are read after the click listener is set, but the listener uses them only when
        // clicked, by which time they are assigned.
        Intent intent = getIntent();
        passportNum = intent.getStringExtra("intent_param_key_passportnum");
        birth = intent.getStringExtra("intent_param_key_birthday");
        validity = intent.getStringExtra("intent_param_key_validity");
        // Records only whether each value is present, never the values themselves.
        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "NfcReadActivity",
                new String[]{"Param", "passportNum:" + (null != passportNum) + " birth:" + (null != birth) + " validity:" + (null != validity)});
        // Dates that are not already valid as yyMMdd are passed to convertToMrzDate. If conversion
        // throws, the error is recorded and the values stay as received for the read.
        try {
            if (!MiscUtil.isValidDate(birth, "yyMMdd")) {
                birth = MiscUtil.convertToMrzDate(birth);
            }
            if (!MiscUtil.isValidDate(validity, "yyMMdd")) {
                validity = MiscUtil.convertToMrzDate(validity);
            }
        } catch (Exception e) {
            RecordService.getInstance().recordEvent(RecordLevel.LOG_ERROR, "NfcReadActivity",
                    new String[]{"Param", "birth or validity not converted"});
            RecordService.getInstance().recordException(e);
        }

        // The title-bar back button routes to onBackPressed, so it and the system back key show
        // the same exit confirmation.
        flBack = getFlBack();
        if (null != flBack) {
            flBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RecordService.getInstance().recordEventBehavior(RecordLevel.LOG_INFO, "PAGER_BEHAVIOR", "exitVerifyBtn", "NFC_INPUT");
                    NfcReadActivity.this.onBackPressed();
                }
            });
        }
    }

    /**
     * Back never closes the screen directly: super is not called, the shared overlay gets exit
     * texts and the configured dialog style, and only its confirm ends the flow. Confirm also
     * finishes NfcInfoInputActivity through IDActivityLifeCircle, reports CODE_USER_BACK to
     * IdentityCenter and records the time since onCreate. Cancel just hides the overlay.
     */
    public void onBackPressed() {
        commAlertOverlay = getIdentityAlertOverlay();
        if (null != commAlertOverlay) {
            commAlertOverlay.setTitleText(getResources().getString(com.alrodor.identity.base.R.string.identity_ocr_alert_title));
            commAlertOverlay.setMessageText(getResources().getString(com.alrodor.identity.base.R.string.identity_message_box_message_exit_restart_tip));
            commAlertOverlay.setConfirmText(getResources().getString(com.alrodor.identity.base.R.string.identity_ocr_alert_ok_text));
            commAlertOverlay.setCancelText(getResources().getString(com.alrodor.identity.base.R.string.identity_ocr_alert_cancel_text));
            commAlertOverlay.setButtonType(true);
            CustomConfigUtil.applyDialogConfig(commAlertOverlay, CustomConfigUtil.ocrConfig.getNfcReadBackDialogConfig());
            commAlertOverlay.setCommAlertOverlayListener(new IdentityAlertOverlay.CommAlertOverlayListener() {
                @Override
                public void onCancel() {
                    commAlertOverlay.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onConfirm() {
                    commAlertOverlay.setVisibility(View.INVISIBLE);
                    IDActivityLifeCircle.getInstance().finishActivity(NfcInfoInputActivity.class.getName());
                    sendErrorCode(IdentityConst.CodeConstants.CODE_USER_BACK);
                    long usedTime = System.currentTimeMillis() - onCreateTime;
                    RecordService.getInstance().recordEventPage(RecordLevel.LOG_INFO, "NFC_READ_EXIT", "NFC_READ", String.valueOf(usedTime), IdentityConst.CodeConstants.CODE_USER_BACK);
                }
            });
            commAlertOverlay.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up message_box_overlay once. getCommAlertOverlay looks up the same view, so this field
     * and nfcSettingDialog refer to one overlay.
     */
    private IdentityAlertOverlay getIdentityAlertOverlay() {
        if (null == commAlertOverlay) {
            commAlertOverlay = findViewById(R.id.message_box_overlay);
        }
        return commAlertOverlay;
    }

    /**
     * Starts card listening. It first posts a check one second later that shows the NFC settings
     * prompt if NFC is off by then. On KitKat and later a reader callback is registered; older
     * systems use foreground dispatch instead.
     */
    private void enableReaderMode() {
        if (null == handler) {
            handler = new Handler();
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //延迟检查NFC是否开启，未开启则弹出设置提示
                NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(NfcReadActivity.this);
                if (null != nfcAdapter && !nfcAdapter.isEnabled()) {
                    nfcSettingDialog = getNfcSettingDialog();
                    nfcSettingDialog.setVisibility(View.VISIBLE);
                }
            }
        }, 1000);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mNfcAdapter = IdentityNFCManager.enableReaderMode(this, new NfcAdapter.ReaderCallback() {
                @Override
                public void onTagDiscovered(Tag tag) {
                    preTag = tag;
                    if (null != nfcReadStatusDialog && nfcReadStatusDialog.isShowing()) {
                        readCard(tag);
                    }
                }
            });
        } else {
            //针对低于4.4的板子适配，进行NFC监听
            mNfcAdapter = IdentityNFCManager.enableForegroundDispatch(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen closes the status dialog, hides the settings overlay and stops
        // listening. Dismissing the dialog here also stops a pending dismissDialog runnable from
        // calling outOfTimeCheck, because that runnable acts only on a showing dialog. Listening
        // starts again only from a start click.
        if (nfcReadStatusDialog != null) {
            nfcReadStatusDialog.dismiss();
        }
        // getNfcSettingDialog also rewrites the overlay's texts and listener before it is hidden.
        getNfcSettingDialog().setVisibility(View.GONE);
        disableReaderMode();
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown and drops every pending runnable and message on the handler, so no
        // dismissal, NFC check or navigation runs after destruction.
        clearCountDown();
        if (null != handler) {
            handler.removeCallbacksAndMessages(null);
            handler.removeMessages(0);
        }
        super.onDestroy();
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Hands the tag and the three key fields to IdentityNFCManager; progress and the result come
     * back through mResultListener. Those callbacks use nfcReadStatusDialog, so the dialog must
     * exist before a read starts, as the start click ensures.
     */
    private void readCard(Tag tag) {
        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "NfcReadCard", new String[]{"status", "start"});
        //开始读取芯片
        IdentityNFCManager.readTravelDocument(this, tag, passportNum, birth, validity, mResultListener);
    }


    private void dismissDialog(final boolean isSuccess) {
        dismissDialog(isSuccess, -1);
    }

    /**
     * Closes the status dialog after a delay of 2000 ms on success or 3000 ms otherwise. The
     * runnable does nothing if the dialog is no longer showing. On failure it then calls
     * outOfTimeCheck, which re-enables the start button and may exit the flow.
     */
    private void dismissDialog(final boolean isSuccess, int code) {
        long delayTime = 3000;
        if (isSuccess) {
            delayTime = 2000;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (null != nfcReadStatusDialog && nfcReadStatusDialog.isShowing()) {
                    nfcReadStatusDialog.dismiss();
                    if(!isSuccess)
                    {
                        outOfTimeCheck();
                    }
                }

            }
        }, delayTime);

    }


    /**
     * Sets up the shared overlay as the NFC-off prompt: title, default message, two buttons and
     * the configured dialog style. Every call resets the message, so callers that need a different
     * one set it after this call.
     */
    public IdentityAlertOverlay getNfcSettingDialog() {
        nfcSettingDialog = getCommAlertOverlay();
        nfcSettingDialog.setTitleText(getResources().getString(com.alrodor.identity.base.R.string.identity_nfc_is_close));
        nfcSettingDialog.setMessageText(getResources().getString(com.alrodor.identity.base.R.string.identity_nfc_open_nfc_and_retry));
        nfcSettingDialog.setConfirmText(getResources().getString(com.alrodor.identity.base.R.string.identity_nfc_sure));
        nfcSettingDialog.setCancelText(getResources().getString(com.alrodor.identity.base.R.string.identity_nfc_cancel));
        nfcSettingDialog.setButtonType(true);
        CustomConfigUtil.applyDialogConfig(nfcSettingDialog, CustomConfigUtil.ocrConfig.getNfcSettingDialogConfig());
        return nfcSettingDialog;
    }


    /**
     * Finds the overlay on first use and attaches the prompt listener on each call. Cancel exits
     * with CODE_NO_NFC_PERMISSION. Confirm re-enables the start and back buttons and opens the
     * system NFC settings; if that intent cannot be started, the exception is logged and recorded
     * and the screen stays.
     */
    public IdentityAlertOverlay getCommAlertOverlay() {
        if (null == nfcSettingDialog) {
            nfcSettingDialog = findViewById(R.id.message_box_overlay);
        }
        nfcSettingDialog.setCommAlertOverlayListener(new IdentityAlertOverlay.CommAlertOverlayListener() {
            @Override
            public void onCancel() {
                sendResponseAndExit(IdentityConst.CodeConstants.CODE_NO_NFC_PERMISSION);
            }

            @Override
            public void onConfirm() {
                btnStartRead.setEnabled(true);
                flBack = getFlBack();
                if (null != flBack) {
                    flBack.setEnabled(true);
                }

                try {
                    startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
                } catch (Exception e) {
                    Log.d(TAG, "nfcSettingsActivity error" + e);
                    RecordService.getInstance().recordException(e);
                }
            }
        });
        return nfcSettingDialog;
    }

    /**
     * Looks up the close button on first use; onCreate assigns flBack through this method before
     * any click listener can use it.
     */
    public FrameLayout getFlBack() {
        if (null == flBack) {
            flBack = findViewById(R.id.close_nfc_btn);
        }
        return flBack;
    }

    /**
     * False when the device has no NFC adapter or the adapter is switched off.
     */
    public boolean nfcCheck() {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        return !(nfcAdapter == null || !nfcAdapter.isEnabled());
    }

    /**
     * Delegates to the static reader-mode check of the factory class; the start click treats false
     * as a second reason to show the settings prompt.
     */
    public boolean nfcReadCheck() {
        return VIVO.isReaderModeEnabled();
    }

    /**
     * Stops the countdown, applies the retry limit and records how long listening lasted since the
     * start click.
     */
    public void readCancel() {
        clearCountDown();
        outOfTimeCheck();
        long nfcReadCost = System.currentTimeMillis() - startListenTime;
        RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "nfcReadCancel", new String[]{"cost", String.valueOf(nfcReadCost)});
    }

    /**
     * 清除计时器
     */
    public void clearCountDown() {
        if (null != mCountDown) {
            mCountDown.cleanup();
        }
    }

    /**
     * 检查重试次数是否达到上限
     */
    public void outOfTimeCheck() {
        //达到重试上限则直接返回失败并退出
        btnStartRead.setEnabled(true);
        // Uses >=, so with retryTime 5 the flow exits once the counter is 5; below that, this
        // method only re-enables the start button.
        if (NFCConst.REAL_TRY_TIME >= retryTime) {
            RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "NFC_READ", new String[]{"error", "MaximumRetryLimit"});
            sendResponseAndExit(IdentityConst.CodeConstants.CODE_OUT_TIME);
        }
    }

    /**
     * 通用返回响应界面
     */
    public void sendResponseAndExit(String errCode) {
        // Sets RESULT_OK, reports errCode to IdentityCenter and closes this screen.
        setResult(Activity.RESULT_OK);
        sendErrorCode(errCode);
        finish();
    }

    /**
     * 通用返回
     */
    private void sendErrorCode(String errCode) {
        // Ends the verify flow in IdentityCenter with the given code before finishing.
        IdentityCenter.getInstance().exitFlowVerify(errCode);
        finish();
    }


    public void setDialogStatus(int status, String msg) {
        getNfcReadStatusDialog();

    }

    /**
     * Creates the dialog once with countDownTime, then reuses it.
     */
    public NfcReadStatusDialog getNfcReadStatusDialog() {
        if (null == nfcReadStatusDialog) {
            nfcReadStatusDialog = new NfcReadStatusDialog(this, countDownTime);
        }
        return nfcReadStatusDialog;
    }


    /**
     * Must follow the same API branch as enableReaderMode so the matching listening mode is
     * switched off.
     */
    private void disableReaderMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            IdentityNFCManager.disableReaderMode(this, mNfcAdapter);
        } else {
            //低于4.4处理方式
            IdentityNFCManager.disableForegroundDispatch(this, mNfcAdapter);
        }
    }


    /**
     * Turns yyyy-MM-dd into dd-MM-yyyy; for example, "1990-07-15" becomes "15-07-1990". Null input
     * gives an empty string, as does text that does not parse; parse failures are also recorded.
     */
    private String formatDate(String str) {
        String result = "";
        if (str == null) {
            result = "";
        } else {
            try {
                SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                SimpleDateFormat sdf2 = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                result = sdf2.format(sdf1.parse(str));
                Log.i(TAG, "date formatted");
            } catch (Exception e) {
                RecordService.getInstance().recordException(e);
                result = "";
            }

        }
        return result;
    }

    /**
     * 设置人员信息
     */
    private void setResultToView(final EDocument eDocument) {
        // Copies the chip's person details into an OCR result, as if read from an ID card front,
        // and stores it in IdentityCenter together with the scaled face image. When the document
        // or its details are null, only an error is recorded and the screen stays.
        if (eDocument != null && eDocument.getPersonDetails() != null) {
            Bitmap bitmap = ImageUtil.scaleImage(eDocument.getPersonDetails().getFaceImage());
            Log.d(TAG, "result: DOC TYPE: " + eDocument.getDocType().name());
            //将数据导入 IdentityCenter
            IDCardOcrResult.OcrResult ocrResult = new IDCardOcrResult.OcrResult();
            ocrResult.surname = eDocument.getPersonDetails().getSurname();
            ocrResult.givenname = eDocument.getPersonDetails().getName();
            ocrResult.passportNo = eDocument.getPersonDetails().getSerialNumber();
            ocrResult.nationality = eDocument.getPersonDetails().getNationality();
            // Any gender value not starting with "M" is stored as "F".
            if (eDocument.getPersonDetails().getGender().startsWith("M")) {
                ocrResult.sex = "M";
            } else {
                ocrResult.sex = "F";
            }
            ocrResult.birthDate = formatDate(eDocument.getPersonDetails().getBirthDate());
            // countryCode is filled from the issuer authority field.
            ocrResult.countryCode = eDocument.getPersonDetails().getIssuerAuthority();
            ocrResult.expiryDate = formatDate(eDocument.getPersonDetails().getExpiryDate());
            IdentityOcrInfo identityOcrInfo = new IdentityOcrInfo();
            IDCardOcrResult idCardOcrResult = new IDCardOcrResult();
            idCardOcrResult.ocrResult = ocrResult;
            identityOcrInfo.ocrResult = idCardOcrResult;
            IdentityCenter.getInstance().setOcrIdCardFront(identityOcrInfo);
            IdentityCenter.getInstance().setOcrIdCardFrontRoiBitmap(bitmap);
            // Navigation waits 500 ms on the main handler, so removing callbacks in onDestroy
            // cancels it.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    //将此界面压出栈, 进入护照OCR拍照界面
                    navigatePage();
                }
            }, 500);

        } else {
            RecordService.getInstance().recordEvent(RecordLevel.LOG_ERROR, "NFC_READ", new String[]{"eDocument", "eDocument is null"});
        }
    }

    /**
     * 通过反射调用IdentityOcrApi的startPassport
     */
    public void navigatePage() {
        // The OCR API is reached by reflection, so its class only has to be loadable at run time.
        // getInstance is static and is invoked with a null receiver, then startPassport(Context,
        // boolean) is called with false. Any failure, such as a missing class or method or an
        // invocation error, reports CODE_SYSTEM_EXC. The finally block closes this screen in every
        // case.
        try {
            Class<?> ocrApiClazz = getClassLoader().loadClass("com.alrodor.identity.ocr.IdentityOcrApi");
            Method getInstanceMethod = ocrApiClazz.getDeclaredMethod("getInstance");
            Object objOcrApi = getInstanceMethod.invoke(null);
            Method startMethod = ocrApiClazz.getDeclaredMethod("startPassport", Context.class, boolean.class);
            startMethod.invoke(objOcrApi, this, false);
        } catch (Exception e) {
            RecordService.getInstance().recordEvent(RecordLevel.LOG_ERROR, "navigatePage", new String[]{"status", "catchException", "exception", e.toString()});
            sendErrorCode(IdentityConst.CodeConstants.CODE_SYSTEM_EXC);
        } finally {
            finish();
        }
    }

    /**
     * Callbacks of a chip read. startReadTime belongs to this listener instance and is set in
     * onStart, so the read cost in onFailed is measured from the start of the latest read.
     */
    private final OnGetResultListener mResultListener = new OnGetResultListener() {
        long startReadTime = 0;

        @Override
        public void onStart() {
            super.onStart();
            // Clearing preTag keeps the next start click from reading the same tag again. Stopping
            // the countdown keeps the wait timeout from firing during the read.
            preTag = null;
            nfcReadStatusDialog.setDialogStatus(1);
            clearCountDown();
            startReadTime = System.currentTimeMillis();
        }

        @Override
        public void onSuccess(EDocument eDocument) {
            // With the brand flag set, reader mode is switched off before the result is handled.
            if (isSamsungDevice) {
                disableReaderMode();
            }
            // The input screen is closed first, then the result is stored and navigation is
            // scheduled; status 2 is set on the dialog afterwards.
            IDActivityLifeCircle.getInstance().finishActivity(NfcInfoInputActivity.class.getName());
            setResultToView(eDocument);
            nfcReadStatusDialog.setDialogStatus(2);

        }

        @Override
        public void onFailed(int errCode, String errMsg) {
            if (isSamsungDevice) {
                disableReaderMode();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    }
                }, 3000);
            }

            // Listening cost counts from the start click, read cost from onStart.
            long startListenCost = System.currentTimeMillis() - startListenTime;
            long readCost = System.currentTimeMillis() - startReadTime;
            nfcReadStatusDialog.setDialogStatus(3);

            RecordService.getInstance().recordEvent(RecordLevel.LOG_INFO, "NFCSDKFailedCalled", new String[]{"code", String.valueOf(errCode), "msg", errMsg, "docType", "passport", "biz_id", "biz_id", "nfc_listen_cost", String.valueOf(startListenCost), "nfc_read_cost", String.valueOf(readCost)});

            // After 3 seconds the dialog closes and outOfTimeCheck either re-enables start or
            // exits.
            dismissDialog(false,-1);
            // The error code is cast to short and mapped with statusWordToString. For example, -1
            // and 0xFFFF both become (short) 0xFFFF and show the do-not-move message.
            Toast.makeText(NfcReadActivity.this, statusWordToString((short) errCode), Toast.LENGTH_LONG).show();
            // Whether the input screen is closed depends on the configured NFC mode. For mode "2"
            // it is always closed. For any other mode it stays open only when the error is
            // SW_DATA_INVALID. With no config or no mode, it stays open.
            NfcConfigRes nfcConfig = IdentityCenter.getInstance().getNfcConfigRes();
            if (null != nfcConfig && null != nfcConfig.getNfcMode()) {
                if (!"2".equals(nfcConfig.getNfcMode())) {
                    if (errCode != ISO7816.SW_DATA_INVALID) {
                        IDActivityLifeCircle.getInstance().finishActivity(NfcInfoInputActivity.class.getName());
                    }
                } else {
                    IDActivityLifeCircle.getInstance().finishActivity(NfcInfoInputActivity.class.getName());
                }
            }

        }
    };

    /**
     * Maps an ISO 7816 status word to text. Three cases use string resources and the rest use
     * fixed English labels; words not listed fall to masked prefix checks in the default branch.
     */
    private String statusWordToString(short sw) {
        String msg;

        switch (sw) {
            case ((short) 0xFFFF):
                msg = getString(com.alrodor.identity.base.R.string.identity_nfc_do_not_move_and_retry);
                break;
            case ISO7816.SW_FILE_INVALID:
                msg = "FILE INVALID";
                break;
            case ISO7816.SW_DATA_INVALID:
                msg = getString(com.alrodor.identity.base.R.string.identity_nfc_error_info);
                break;
            case ISO7816.SW_CONDITIONS_NOT_SATISFIED:
                msg = "CONDITIONS NOT SATISFIED";
                break;
            case ISO7816.SW_COMMAND_NOT_ALLOWED:
                msg = "COMMAND NOT ALLOWED";
                break;
            case ISO7816.SW_APPLET_SELECT_FAILED:
                msg = "APPLET SELECT FAILED";
                break;
            case ISO7816.SW_WRONG_DATA:
                msg = "WRONG DATA or FILEHEADER INCONSISTENT";
                break;
            case ISO7816.SW_WRONG_P1P2:
                msg = "WRONG P1P2";
                break;
            case ISO7816.SW_INCORRECT_P1P2:
                msg = "INCORRECT P1P2";
                break;
            case ISO7816.SW_FUNC_NOT_SUPPORTED:
                msg = "FUNC NOT SUPPORTED";
                break;
            case ISO7816.SW_FILE_NOT_FOUND:
                msg = "FILE NOT FOUND";
                break;
            case ISO7816.SW_RECORD_NOT_FOUND:
                msg = "RECORD NOT FOUND";
                break;
            case ISO7816.SW_INS_NOT_SUPPORTED:
                msg = "INS NOT SUPPORTED";
                break;
            case ISO7816.SW_CLA_NOT_SUPPORTED:
                msg = "CLA NOT SUPPORTED";
                break;
            case ISO7816.SW_LOGICAL_CHANNEL_NOT_SUPPORTED:
                msg = "LOGICAL CHANNEL NOT SUPPORTED";
                break;
            case ISO7816.SW_SECURE_MESSAGING_NOT_SUPPORTED:
                msg = "SECURE MESSAGING NOT SUPPORTED";
                break;
            case ISO7816.SW_LAST_COMMAND_EXPECTED:
                msg = "LAST COMMAND EXPECTED";
                break;
            case ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED:
                msg = "SECURITY STATUS NOT SATISFIED";
                break;
            case ISO7816.SW_WRONG_LENGTH:
                msg = "WRONG LENGTH";
                break;
            case ISO7816.SW_FILE_FULL:
                msg = "OUT OF MEMORY or FILE FULL";
                break;
            case ISO7816.SW_CARD_TERMINATED:
                msg = "CARD TERMINATED";
                break;
            case ISO7816.SW_NO_ERROR:
                msg = "NO ERROR";
                break;
            case ISO7816.SW_END_OF_FILE:
                msg = "END OF FILE";
                break;
            case ISO7816.SW_KEY_NOT_FOUND:
                msg = "KEY NOT FOUND";
                break;
            case ISO7816.SW_KEY_USAGE_ERROR:
                msg = "KEY USAGE ERROR";
                break;
            case ISO7816.SW_UNKNOWN:
                msg = "UNKNOWN";
                break;
            case ISO7816.SW_LESS_DATA_RESPONDED_THAN_REQUESTED:
                msg = "LESS DATA RESPONDED THAN REQUESTED";
                break;
            case ISO7816.SW_SM_DATA_OBJECTS_INCORRECT:
                msg = "SM DATA OBJECTS INCORRECT";
                break;
            case ISO7816.SW_EXPECTED_SM_DATA_OBJECTS_MISSING:
                msg = "EXPECTED SM DATA OBJECTS MISSING";
                break;
            default:
                // sw is widened to int with its sign, but masking with 0xFF00 keeps only bits 8 to
                // 15, so negative shorts still compare correctly. A word with the bytes-remaining
                // prefix and low byte 0x10 yields "BYTES REMAINING 16". The memory-changed check
                // masks with 0xFFF0 and reports the low four bits; anything else is "Unknown".
                if ((sw & 0xFF00) == ISO7816.SW_BYTES_REMAINING_00) {
                    msg = "BYTES REMAINING " + Integer.toString(sw & 0xFF);
                } else if ((sw & 0xFF00) == ISO7816.SW_CORRECT_LENGTH_00) {
                    msg = "CORRECT LENGTH " + Integer.toString(sw & 0xFF);
                } else if ((sw & 0xFFF0) == ISO7816.SW_NON_VOLATILE_MEMORY_CHANGED_COUNTER_0) {
                    msg = "NON VOLATILE MEMORY CHANGED COUNT " + Integer.toString(sw & 0x0F);
                } else {
                    msg = "Unknown";
                }
                break;
        }
        return msg;
    }


    /**
     * Fills the shared overlay for a one-off message. An id of zero or less leaves that text
     * unchanged, and a negative-button id of zero or less switches to the single-button layout.
     * Both buttons record the alert close under errCode, then call messageBoxCB if it is not null.
     */
    public void showMessageBox(int titleId, int messageId, int posBtnId, int negBtnID, final String errCode, final MessageBoxCB messageBoxCB) {
        commAlertOverlay = getIdentityAlertOverlay();
        if (null != commAlertOverlay) {
            if (titleId > 0) {
                commAlertOverlay.setTitleText(getString(titleId));
            }
            if (messageId > 0) {
                commAlertOverlay.setMessageText(getString(messageId));
            }
            if (negBtnID > 0) {
                commAlertOverlay.setButtonType(true);
                commAlertOverlay.setCancelText(getString(negBtnID));
            } else {
                commAlertOverlay.setButtonType(false);
            }
            if (posBtnId > 0) {
                commAlertOverlay.setConfirmText(getString(posBtnId));
            }
            // The overlay is made visible before its listener is replaced, but both happen in the
            // same UI-thread call, before any tap can be handled.
            commAlertOverlay.setVisibility(View.VISIBLE);
            commAlertOverlay.setCommAlertOverlayListener(new IdentityAlertOverlay.CommAlertOverlayListener() {
                @Override
                public void onCancel() {
                    RecordService.recordAlertCancel(errCode);
                    RecordService.recordAlertClose(errCode);
                    if (null != messageBoxCB) messageBoxCB.onCancel();
                }

                @Override
                public void onConfirm() {
                    RecordService.recordAlertBtn(errCode);
                    RecordService.recordAlertClose(errCode);
                    if (null != messageBoxCB) messageBoxCB.onOK();
                }
            });
        }
    }

    /**
     * Button callbacks for showMessageBox: onOK runs on confirm and onCancel runs on cancel.
     */
    public interface MessageBoxCB {
        void onOK();

        void onCancel();
    }
}
