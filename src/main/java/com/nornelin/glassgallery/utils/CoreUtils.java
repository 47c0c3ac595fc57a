/*
 * Keeps one shared instance that stores the most recent Context given to sharedInstace and uses it
 * for fonts, alert dialogs, a connectivity check, default shared preferences and display metrics.
 * The Context is static and is set before the instance is built, so the Typeface field
 * initializers can read it. Later calls swap the Context but keep the fonts loaded from the first
 * one. It also offers helpers that need no context: JPEG Base64 encoding and decoding, and CMYK to
 * hex colour conversion.
 */
package com.nornelin.glassgallery.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;

import com.android.volley.VolleyError;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoreUtils {

    private static CoreUtils mSharedInstace = null;
    /**
     * Overwritten on every sharedInstace call, so instance methods act on the context of whichever
     * caller came last.
     */
    private static Context mContext;
    public static final String home_help = "home_help";
    public static final String edit_help = "edit_help";

    /**
     * These initializers run inside the constructor, which sharedInstace calls only after
     * assigning mContext; with mContext unset they would throw.
     */
    public final Typeface typeMontSerratLight = Typeface.createFromAsset(mContext.getAssets(), "font/Montserrat-Light_0.otf");
    public final Typeface typeMontSerratRegular = Typeface.createFromAsset(mContext.getAssets(), "font/Montserrat-Regular.ttf");
    public final Typeface typeMontSerratSemiBold = Typeface.createFromAsset(mContext.getAssets(), "font/Montserrat-SemiBold_0.otf");
    public final Typeface typeOpenSans = Typeface.createFromAsset(mContext.getAssets(), "font/OpenSans-Italic_0.ttf");

    /**
     * Synchronized so that concurrent first calls create a single instance; the context is
     * replaced even when the instance already exists.
     */
    public static synchronized CoreUtils sharedInstace(Context context) {
        mContext = context;

        if (mSharedInstace == null) {
            mSharedInstace = new CoreUtils();
        }
        return mSharedInstace;
    }


    /**
     * When the server answered, the body is read as UTF-8 JSON and the first entry of its errors
     * array supplies the message, e.g. {"errors":[{"message":"Bad token"}]} gives "Bad token". A
     * non-JSON body, a missing key or an empty array leaves the empty string. With no response at
     * all, the connectivity check picks between the offline text and the server text.
     */
    public String parseVolleyError(VolleyError volleyError) {
        String error = "";
        if (volleyError.networkResponse != null) {
            try {
                String errorResponse = new String(volleyError.networkResponse.data, "utf-8");
                JSONObject errorJSON = new JSONObject(errorResponse);
                JSONArray errorsJSONArray = errorJSON.getJSONArray("errors");
                error = errorsJSONArray.getJSONObject(0).getString("message");

            } catch (JSONException e) {
            } catch (UnsupportedEncodingException e) {

            }
        } else {
            if (!isNetworkAvailable()) {
                error = "No active internet connection. Please enable your internet connection and try again.";
            } else {
                error = "Server error. Please try again.";
            }
        }

        Log.d(Constant.DEBUG_TAG, "Network error: " + error + " | " + volleyError.getMessage());

        return error;
    }

    /**
     * Does nothing when the stored context is null; the single OK button only dismisses the
     * dialog.
     */
    public void showAlertDialog(String title, String message) {
        if (mContext != null) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
            alertDialogBuilder.setTitle(title);
            alertDialogBuilder.setMessage(message);

            alertDialogBuilder.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();

        }
    }

    /**
     * True whenever an active network exists, without checking that it is actually connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null;
    }

    /**
     * commit writes synchronously on the calling thread, and its success flag is discarded.
     */
    public void storePref(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(mContext)
                .edit().putString(key, value).commit();
    }

    public void storePrefBoolean(String key, Boolean value) {
        PreferenceManager.getDefaultSharedPreferences(mContext)
                .edit().putBoolean(key, value).commit();
    }

    /**
     * Returns null for a missing key, while getPrefBoolean returns false.
     */
    public String getPref(String key) {
        return PreferenceManager.getDefaultSharedPreferences(mContext)
                .getString(key, null);
    }

    public boolean getPrefBoolean(String key) {
        return PreferenceManager.getDefaultSharedPreferences(mContext)
                .getBoolean(key, false);
    }

    /**
     * The view must hold a BitmapDrawable, or the cast throws ClassCastException. The bitmap is
     * recompressed as JPEG at quality 75, which drops any alpha. Flag 0 is Base64.DEFAULT, which
     * wraps lines.
     */
    public String getBase64(ImageView mImageView) {
        BitmapDrawable drawable = (BitmapDrawable) mImageView.getDrawable();
        Bitmap bitmap = drawable.getBitmap();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 75, bos);
        byte[] bt = bos.toByteArray();
        return Base64.encodeToString(bt, 0);
    }

    public String encodeBase64(Bitmap bmp) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 75, baos);

        byte[] imageBytes = baos.toByteArray();
        String encImage = Base64.encodeToString(imageBytes, 0);
        return encImage;
    }

    /**
     * Base64.decode throws IllegalArgumentException on malformed text; decodeByteArray returns
     * null when the bytes are not an image.
     */
    public Bitmap decodeBase64(String input) {
        byte[] arr = Base64.decode(input, 0);
        Bitmap bmp = BitmapFactory.decodeByteArray(arr, 0, arr.length);
        return bmp;
    }

    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
        // Uses the density bucket, as the system's dp does; e.g. 320 dpi gives 100 dp ->
        // round(100 * 320/160) = 200 px.
        int px = Math.round(dp * (displayMetrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }

    public int pxToDp(int px) {
        DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
        // Inverse of dpToPx; e.g. 200 px at 320 dpi gives 100 dp.
        int dp = Math.round(px / (displayMetrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
        return dp;
    }
    /**
     * The size bits are compared with >=, so large and xlarge screens both count.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Multiplies 255 by the inverted ink fraction and the inverted black fraction, then truncates.
     * For example, c=0, m=100, y=100, k=0 gives #ff0000, and c=50, k=0 gives a red of 127.5,
     * printed as 7f. Inputs outside 0 to 100 push channels outside 0 to 255.
     */
    public static String getColorCodeHexFromCYMK(int c, int m, int y, int k){
        //convert from percentage to fraction
        double c_t = 1 - (double)c/100;
        double m_t = 1 - (double)m/100;
        double y_t = 1 - (double)y/100;
        double k_t = 1 - (double)k/100;

        double R = 255*c_t*k_t;
        double G = 255*m_t*k_t;
        double B = 255*y_t*k_t;

        String hex= String.format("#%02x%02x%02x", (int)R, (int)G, (int)B);
        return hex;
    }
}
