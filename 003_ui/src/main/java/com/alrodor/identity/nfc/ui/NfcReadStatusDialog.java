/*
 * A dialog without a title that shows one of four status texts, with a seconds line that counts
 * down only while waiting for the passport. setDialogStatus first cleans up any running
 * CountdownUpdater. For status 0 it then starts a new countdown from countDownTime and hides the
 * seconds line for every other status. dismiss cleans up the countdown before closing the dialog.
 */
package com.alrodor.identity.nfc.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.alrodor.identity.nfc.R;
import com.alrodor.identity.platform.utils.CountdownUpdater;

/**
 * Shows where a chip read stands.
 */
public class NfcReadStatusDialog extends Dialog {

    /**
     * The index in this array is the status number 0 to 3. A status outside that range makes
     * setDialogStatus throw ArrayIndexOutOfBoundsException before anything else changes.
     */
    private static final int[] STATUS_TEXTS = {R.string.identity_nfc_status_waiting,
            R.string.identity_nfc_status_reading, R.string.identity_nfc_status_read, R.string.identity_nfc_status_failed};

    private final int countDownTime;
    private final TextView statusText;
    private final TextView countdownText;
    /**
     * This stays null until the first status 0. It is replaced on each later status 0, after the
     * old countdown has been cleaned up.
     */
    private CountdownUpdater countdown;

    public NfcReadStatusDialog(Context context, int countDownTime) {
        super(context);
        this.countDownTime = countDownTime;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_nfc_read_status);
        statusText = findViewById(R.id.txt_nfc_status);
        countdownText = findViewById(R.id.txt_nfc_countdown);
    }

    /**
     * 0 waiting for the passport, with the seconds left; 1 reading; 2 read; 3 failed.
     */
    public void setDialogStatus(int status) {
        statusText.setText(STATUS_TEXTS[status]);
        // The old countdown is cleaned up first, so a second status 0 starts a fresh count from
        // countDownTime rather than leaving an earlier countdown on the same view.
        stopCountdown();
        countdownText.setVisibility(status == 0 ? View.VISIBLE : View.GONE);
        if (status == 0) {
            countdownText.setText(String.valueOf(countDownTime));
            countdown = CountdownUpdater.startCountDown(countDownTime, new CountdownUpdater.Callback() {
                @Override
                public void onCountDownUpdate(int secondsLeft) {
                    countdownText.setText(String.valueOf(secondsLeft));
                }

                @Override
                public void onCountdownCompleted() {
                }
            });
        }
    }

    @Override
    public void dismiss() {
        stopCountdown();
        super.dismiss();
    }

    private void stopCountdown() {
        if (countdown != null) {
            countdown.cleanup();
        }
    }
}
