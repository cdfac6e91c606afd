/*
 * Drives NfcReadActivity under Robolectric, from its intent extras through to an exit code, with
 * ShadowPassportChip answering the reader's APDUs. setUp resets the static try counter, the stored
 * OCR result and the exit listener, because all three outlive a single activity; the exit codes
 * are collected in a list that the tests compare. A typical test opens the screen, switches NFC
 * on, presses start and dispatches a tag. Each click idles the main looper so that posted work
 * runs. read() also polls with real sleeps until the dialog's status leaves reading.
 */
package com.alrodor.identity.nfc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.alrodor.identity.nfc.NFCConst;
import com.alrodor.identity.nfc.R;
import com.alrodor.identity.platform.IdentityCenter;
import com.alrodor.identity.platform.IdentityConst.CodeConstants;
import com.alrodor.identity.platform.model.IDCardOcrResult;
import com.alrodor.identity.platform.utils.CustomConfigUtil;
import com.alrodor.identity.stubs.ShadowPassportChip;

import net.sf.scuba.data.Gender;

import org.jmrtd.lds.icao.MRZInfo;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPassportChip.class)
public class NfcReadActivityTest {

    /**
     * The MRZ holds number X1234567, birth 850315 and expiry 300101, the same values that open
     * passes as 1985-03-15 and 2030-01-01, so the chip's keys match. The < in JANE<ANN separates
     * the two given names.
     */
    static final MRZInfo PERSON = new MRZInfo("P<", "UTO", "DOE", "JANE<ANN", "X1234567", "UTO", "850315",
            Gender.FEMALE, "300101", "");
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> exitCodes = new ArrayList<>();
    private NfcReadActivity activity;

    @Before
    public void setUp() {
        // Static values would otherwise carry over from an earlier test in the same JVM.
        NFCConst.REAL_TRY_TIME = 0;
        IdentityCenter.getInstance().setOcrIdCardFront(null);
        IdentityCenter.getInstance().setExitListener(exitCodes::add);
        // The adapter now exists, but NFC stays off until nfcOn is called, which is what the
        // NFC-off test relies on.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    }

    @Test
    public void opensInResourceOrHostColoursAndRecordsADateItCannotRead() {
        open("X1234567", "1985-03-15");
        assertEquals(app.getColor(R.color.identity_color_nfc_main_color), background(R.id.btn_start_read));
        // A host colour set in the custom config takes precedence over the resource colour. The
        // finally block resets this static config so later tests see the resource colour again.
        CustomConfigUtil.ocrConfig.nfcConfirmBtnBGColor = 0xFF00AA00;
        try {
            // A birth date that is not yyyy-MM-dd still lets the screen open; the ParseException
            // is only logged under RecordService.
            open("X1234567", "15/03/1985");
            assertEquals(0xFF00AA00, background(R.id.btn_start_read));
        } finally {
            CustomConfigUtil.ocrConfig.nfcConfirmBtnBGColor = null;
        }
        assertTrue(ShadowLog.getLogsForTag("RecordService").stream()
                .anyMatch(log -> log.throwable instanceof java.text.ParseException));
    }

    @Test
    public void withNfcOffTheOverlayAsksToOpenIt() {
        open("X1234567", "1985-03-15");
        click(R.id.btn_start_read);
        // Pressing start with NFC off shows the overlay instead of entering reader mode.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.message_box_overlay).getVisibility());
        assertEquals(app.getString(com.alrodor.identity.base.R.string.identity_nfc_open_nfc_and_retry),
                text(com.alrodor.identity.platform.R.id.overlay_message));
        click(com.alrodor.identity.platform.R.id.overlay_confirm);
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        click(com.alrodor.identity.platform.R.id.overlay_cancel);
        // Cancel ends the flow with exactly one exit code and finishes the screen.
        assertEquals(List.of(CodeConstants.CODE_NO_NFC_PERMISSION), exitCodes);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPassportIsReadIntoIdentityCenter() throws Exception {
        startReading("X1234567", "1985-03-15");
        assertEquals(app.getString(R.string.identity_nfc_status_waiting), status());
        read(ShadowPassportChip.present(PERSON));
        assertEquals(app.getString(R.string.identity_nfc_status_read), status());
        IDCardOcrResult.OcrResult result = IdentityCenter.getInstance().getOcrIdCardFront().ocrResult.ocrResult;
        // The MRZ filler in the given names comes back as a space, sex comes back as F, and yyMMdd
        // dates become dd-MM-yyyy, so 850315 becomes 15-03-1985. The issuing state lands in
        // countryCode.
        assertEquals("DOE JANE ANN X1234567 UTO F 15-03-1985 01-01-2030 UTO", result.surname + " " + result.givenname
                + " " + result.passportNo + " " + result.nationality + " " + result.sex + " " + result.birthDate + " "
                + result.expiryDate + " " + result.countryCode);
        // The chip's 60 x 80 face is scaled to 480 wide, which gives a height of 80 * 480 / 60 =
        // 640.
        assertEquals(480, IdentityCenter.getInstance().getOcrIdCardFrontRoiBitmap().getWidth());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(activity.isFinishing());
        // The move to the next page fails in this setup; the failure is logged, not thrown.
        assertTrue(ShadowLog.getLogsForTag("RecordService").stream()
                .anyMatch(log -> log.msg.contains("navigatePage") && log.msg.contains("ClassNotFoundException")));
        // No log line may contain the document number or either date, in MRZ form or in
        // written-out form.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.matches("(?s).*(X1234567|850315|1985|300101|2030).*")));
    }

    @Test
    public void readingRulesForAManBornThisCenturyWithAnIdCard() throws Exception {
        startReading("Y7654321", "2003-07-09");
        // The two-digit birth year 03 must come out as 2003, not 1903, and the I< code must make
        // the document an ID card.
        read(ShadowPassportChip.present(new MRZInfo("I<", "UTO", "ROE", "RICHARD", "Y7654321", "UTO", "030709", Gender.MALE,
                "300101", "")));
        IDCardOcrResult.OcrResult result = IdentityCenter.getInstance().getOcrIdCardFront().ocrResult.ocrResult;
        assertEquals("M 09-07-2003", result.sex + " " + result.birthDate);
        assertTrue(ShadowLog.getLogsForTag("NfcReadActivity").stream().anyMatch(log -> log.msg.contains("DOC TYPE: ID_CARD")));
    }

    @Test
    public void wrongPassportDataFailsUntilTheTriesRunOut() throws Exception {
        open("X7777777", "1985-03-15");
        // The loop runs as many times as the activity's own retryTime. Every failed try leaves the
        // flow open, and the exit comes only once the last try's three seconds have passed.
        for (int i = 0; i < activity.retryTime; i++) {
            nfcOn();
            click(R.id.btn_start_read);
            // The chip holds X1234567, so keys built from X7777777 fail EXTERNAL AUTHENTICATE and
            // the chip answers 6300.
            read(ShadowPassportChip.present(PERSON));
            assertEquals(app.getString(R.string.identity_nfc_status_failed), status());
            assertEquals(List.of(), exitCodes);
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        }
        assertEquals(List.of(CodeConstants.CODE_OUT_TIME), exitCodes);
    }

    @Test
    public void aPassportTakenAwayMidReadAsksToHoldStill() throws Exception {
        startReading("X1234567", "1985-03-15");
        Tag tag = ShadowPassportChip.present(PERSON);
        // The chip answers five more APDUs; the sixth throws TagLostException in the middle of the
        // read.
        ShadowPassportChip.takeAwayAfter(5);
        read(tag);
        assertEquals(app.getString(com.alrodor.identity.base.R.string.identity_nfc_do_not_move_and_retry),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTimeoutOffersARetryThatStartsAgain() {
        startReading("X1234567", "1985-03-15");
        // Thirty seconds of main-looper time with no tag triggers the read timeout.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertEquals(app.getString(com.alrodor.identity.base.R.string.identity_message_box_title_operation_time_out),
                text(com.alrodor.identity.platform.R.id.overlay_title));
        click(com.alrodor.identity.platform.R.id.overlay_confirm);
        // The first start counted one try and the retry counted a second.
        assertEquals(2, NFCConst.REAL_TRY_TIME);
        assertEquals(View.GONE, activity.findViewById(R.id.message_box_overlay).getVisibility());
        // Retry hides the overlay with GONE and shows the status dialog again.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void afterTheTimeoutAndBackBoxesTheNfcPromptKeepsItsOwnButtons() {
        startReading("X1234567", "1985-03-15");
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        click(R.id.close_nfc_btn);
        assertEquals(View.VISIBLE, activity.findViewById(com.alrodor.identity.platform.R.id.overlay_cancel).getVisibility());
        click(com.alrodor.identity.platform.R.id.overlay_cancel);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(false);
        click(R.id.btn_start_read);
        // The NFC prompt that follows the back box still shows its cancel button, so the back
        // box's button layout did not carry over.
        assertEquals(View.VISIBLE, activity.findViewById(com.alrodor.identity.platform.R.id.overlay_cancel).getVisibility());
        click(com.alrodor.identity.platform.R.id.overlay_confirm);
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(List.of(), exitCodes);
    }

    @Test
    public void backAsksFirstThenEndsTheFlow() {
        // This page is started first so the test can check that ending the flow also finishes it.
        NfcInfoInputActivity input = Robolectric.buildActivity(NfcInfoInputActivity.class).setup().get();
        open("X1234567", "1985-03-15");
        click(R.id.close_nfc_btn);
        click(com.alrodor.identity.platform.R.id.overlay_cancel);
        // Cancel on the back box hides the overlay with INVISIBLE, unlike retry, which uses GONE.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.message_box_overlay).getVisibility());
        click(R.id.close_nfc_btn);
        assertEquals(app.getString(com.alrodor.identity.base.R.string.identity_ocr_alert_title),
                text(com.alrodor.identity.platform.R.id.overlay_title));
        click(com.alrodor.identity.platform.R.id.overlay_confirm);
        assertEquals(List.of(CodeConstants.CODE_USER_BACK), exitCodes);
        assertTrue(activity.isFinishing());
        assertTrue(input.isFinishing());
    }

    private void open(String passportNum, String birthday) {
        Intent intent = new Intent(app, NfcReadActivity.class)
                .putExtra("intent_param_key_passportnum", passportNum)
                .putExtra("intent_param_key_birthday", birthday)
                .putExtra("intent_param_key_validity", "2030-01-01");
        activity = Robolectric.buildActivity(NfcReadActivity.class, intent).setup().get();
    }

    private void startReading(String passportNum, String birthday) {
        open(passportNum, birthday);
        nfcOn();
        click(R.id.btn_start_read);
        // Pressing start with NFC on must put the adapter into reader mode.
        assertTrue(shadowOf(NfcAdapter.getDefaultAdapter(app)).isInReaderMode());
    }

    private void nfcOn() {
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
    }

    /** The passport's tag goes on the reader; waits for the read to end. */
    private void read(Tag tag) throws InterruptedException {
        shadowOf(NfcAdapter.getDefaultAdapter(app)).dispatchTagDiscovered(tag);
        String reading = app.getString(R.string.identity_nfc_status_reading);
        // The loop always runs at least once, because right after the dispatch the status may not
        // yet say reading. After that it waits up to 500 rounds of 10 ms, about five seconds,
        // while the status still says reading.
        for (int i = 0; i < 500 && (i == 0 || reading.equals(status())); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    private String status() {
        // Reads the most recently shown dialog, which is the status dialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_nfc_status)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int background(int id) {
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling after each click runs whatever the click posted to the main looper.
        ShadowLooper.idleMainLooper();
    }
}
