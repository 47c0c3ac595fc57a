/*
 * Sends JSON requests to one REST server through a lazily created Volley queue and reduces every
 * outcome to either a success callback or a title-and-message error callback. getSharedInstance
 * returns the single instance and stores the latest Context in a static field, which the queue and
 * the error parser read later, so it has to be called before execute. A reply whose success field
 * is false is reported as an error even though the HTTP call itself succeeded.
 */
package com.nornelin.glassgallery.controller;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.nornelin.glassgallery.utils.CoreUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class APIManager {

    static private Context mContext;

    static private APIManager mSharedInstance = null;

    /**
     * Replaces the stored context on every call, even when the instance already exists, so later
     * error parsing uses whichever context was passed last.
     */
    static public synchronized APIManager getSharedInstance(Context context) {
        mContext = context;
        if (mSharedInstance == null) {
            mSharedInstance = new APIManager();
        }
        return mSharedInstance;
    }

    private RequestQueue mRequestQueue;
    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(mContext.getApplicationContext());
        }
        return mRequestQueue;
    }

    public void execute(int requestMethod, String restAPI, JSONObject jsonData, final Response.Listener<JSONObject> onExecuteResponse, final CustomResponse.ErrorListener executeErrorListener) {
        String requestURL = RestAPI.BASE_URL + restAPI;
        Log.d("SGGlassDebug", "RequestURL: " + requestMethod + " | " + requestURL);
        Log.d("SGGlassDebug", "RequestData: " + jsonData);
        JsonObjectRequest request = new JsonObjectRequest(requestMethod, requestURL, jsonData, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("SGGlassDebug", "Response: " + response);
                try {
                    // Example: {"success":false,"error":{"heading":"Login","error":"Bad
                    // password"}} reaches the error listener as ("Login", "Bad password"). A
                    // missing key throws JSONException, and so does anything thrown inside
                    // onExecuteResponse, since that call runs inside this try; both end up as the
                    // generic server error.
                    boolean success = response.getBoolean("success");
                    if (success) {
                        onExecuteResponse.onResponse(response);
                    } else {
                        JSONObject errorObj = response.getJSONObject("error");
                        String title = errorObj.getString("heading");
                        String message = errorObj.getString("error");
                        executeErrorListener.onErrorResponse(title, message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    executeErrorListener.onErrorResponse("Error", "Server error. Please try again");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("SGGlassDebug", "Error: " + error);
                if(error != null) {
                    String title = "Error";
                    String message = CoreUtils.sharedInstace(mContext).parseVolleyError(error);
                    executeErrorListener.onErrorResponse(title, message);
                } else {
                    executeErrorListener.onErrorResponse("Error", "Server error. Please try again");
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                Log.d("SGGlassDebug", "RequestHeaders: " + headers);
                return headers;
            }
        };

        // A 10 s timeout and one retry with backoff multiplier 1.0, so there are at most two
        // attempts before the error listener runs.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
        getRequestQueue().add(request);
    }

    // API configuration
    public static class RestAPI {
        /**
         * execute appends the restAPI argument directly to this value with no separator, so an
         * endpoint needs its own leading slash, e.g. "/items".
         */
        private static String BASE_URL = "http://api.example.com";
    }

    public static class CustomResponse {
        public interface ErrorListener {
            void onErrorResponse(String title, String message);
        }
    }
}
