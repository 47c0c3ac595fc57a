package com.lanviza.modules.appinfo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.lanviza.lifecycle.SessionContext;
import com.lanviza.core.SessionModule;
import com.lanviza.http.RequestParams;
import com.lanviza.http.ResponseHandler;
import com.lanviza.util.DeviceInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends build details and the app icon, but only when the session settings ask for them.
 */
public class BuildInfoModule extends SessionModule {

    private final SessionContext session;

    public BuildInfoModule(SessionContext session) {
        this.session = session;
    }

    @Override
    public void onSessionSettings(Context context, JSONObject sessionSettings) {
        // Only the presence of each key matters, and their values are never read. With neither key
        // present, no request is sent.
        if (sessionSettings.has("requestBuildInfo") || sessionSettings.has("requestAppIcon")) {
            sendRequested(
                context,
                sessionSettings.has("requestBuildInfo"),
                sessionSettings.has("requestAppIcon")
            );
        }
    }



    /**
     * Builds one request with the session token plus whichever parts were asked for. It is sent
     * even when the icon could not be captured.
     */
    private void sendRequested(Context context, boolean sendBuildInfo, boolean sendAppIcon) {
        RequestParams params = new RequestParams();
        params.put("sessionToken", session.getSessionState().getSessionToken());

        if (sendBuildInfo) {
            List<String> activities = DeviceInfo.getActivities(context);
            List<String> permissions = DeviceInfo.getPermissions(context);
            // Lists go over as JSON array strings, e.g. ["a","b"].
            params.put("activities", new JSONArray(activities).toString());
            params.put("permissions", new JSONArray(permissions).toString());
        }
        if (sendAppIcon) {
            byte[] icon = captureIcon(context);
            if (icon != null) {
                params.putStream(
                    "icon",
                    new ByteArrayInputStream(icon),
                    "icon.jpeg",
                    "image/png"
                );
            }
        }
        session.getSessionState().getEndpointClient().sendBuildInfo(params, new ResponseHandler());
    }

    /**
     * Returns null on any failure, and the caller then leaves the icon out of the request.
     */
    private byte[] captureIcon(Context context) {
        byte[] icon = null;
        try {
            Drawable drawable = DeviceInfo.getAppIcon(context);
            if (drawable != null) {
                // Drawables without an intrinsic size report -1, which makes createBitmap throw.
                // The catch below turns that into a null result.
                Bitmap bitmap = Bitmap.createBitmap(
                    drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888
                );
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 80, bos);
                icon = bos.toByteArray();
            }
        } catch (Throwable ignored) {
            // Ignored
        }
        return icon;
    }
}
