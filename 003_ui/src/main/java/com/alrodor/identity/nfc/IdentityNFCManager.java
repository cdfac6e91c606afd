/*
 * Wraps Android NFC and JMRTD to read an electronic travel document. Callers turn on tag delivery
 * with reader mode, or with foreground dispatch on older systems, and turn it off with the
 * matching disable call, passing back the adapter they got; a null adapter means the device has no
 * NFC. readTravelDocument then runs read on a new thread, which opens the chip, authenticates,
 * reads the MRZ and face image, and maps them to an EDocument whose names, dates and type come
 * from the helpers below. Results and failures always return through the listener on the main
 * thread.
 */
package com.alrodor.identity.nfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Handler;
import android.os.Looper;

import com.alrodor.identity.nfc.core.OnGetResultListener;
import com.alrodor.identity.nfc.model.EDocument;
import com.alrodor.identity.nfc.model.PersonDetails;

import net.sf.scuba.smartcards.CardServiceException;
import net.sf.scuba.smartcards.IsoDepCardService;

import org.jmrtd.BACKey;
import org.jmrtd.PassportService;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.MRZInfo;

import java.util.Calendar;

/**
 * Listens for e-passport chips and reads them (ICAO 9303: BAC, then DG1 and DG2).
 */
public class IdentityNFCManager {

    /**
     * Reader mode for ISO-DEP tags; returns the adapter, null without NFC.
     */
    public static NfcAdapter enableReaderMode(Activity activity, NfcAdapter.ReaderCallback callback) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        if (adapter != null) {
            // FLAG_READER_SKIP_NDEF_CHECK stops the platform from probing for NDEF data, so tags
            // go straight to the callback.
            adapter.enableReaderMode(activity, callback, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B
                    | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null);
        }
        return adapter;
    }

    public static void disableReaderMode(Activity activity, NfcAdapter adapter) {
        if (adapter != null) {
            adapter.disableReaderMode(activity);
        }
    }

    /**
     * Before Android 4.4: tags come to the activity as new intents.
     */
    public static NfcAdapter enableForegroundDispatch(Activity activity) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        if (adapter != null) {
            // SINGLE_TOP sends the tag intent to the running instance's onNewIntent instead of
            // starting a new one.
            Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The tech list limits dispatch to tags that support IsoDep.
            adapter.enableForegroundDispatch(activity, PendingIntent.getActivity(activity, 0, intent, 0), null,
                    new String[][]{{IsoDep.class.getName()}});
        }
        return adapter;
    }

    public static void disableForegroundDispatch(Activity activity, NfcAdapter adapter) {
        if (adapter != null) {
            adapter.disableForegroundDispatch(activity);
        }
    }

    /**
     * Reads the travel document on the tag off the main thread, with BAC from the document number and the
     * yyMMdd birth and expiry dates; the listener hears onStart, then onSuccess or onFailed, on the main thread.
     */
    public static void readTravelDocument(Context context, Tag tag, String passportNum, String birth, String expiry,
                                          OnGetResultListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        // Posted to the same main handler before the thread starts, so onStart always runs ahead
        // of onSuccess or onFailed.
        main.post(listener::onStart);
        new Thread(() -> {
            try {
                // The BACKey is built from the document number and the two yyMMdd dates; the
                // blocking chip I/O stays on this worker thread.
                EDocument document = read(IsoDep.get(tag), new BACKey(passportNum, birth, expiry));
                main.post(() -> listener.onSuccess(document));
            } catch (CardServiceException e) {
                // Card errors report their status word; any other exception reports -1 with its
                // toString.
                main.post(() -> listener.onFailed(e.getSW(), e.getMessage()));
            } catch (Exception e) {
                main.post(() -> listener.onFailed(-1, String.valueOf(e)));
            }
        }, "NfcRead").start();
    }

    private static EDocument read(IsoDep isoDep, BACKey bacKey) throws Exception {
        PassportService service = new PassportService(new IsoDepCardService(isoDep),
                PassportService.NORMAL_MAX_TRANCEIVE_LENGTH, PassportService.DEFAULT_MAX_BLOCKSIZE, false, false);
        try {
            // Order matters: the session must be open, the passport applet selected and BAC done
            // before the data groups can be read.
            service.open();
            service.sendSelectApplet(false);
            service.doBAC(bacKey);
            MRZInfo mrz = new DG1File(service.getInputStream(PassportService.EF_DG1)).getMRZInfo();
            DG2File dg2 = new DG2File(service.getInputStream(PassportService.EF_DG2));
            Bitmap face = BitmapFactory.decodeStream(
                    dg2.getFaceInfos().get(0).getFaceImageInfos().get(0).getImageInputStream());
            // Passes the MRZ's secondary identifier (given names) before its primary (surname),
            // each with fillers turned to spaces.
            PersonDetails person = new PersonDetails(names(mrz.getSecondaryIdentifier()),
                    names(mrz.getPrimaryIdentifier()), names(mrz.getPersonalNumber()), mrz.getGender().name(),
                    mrzDate(mrz.getDateOfBirth(), true), mrzDate(mrz.getDateOfExpiry(), false),
                    names(mrz.getDocumentNumber()), mrz.getNationality(), mrz.getIssuingState(), face);
            return new EDocument(docType(mrz.getDocumentCode()), person);
        } finally {
            // Closed in finally, so the chip session also ends when a step fails.
            service.close();
        }
    }

    /** MRZ text with its fillers as spaces. */
    private static String names(String mrzText) {
        // Example: SMITH<<JOHN becomes SMITH  JOHN with two spaces; trailing fillers are trimmed
        // away.
        return mrzText == null ? null : mrzText.replace('<', ' ').trim();
    }

    /**
     * yyMMdd as yyyy-MM-dd: expiry dates are in this century, birth dates in the past hundred years.
     */
    private static String mrzDate(String date, boolean birth) {
        // Example: birth year digits 85 give 2085, which is past the current year, so 1985; expiry
        // digits 30 stay 2030.
        int year = 2000 + Integer.parseInt(date.substring(0, 2));
        // A birth year equal to the current year stays in this century.
        if (birth && year > Calendar.getInstance().get(Calendar.YEAR)) {
            year -= 100;
        }
        return year + "-" + date.substring(2, 4) + "-" + date.substring(4, 6);
    }

    private static EDocument.DocType docType(String documentCode) {
        // Only the first letter of the document code decides the type; an empty code throws and
        // surfaces as a -1 failure.
        switch (documentCode.charAt(0)) {
            case 'P':
                return EDocument.DocType.PASSPORT;
            case 'I':
            case 'A':
            case 'C':
                return EDocument.DocType.ID_CARD;
            default:
                return EDocument.DocType.OTHER;
        }
    }
}
