package com.lanviza.modules.network;

import com.lanviza.core.SessionModule;
import com.lanviza.lifecycle.SessionContext;
import com.lanviza.modules.uploads.PendingUploads;

import java.io.File;

/**
 * Sends the files given to {@code uploadFile} to the session's endpoint; a file not taken waits
 * for a later start.
 */
public class NetworkModule extends SessionModule {

    private final SessionContext session;

    public NetworkModule(SessionContext session) {
        this.session = session;
    }

    @Override
    public void uploadFile(File file) {
        File copy = PendingUploads.enqueue(file, session.getFilesDirPath());
        if (session.getSessionState().getEndpointClient() != null) {
            PendingUploads.send(copy, session.getSessionState().getEndpointClient());
        }
    }
}
