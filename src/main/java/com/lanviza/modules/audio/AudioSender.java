package com.lanviza.modules.audio;

import android.util.Log;

import com.lanviza.Constants;
import com.lanviza.lifecycle.SessionContext;
import com.lanviza.http.RequestParams;
import com.lanviza.session.SessionState;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Uploads one audio sample per call as a multipart request tied to the current session.
 */
public class AudioSender {

    private SessionContext session;
    /**
     * Static, so it is shared by every instance and never reset per session. The seq value keeps
     * rising for the life of the process.
     */
    private static int sequence = 0;

    public AudioSender(SessionContext session) {
        this.session = session;
    }

    public void sendSample(AudioSample sample) {
        Log.i(Constants.TAG, "Sending audio sample");
        SessionState sessionRecord = session.getSessionState();
        // Samples that arrive before the session or its endpoint exist are dropped, not queued.
        if (sessionRecord == null || session.getSessionState().getEndpointClient() == null) {
            Log.i(Constants.TAG, "Session hasn't been initialized yet, discarding audio buffer");
            return;
        }

        try {
            RequestParams params = new RequestParams();
            params.put("sessionToken", sessionRecord.getSessionToken());
            params.put("seq", String.valueOf(sequence));
            params.put("timestamp", String.valueOf(sample.getTimestamp()));
            params.putStream("samples", new ByteArrayInputStream(sample.toWavFile()));
            params.put("channels", String.valueOf(sample.getChannels()));
            params.put("source", String.valueOf(sample.getSource()));
            params.put("bitsPerSample", String.valueOf(sample.getBitsPerSample()));
            params.put("sampleRate", String.valueOf(sample.getSampleRate()));
            params.put("recordedSampleRate", String.valueOf(sample.getSampleRate()));
            Log.d(Constants.TAG, "Audio parameters " + params);
            // Incremented only after every parameter was built, so a sample whose WAV conversion
            // throws does not use up a sequence number.
            sequence++;

            sessionRecord.getEndpointClient().sendAudioSample(params, null);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
