/*
 * Exercises the modules from a host's side and prints what each returns; it asserts nothing. The
 * document service is fetched by class name and typed as BaseIdentityDocService. Two frames go in,
 * each retried until accepted, and a latch waits for their completions before the service is
 * released. The NFC part then enables the adapter and opens the read screen with passport data
 * matching the chip. It pumps the main looper until IdentityCenter holds the result, then prints
 * the fields and the face size.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.nfc.NfcAdapter;

import com.alrodor.identity.base.BaseIdentityDocService;
import com.alrodor.identity.base.IDocCallback;
import com.alrodor.identity.base.algorithm.doc.Attr;
import com.alrodor.identity.base.algorithm.doc.Frame;
import com.alrodor.identity.base.algorithm.doc.State;
import com.alrodor.identity.base.api.IdentityServiceManager;
import com.alrodor.identity.blink.BlinkRouter;
import com.alrodor.identity.mnn.IdentityMnn;
import com.alrodor.identity.mouth.MouthRouter;
import com.alrodor.identity.nfc.R;
import com.alrodor.identity.nfc.ui.NfcReadActivity;
import com.alrodor.identity.platform.IdentityCenter;
import com.alrodor.identity.platform.model.IDCardOcrResult;
import com.alrodor.identity.stubs.ShadowPassportChip;

import net.sf.scuba.data.Gender;

import org.jmrtd.lds.icao.MRZInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The start: a host app's part, in Robolectric (Android under test). It asks both routers for their models and
 * loads the MNN runtime, runs two camera frames through the document service, then opens the NFC read screen
 * and puts a passport (the chip stand-in, with a made-up person) on the reader.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPassportChip.class)
public class Example {

    @Test
    public void run() throws Exception {
        System.out.println("blink models: " + new BlinkRouter().getModel());
        System.out.println("mouth models: " + new MouthRouter().getModel());
        // Only printed; the run goes on whether or not the runtime loaded.
        System.out.println("MNN runtime loaded: " + IdentityMnn.loadLibrary());

        Application app = RuntimeEnvironment.getApplication();
        // The count is 2, one for each frame's onComplete.
        CountDownLatch completed = new CountDownLatch(2);
        BaseIdentityDocService service = IdentityServiceManager.getIdentityService(
                "com.alrodor.identity.service.ocr.IdentityDocService", BaseIdentityDocService.class);
        service.init(app, new IDocCallback() {
            @Override
            public void onEvent(int eventCode, String message) {
                System.out.println("document event " + eventCode + " " + message);
            }

            @Override
            public void onStateUpdated(State state, Attr attr, Map<String, Object> extInfo) {
                System.out.println("document found at " + Arrays.toString(attr.points));
            }

            @Override
            public void onComplete(Bitmap bitmap, Attr attr) {
                System.out.println("document completed: bitmap " + bitmap.getWidth() + " x " + bitmap.getHeight());
                completed.countDown();
            }

            @Override
            public void processImage(Frame frame) {
            }
        }, "{\"cardType\":\"ID1\"}", null, null);
        for (int i = 0; i < 2; i++) {
            Frame frame = new Frame();
            frame.width = 640;
            frame.height = 480;
            // NV21 for 640 x 480 takes 640 * 480 * 3 / 2 = 460800 bytes: a 307200-byte luma plane
            // plus 153600 bytes of interleaved chroma.
            frame.data = new byte[640 * 480 * 3 / 2];
            // processImage refuses a frame while another is still in progress, so each frame is
            // retried every 10 ms until it is taken.
            while (!service.processImage(frame)) {
                Thread.sleep(10);
            }
        }
        // The result of await is ignored, so after 10 seconds the run goes on even if fewer than
        // two frames completed.
        completed.await(10, TimeUnit.SECONDS);
        service.release();

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(app);
        shadowOf(adapter).setEnabled(true);
        IdentityCenter.getInstance().setExitListener(code -> System.out.println("flow ended: " + code));
        // These extras must match the chip's MRZ below: number X1234567, birth 850315, expiry
        // 300101. Any mismatch makes authentication fail and no result is ever stored.
        Intent intent = new Intent(app, NfcReadActivity.class)
                .putExtra("intent_param_key_passportnum", "X1234567")
                .putExtra("intent_param_key_birthday", "1985-03-15")
                .putExtra("intent_param_key_validity", "2030-01-01");
        NfcReadActivity activity = Robolectric.buildActivity(NfcReadActivity.class, intent).setup().get();
        activity.findViewById(R.id.btn_start_read).performClick();
        shadowOf(adapter).dispatchTagDiscovered(ShadowPassportChip.present(
                new MRZInfo("P<", "UTO", "DOE", "JANE<ANN", "X1234567", "UTO", "850315", Gender.FEMALE, "300101", "")));
        // Polls up to 500 rounds of 10 ms for the stored result. If the read failed or never
        // finished in that time, getOcrIdCardFront stays null and the next line throws.
        for (int i = 0; i < 500 && IdentityCenter.getInstance().getOcrIdCardFront() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        IDCardOcrResult.OcrResult read = IdentityCenter.getInstance().getOcrIdCardFront().ocrResult.ocrResult;
        System.out.println("passport read: " + read.surname + ", " + read.givenname + "; no. " + read.passportNo
                + "; nationality " + read.nationality + "; sex " + read.sex + "; born " + read.birthDate
                + "; expires " + read.expiryDate + "; issued by " + read.countryCode);
        // The chip's 60 x 80 face comes out 480 x 640.
        Bitmap face = IdentityCenter.getInstance().getOcrIdCardFrontRoiBitmap();
        System.out.println("face: " + face.getWidth() + " x " + face.getHeight());
        // One second of main-looper time lets the screen's delayed finish run before it is
        // checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        System.out.println("read screen finished: " + activity.isFinishing());
    }
}
