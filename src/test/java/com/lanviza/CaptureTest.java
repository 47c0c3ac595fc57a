package com.lanviza;

import static com.lanviza.Sessions.awaitToken;
import static com.lanviza.Sessions.idleUntil;
import static com.lanviza.Sessions.service;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;

import com.lanviza.modules.capture.CaptureTimer;
import com.lanviza.session.SessionManager;
import com.lanviza.stub.SessionService.Received;
import com.lanviza.util.BitmapSignature;
import com.lanviza.util.BitmapUtils;
import com.nornelin.glassgallery.R;
import com.nornelin.glassgallery.utils.CoreUtils;
import com.nornelin.glassgallery.view.HomeActivity;

import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

    @After
    public void tearDown() {
        service().reset();
    }

    @Test
    public void screenshotsAreMaskedSentOnceAndRetried() {
        SessionManager manager = LanviZa.getInstance();
        CoreUtils.sharedInstace(RuntimeEnvironment.getApplication()).storePrefBoolean(CoreUtils.home_help, true);
        Activity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View masked = activity.findViewById(R.id.layout_camera);
        masked.setBackgroundColor(Color.WHITE);
        manager.maskView(masked);
        service().setOptions("screenshots,screenshot-interval=100,screenshot-scale=1");
        String token = awaitToken(Sessions.begin());

        byte[] jpeg = awaitShot(token, 1).files.get("screenshot");
        Bitmap shot = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        int[] at = new int[2];
        masked.getLocationOnScreen(at);
        int pixel = shot.getPixel(at[0] + masked.getWidth() / 2, at[1] + masked.getHeight() / 2);
        assertTrue(Color.red(pixel) < 40 && Color.green(pixel) < 40 && Color.blue(pixel) < 40);

        // an unchanged screen is not sent again
        idleFor(800);
        assertEquals(1, shots(token).size());

        // a change while the service is down is sent, with its seq, once the service is back
        service().setDown(true);
        activity.findViewById(R.id.layout_gallery).setBackgroundColor(Color.RED);
        idleFor(800);
        long back = System.currentTimeMillis();
        service().setDown(false);
        Received retried = awaitShot(token, 2);
        assertTrue(Long.parseLong(retried.params.get("timestamp")) < back);
    }

    @Test
    public void aFailedEncryptedScreenshotIsRetriedEncrypted() throws Exception {
        CoreUtils.sharedInstace(RuntimeEnvironment.getApplication()).storePrefBoolean(CoreUtils.home_help, true);
        Activity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        LanviZa.getInstance().setPublicKey(Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded()));
        service().setOptions("screenshots,screenshot-interval=100,screenshot-scale=1");
        String token = awaitToken(Sessions.begin());
        awaitShot(token, 1);

        service().setDown(true);
        activity.findViewById(R.id.layout_gallery).setBackgroundColor(Color.RED);
        idleFor(800);
        service().setDown(false);
        Received retried = awaitShot(token, 2);
        assertEquals("1", retried.params.get("encrypted"));
        byte[] data = retried.files.get("screenshot");
        assertNull(BitmapFactory.decodeByteArray(data, 0, data.length));  // not the plain JPEG
    }

    @Test
    public void blankAndDuplicateFrames() {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        assertTrue(BitmapUtils.isBlank(bitmap));
        BitmapSignature signature = new BitmapSignature(bitmap);
        assertFalse(signature.differsFrom(bitmap.copy(Bitmap.Config.ARGB_8888, true)));

        bitmap.setPixel(39, 29, Color.WHITE);
        assertFalse(BitmapUtils.isBlank(bitmap));
        assertTrue(signature.differsFrom(bitmap));
    }

    @Test
    public void timerStretchesForSlowCaptures() {
        CaptureTimer timer = new CaptureTimer(1000);
        timer.recordCaptureTime(20);
        assertEquals(1000, timer.getInterval());
        timer.recordCaptureTime(500);
        assertEquals(10 * (20 * 3 + 500) / 4, timer.getInterval());
    }

    private static List<Received> shots(String token) {
        return service().received("session/screenshot").stream()
                .filter(r -> token.equals(r.params.get("sessionToken"))).collect(Collectors.toList());
    }

    private static Received awaitShot(String token, int seq) {
        Received[] found = new Received[1];
        idleUntil(() -> (found[0] = shots(token).stream()
                .filter(r -> String.valueOf(seq).equals(r.params.get("seq"))).findFirst().orElse(null)) != null);
        return found[0];
    }

    static void idleFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        idleUntil(() -> System.currentTimeMillis() > end);
    }
}
