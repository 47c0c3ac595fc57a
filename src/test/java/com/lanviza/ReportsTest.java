package com.lanviza;

import static com.lanviza.Sessions.awaitEvent;
import static com.lanviza.Sessions.awaitToken;
import static com.lanviza.Sessions.idleUntil;
import static com.lanviza.Sessions.service;
import static com.lanviza.Sessions.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.EditText;

import com.lanviza.control.CaptureBlocker;
import com.lanviza.modules.audio.AudioSample;
import com.lanviza.session.SessionManager;
import com.lanviza.stub.SessionService.Received;
import com.nornelin.glassgallery.TestMainApplication;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

/** Crash reports, feedback, updates, encryption, audio, files and build info against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SessionManager manager = Sessions.begin();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @After
    public void tearDown() {
        service().reset();
    }

    @Test
    public void crashIsReportedOrStoredAndSentAtNextStart() throws Exception {
        String token = awaitToken(manager);
        crash("first");
        await("session/crash", r -> "first".equals(r.params.get("message")) && token.equals(r.sessionToken));
        File crashes = new File(app.getFilesDir(), "crashes");
        idleUntil(() -> crashes.list().length == 0);

        service().setDown(true);
        crash("second");
        assertEquals(1, crashes.list().length);
        Thread.sleep(300); // the failing upload ends
        manager.stop();
        service().setDown(false);
        manager.begin(app, TestMainApplication.APP_TOKEN);
        await("session/crash", r -> "second".equals(r.params.get("message"))
                && r.params.get("stackTrace").contains("IllegalStateException"));
        idleUntil(() -> crashes.list().length == 0);
    }

    @Test
    public void shakeOpensFeedbackFormThatSendsText() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        awaitToken(manager);
        manager.stop();
        manager.beginWithOptions(app, TestMainApplication.APP_TOKEN, Collections.singletonMap("enableFeedbackForm", "shake"));
        String token = awaitToken(manager);

        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] {30, 0, 0}).build());
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue("no screenshots of the form", CaptureBlocker.isBlocking());
        ((EditText) shadowOf(form).getView()).setText("Nice colours");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(CaptureBlocker.isBlocking());
        await("session/feedback", r -> "Nice colours".equals(r.params.get("text")) && token.equals(r.sessionToken));
    }

    @Test
    public void updateCheckAnswersAndDialogDownloadsBuild() throws Exception {
        awaitToken(manager);
        List<String> heard = new CopyOnWriteArrayList<>();
        DistributionStatusListener listener = new DistributionStatusListener() {
            public void onUpdateAvailable(JSONObject info) {
                heard.add(info.optString("version"));
            }

            public void onNoUpdateAvailable() {
                heard.add("none");
            }

            public void onError(String message) {
                heard.add("error");
            }
        };
        manager.checkForUpdates(app, TestMainApplication.APP_TOKEN, listener);
        idleUntil(() -> heard.contains("none"));

        File builds = new File(app.getCacheDir(), "builds");
        builds.mkdirs();
        byte[] apk = {'P', 'K', 3, 4, 42};
        Files.write(new File(builds, "7-2.0.apk").toPath(), apk);
        service().setBuildsDir(builds);
        manager.checkForUpdates(app, TestMainApplication.APP_TOKEN, listener);
        idleUntil(() -> heard.contains("2.0"));

        // a new start gets code 101: the dialog offers the build, Update downloads and opens it
        manager.stop();
        manager.begin(app, TestMainApplication.APP_TOKEN);
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent[] install = new Intent[1];
        idleUntil(() -> (install[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertArrayEquals(apk, Files.readAllBytes(new File(install[0].getData().getPath()).toPath()));
    }

    @Test
    public void afterSetPublicKeyLogTextGoesEncrypted() throws Exception {
        String token = awaitToken(manager);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        manager.setPublicKey(Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
        manager.logError("secret-tag", "card 4111");
        manager.stop();

        JSONObject exchange = awaitEvent(token, type(28)).getJSONObject("properties");
        JSONObject log = awaitEvent(token, e -> "secret-tag".equals(e.optJSONObject("properties").optString("tag")));
        assertTrue(log.getDouble("timestamp") < 60);                      // seconds since the session start
        String text = log.getJSONObject("properties").getString("text");
        assertNotEquals("card 4111", text);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(unwrap(keys, exchange.getString("aesKey")), "AES"),
                new IvParameterSpec(unwrap(keys, exchange.getString("aesIv"))));
        assertEquals("card 4111", new String(aes.doFinal(Base64.getDecoder().decode(text)), "UTF-8"));
    }

    @Test
    public void audioFileAndBuildInfoArrive() throws Exception {
        service().setRequestBuildInfo(true);
        service().setRequestAppIcon(true);
        awaitToken(manager);
        manager.stop();
        manager.begin(app, TestMainApplication.APP_TOKEN);
        String token = awaitToken(manager);
        Received info = await("session/buildinfo", r -> token.equals(r.sessionToken));
        assertTrue(info.params.get("permissions").contains("android.permission.INTERNET"));
        assertTrue(info.files.containsKey("icon"));

        byte[] pcm = {1, 2, 3, 4, 5, 6};
        manager.recordAudio(new AudioSample(pcm, 8000, 1, 16, 1, 5));
        byte[] wav = await("session/audio", r -> token.equals(r.sessionToken)).files.get("samples");
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
        assertEquals(44 + pcm.length, wav.length);
        assertArrayEquals(pcm, Arrays.copyOfRange(wav, 44, wav.length));

        File first = new File(app.getCacheDir(), "notes.txt");
        Files.write(first.toPath(), "glass notes".getBytes("UTF-8"));
        File second = new File(app.getCacheDir(), "wall.txt");
        Files.write(second.toPath(), "wall notes".getBytes("UTF-8"));
        manager.uploadFile(first);
        manager.uploadFile(second);                                      // back to back: each file once
        idleUntil(() -> new File(app.getFilesDir(), "uploads").list().length == 0);
        Thread.sleep(300); // a second send of either file would have arrived by now
        List<String> sent = new ArrayList<>();
        for (Received upload : service().received("session/upload")) {
            sent.add(new String(upload.files.get("file"), "UTF-8"));
        }
        Collections.sort(sent);
        assertEquals(Arrays.asList("glass notes", "wall notes"), sent);
    }

    private static void crash(String message) throws InterruptedException {
        Thread thread = new Thread(() -> {
            throw new IllegalStateException(message);
        });
        thread.start();
        thread.join();
    }

    private static Received await(String path, Predicate<Received> match) {
        Received[] found = new Received[1];
        idleUntil(() -> (found[0] = service().received(path).stream().filter(match).findFirst().orElse(null)) != null);
        return found[0];
    }

    private static byte[] unwrap(KeyPair keys, String wrapped) throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        return Base64.getDecoder().decode(rsa.doFinal(Base64.getDecoder().decode(wrapped)));
    }
}
