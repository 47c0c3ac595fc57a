/*
 * Periodically captures the app's screen, compresses it to a JPEG and uploads it with session
 * metadata, keeping at most one frame in flight. A timer calls run, which checks the pause,
 * network, blocking and in-flight state, then either resends a failed frame or has the
 * CaptureEngine capture the visible root views on the main thread, or a Unity view. The engine
 * callback stores the bitmap or raw frame in shared fields and posts processRunnable to a
 * dedicated handler thread. That runnable skips unchanged or blank frames, then compresses,
 * optionally encrypts and sends the frame. FrameSender's result then calls reset or markFailed,
 * which clears the sending flag so a later tick can proceed.
 */
package com.lanviza.modules.capture;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.webkit.WebView;

import com.lanviza.Constants;
import com.lanviza.config.SessionConfig;
import com.lanviza.control.CaptureBlocker;
import com.lanviza.lifecycle.ActivityLifecycleTracker;
import com.lanviza.lifecycle.SessionContext;
import com.lanviza.event.Event;
import com.lanviza.network.http.HttpClient;
import com.lanviza.network.http.NetworkState;
import com.lanviza.http.ResponseHandler;
import com.lanviza.queue.EventQueue;
import com.lanviza.util.BitmapSignature;
import com.lanviza.util.BitmapUtils;
import com.lanviza.util.Encryptor;
import com.lanviza.util.Keys;
import com.lanviza.util.ViewFinder;
import com.lanviza.util.ViewNode;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScreenshotTask extends TimerTask {

	public static final int TYPE_SCREENSHOT = 0;

	private final long throttleMs = 150L;
    private final HandlerThread handlerThread;
    private final Handler handler;
    /**
     * When true, run returns at once on every tick.
     */
    private volatile boolean stopped = false;
	private boolean paused = false;
	/**
	 * Set by run when a capture or resend starts, and cleared when the frame is skipped, sent or
	 * failed; while it is set, run does nothing, so uploads never overlap.
	 */
	private boolean sending = false;

    /**
     * Time the last attempt finished, whether skipped, sent or failed; run waits a full timer
     * interval after it before starting again.
     */
    private long lastCaptureTime = 0;
    /**
     * Written either by the engine's frame callback or by the main-thread timing in
     * captureOnMainThread, and sent with the next upload as lastScreenshotTime.
     */
    private long lastCaptureDuration; // in Milliseconds

    /**
     * Records whether the last upload failed and which send method it used, so resendPending
     * retries on the same path.
     */
    private enum SendState {
        SENT,
        FAILED_ENCRYPTED,
        FAILED_UNENCRYPTED
    }

    private SendState sendState = SendState.SENT;

	private HttpClient restClient;

	private int sequence = 0;
	private final EventQueue eventSink;
	private Bitmap bitmap = null;
    /**
     * Raw frame from onFrameCaptured; processRunnable turns it into a bitmap on the handler
     * thread, then clears it.
     */
    private RawFrame pendingBitmapFrame = null;
	/**
	 * Params, payload and handler of the most recently built upload, kept so that a failed frame
	 * can be resent unchanged.
	 */
	private PendingFrame pendingFrame;
	private ViewNode viewNode = null;
	private Set textOnScreen = null;
	private List adFrames = null;
	/**
	 * Signature of the last frame that passed the duplicate check; an identical next frame is
	 * dropped without uploading.
	 */
	private BitmapSignature lastHash = null;
	private final ViewHider viewHider;
	private final ActivityLifecycleTracker activityProvider;
    private CaptureTimer intervalTimer;
    private final SessionContext session;
	private final SessionConfig settings;
	private final ScreenshotListener listener;
	/**
	 * Resolved once in the constructor; null disables the Unity capture path.
	 */
	private Class unityPlayerClass = null;
    private Encryptor encryptor = null;

	public void setRestClient(HttpClient restClient) {
		this.restClient = restClient;
	}
    /**
     * The two callbacks feed the same pipeline: one delivers a finished bitmap plus view tree,
     * text and ad data, the other a raw frame that processRunnable must convert first.
     */
    private final CaptureEngine captureEngine = new CaptureEngine(new CaptureCallback() {
        @Override
        public void onBitmapCaptured(Bitmap bitmap, ViewNode viewNode, Set textOnScreen, List adFrames) {
            ScreenshotTask.this.bitmap = bitmap;
            ScreenshotTask.this.adFrames = adFrames;

            ScreenshotTask.this.viewNode = viewNode;
            ScreenshotTask.this.textOnScreen = textOnScreen;

            // Processing happens on the handler thread, not on the thread that delivered the
            // capture.
            handler.post(processRunnable);

            session.getSessionState().onScreenshot(bitmap);
        }

        @Override
        public SurfaceHolder getSurfaceHolder(SurfaceHolder holder) {
            return null;
        }

        @Override
        public void onFrameCaptured(RawFrame frame, long duration) {
            lastCaptureDuration = duration;
            intervalTimer.recordCaptureTime(lastCaptureDuration);

            session.getSessionState().onFrame(frame);
            // Clearing the bitmap and view data makes processRunnable build its bitmap from this
            // frame alone, instead of pairing it with a previous bitmap or view tree.
            ScreenshotTask.this.bitmap = null;
            ScreenshotTask.this.pendingBitmapFrame = frame;
            ScreenshotTask.this.adFrames = null;

            ScreenshotTask.this.viewNode = null;
            ScreenshotTask.this.textOnScreen = null;

            handler.post(processRunnable);
        }
    });

	public ScreenshotTask(EventQueue eventSink, SessionConfig options, SessionContext session, ActivityLifecycleTracker activityProvider, ScreenshotListener listener) {
		try {
			// If the Unity player class is present, run captures the Unity view directly instead
			// of compositing root views.
			unityPlayerClass = Class.forName(Keys.UNITY_PLAYER_CLASS);
			Log.d(Constants.TAG, "unityPlayerClass found was found.");
		} catch (ClassNotFoundException e) {
			unityPlayerClass = null;
		}

		this.eventSink = eventSink;
		this.settings = options;
		this.session = session;
		this.activityProvider = activityProvider;
		this.listener = listener;
		this.viewHider = session.getViewHider();
        this.intervalTimer = new CaptureTimer(options.getScreenshotInterval());

        setRestClient(session.getSessionState().getEndpointClient());
		captureEngine.setSurfaceCapture(options.isSurfaceCaptureEnabled());
        captureEngine.setViewHierarchyCapture(options.isViewHierarchyEnabled());
        captureEngine.setAdDetection(options.isAdDetectionEnabled());
        captureEngine.setTextCapture(options.isTextCaptureEnabled());
        captureEngine.setWebViewCapture(options.isWebViewCaptureEnabled());

		// All frame processing runs on this thread, away from the main thread.
		this.handlerThread = new HandlerThread("lanviza-screenshot-handler", 1);
		this.handlerThread.start();
		this.handler = new Handler(handlerThread.getLooper());
	}

    /**
     * Quits the processing looper; runnables posted afterwards are not delivered.
     */
    public void stop() {
        this.handlerThread.quit();
    }

	@Override
	public void run() {
		if (stopped) {
			return;
		}

		// The checks run in priority order; only the network branch reports a failure, and it does
		// so on every tick while offline.
		if (restClient == null) {
			Log.d(Constants.TAG, "restClient is not set!!");

		} else if (paused) {
			// should not capture screenshots while session is paused

		} else if (settings.isNetworkRestricted() && !NetworkState.isConnected()) {
			// network is not available and we prefer not to waste user's network bandwidth on screenshots
			listener.onFailed();

		} else if (CaptureBlocker.isBlocking() || !session.isSessionActive()) {
			// Either capture is blocked or session is no longer in progress.
			return;

		} else if (sending) {
			// there's an outstanding screenshot, let's wait for it to finish
			return;

		} else if ((System.currentTimeMillis() - lastCaptureTime) >= intervalTimer.getInterval()) {
			// A failed upload is retried before any new screen is captured.
			if (sendState != SendState.SENT && pendingFrame != null) {
				// there's a failed screenshot pending

				sending = true;
				resendPending(pendingFrame);

			} else {
				// capture the screen in the main thread

				final View[] views = ViewFinder.getRootViews();
				// With no windows, sending stays false, so the next tick tries again.
				if (views == null || views.length == 0) {
					return;
				}

				final List visibleViews = visibleViews(views);

				// Set before the capture is posted, so a tick arriving before the capture finishes
				// returns early.
				sending = true;

		    	// check if we're using Unity
		    	if (!captureUnityView(rootView(views))) {
		    		// Only reached when no Unity view was found and handed to the engine.
		    		captureOnMainThread(visibleViews, viewHider);
		    	}
			}
		}
	}

	/**
	 * Does a one-off capture with its own engine and returns the resulting bitmap and view tree;
	 * the result is null if there are no root views, or if the engine has not delivered a bitmap
	 * by the time capture returns.
	 */
	public static FrameData captureScreenshot(SessionContext session) {
		final View[] views = ViewFinder.getRootViews();
		if (views == null || views.length == 0) {
			return null;
		}

		final List visibleViews = visibleViews(views);
		// The capture canvas covers the largest width and height among visible views; for example,
		// views of 1080x1920 and 1080x600 give 1080x1920.
		int maxHeight = maxViewHeight(visibleViews);
		int maxWidth = maxViewWidth(visibleViews);

		final FrameData[] frameData = new FrameData[1];

		CaptureEngine engine = new CaptureEngine(new CaptureCallback() {
			@Override
			public void onBitmapCaptured(Bitmap bitmap, ViewNode viewNode, Set textOnScreen, List adFrames) {
				if (bitmap != null) {
					frameData[0] = new FrameData(Bitmap.createBitmap(bitmap), viewNode);
				}
			}

			@Override
			public SurfaceHolder getSurfaceHolder(SurfaceHolder holder) {
				return null;
			}

			@Override
			public void onFrameCaptured(RawFrame frame, long duration) {

			}
		});

		engine.setViewHierarchyCapture(session.getSessionConfig().isViewHierarchyEnabled());
		engine.setWebViewCapture(session.getSessionConfig().isWebViewCaptureEnabled());
		engine.setTextCapture(session.getSessionConfig().isTextCaptureEnabled());
		engine.capture(maxWidth, maxHeight, session.getViewHider(), visibleViews);

		return frameData[0];
	}

    /**
     * Returns 0 for an empty list.
     */
    private static int maxViewHeight(List views) {
        int maxHeight = 0;
        for (View v : (List<View>) views) {
            maxHeight = maxHeight < v.getHeight() ? v.getHeight() : maxHeight;
        }
        return maxHeight;
    }

    private static int maxViewWidth(List views) {
        int maxWidth = 0;
        for (View v : (List<View>) views) {
            maxWidth = maxWidth < v.getWidth() ? v.getWidth() : maxWidth;
        }
        return maxWidth;
    }

	/**
	 * Returns the shown views, ordered by z-order on API 21 and above.
	 */
	private static List visibleViews(View[] views) {
		// The copy keeps the caller's array in its original order, which rootView relies on when
		// it falls back to the first root view.
		View[] orderedViews = Arrays.copyOf(views, views.length);
		List orderedVisibleViews = new ArrayList();

		// order the view by z-order
		if (Build.VERSION.SDK_INT >= 21) {
			// Sorts by ascending elevation; Arrays.sort on objects is stable, so views with equal
			// Z keep their original order.
			Arrays.sort(orderedViews, new Comparator() {
				@Override
				public int compare(Object o1, Object o2) {
					return compareViews((View) o1, (View) o2);
				}

				public int compareViews(View v1, View v2) {
					return Float.compare(v1.getZ(), v2.getZ());
				}
			});
		}

		// find all visible views
		for (View v : orderedViews) {
			// Hidden windows are dropped after sorting, so the result keeps the z-order.
			if(v.isShown()) {
				orderedVisibleViews.add(v);
			}
		}

		return orderedVisibleViews;
	}

	/**
	 * Precondition: views is not empty, which run checks before calling this.
	 */
	private View rootView(View[] views) {
		// capture the current activity's root view if it is shown
		Activity currentActivity = activityProvider.getCurrentActivity();
		if (null != currentActivity) {
			View root = currentActivity.getWindow().getDecorView();
			// A decor view that is not shown falls through to the first root view.
			if (root.isShown()) {
				return root;
			} 
		}

		// If we can't find the current activity's root view, we'll take the first one
		return views[0];
	}

    private boolean captureUnityView(View rootView) {
    	if (unityPlayerClass == null) {
    		return false;
    	}

        // Only the first Unity player view found under the root is captured.
        List unityViewList = ViewFinder.findViewsByClass(rootView, unityPlayerClass);
        if (unityViewList.isEmpty()) {
            return false;
        }

        View unityView = (View) unityViewList.get(0);

		// Unlike the composite path, this capture is not posted to the main thread.
		captureEngine.captureView(unityView);

        return true;
    }

	private void captureOnMainThread(final List visibleViews, final ViewHider viewHider) {
        // The canvas size is computed on the timer thread, before posting.
        final int maxHeight = maxViewHeight(visibleViews);
        final int maxWidth = maxViewWidth(visibleViews);
		Handler mainHandler = new Handler(Looper.getMainLooper());
		// The views are drawn on the main thread, so the capture is posted there; the timing
		// around it feeds intervalTimer and the next upload's lastScreenshotTime.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				long startTime = System.currentTimeMillis();
            	captureEngine.capture(maxWidth, maxHeight, viewHider, visibleViews);
				lastCaptureDuration = System.currentTimeMillis() - startTime;
				intervalTimer.recordCaptureTime(lastCaptureDuration);
			}
		});
	}

	/**
	 * Resends the stored params, payload and handler, so the sequence number stays the same and
	 * the same FrameSender reports the result; an exception thrown by the send call drops the
	 * pending frame.
	 */
	private void resendPending(PendingFrame pending) {
        try {
            Log.d(Constants.TAG, "Resending previous screenshot");
            switch (sendState) {
                case FAILED_ENCRYPTED:
                    restClient.sendEncryptedScreenshot(pending.params, pending.data, pending.handler);
                    break;
                case FAILED_UNENCRYPTED:
                    restClient.sendScreenshot(pending.params, pending.data, pending.handler);
                    break;
            }
        } catch (Throwable e) {
            Log.e(Constants.TAG, Keys.SCREENSHOT_ERROR, e);
            reset();
        }
    }

    /**
     * Keeps pendingFrame, so the next eligible tick resends it, and sets lastCaptureTime so that
     * the resend waits a full interval.
     */
    private void markFailed(boolean encrypted) {
        sendState = encrypted ? SendState.FAILED_ENCRYPTED : SendState.FAILED_UNENCRYPTED;
        sending = false;
        lastCaptureTime = System.currentTimeMillis();
    }

    /**
     * Drops the pending frame and bitmap; called after a success and after any error that cannot
     * be retried.
     */
    private void reset() {
        sendState = SendState.SENT;
        pendingFrame = null;
        bitmap = null;
        sending = false;
        lastCaptureTime = System.currentTimeMillis();
    }

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	/**
	 * Feeds an externally supplied bitmap through the same duplicate, blank and upload steps on
	 * the handler thread.
	 */
	public void submitBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		handler.post(processRunnable);
	}

    public void setEncryptor(Encryptor encryptor) {
        this.encryptor = encryptor;
    }

	public interface ScreenshotListener {
		public void onFailed();
        public void onSent(int jpegSize);
        public void onCaptureTime(long time);
	}

	/**
	 * Upload callback for one frame. The encrypted flag is passed to markFailed, so a failed frame
	 * is resent on the same path it first took.
	 */
	private class FrameSender extends ResponseHandler {

		private boolean encrypted = false;
		/**
		 * Handed to listener.onSent when the upload succeeds.
		 */
		private int jpegSize;

		public FrameSender(int jpegSize) {
			this.jpegSize = jpegSize;
		}

        @Override
        public void onFailure(Throwable error, String content) {
            super.onFailure(error, content);
            Log.d(Constants.TAG, "Failed to send screenshot # " + sequence + ", Message: " + error.getMessage());
            listener.onFailed();
            // Keeps the frame for a resend on the same path; the timer picks it up later.
            markFailed(encrypted);
        }

        @Override
	    public void onSuccess(String response) {
	        super.onSuccess(response);
            listener.onSent(jpegSize);
            // Clears the pending frame and lets the next tick capture a new screen.
            reset();
	    }

		public boolean isEncrypted() {
			return encrypted;
		}

		public void setEncrypted(boolean encrypted) {
			this.encrypted = encrypted;
		}
	}

    private Runnable processRunnable = new Runnable() {
        // Reused for every frame on the handler thread, so it is reset before each compression.
        private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Keyed weakly by WebView, so entries disappear once a web view is garbage collected;
        // addAds reads it to attach an ad's destination URL.
        private final WeakHashMap destinationUrls = new WeakHashMap(2);

        @Override
        public void run() {
            if (pendingBitmapFrame != null) {
                // The raw data is converted to ARGB pixels and then to a bitmap, and the frame is
                // cleared so it is converted only once.
                pendingBitmapFrame.pixels = BitmapUtils.convertPixels(pendingBitmapFrame.getData(), pendingBitmapFrame.getWidth(), pendingBitmapFrame.getHeight());
                bitmap = Bitmap.createBitmap(pendingBitmapFrame.pixels, pendingBitmapFrame.getWidth(), pendingBitmapFrame.getHeight(), Bitmap.Config.ARGB_8888);
                pendingBitmapFrame = null;
            }

            if (bitmap == null) {
                // Nothing was captured; clearing the flag lets the next tick try again.
                sending = false;
            } else if (lastHash != null && !lastHash.differsFrom(bitmap)) {
                // skip this screenshot since it is the same as the previous one
                bitmap = null;
                viewNode = null;
                textOnScreen = null;
                sending = false;
                // A skipped duplicate counts as a finished attempt, so the next capture waits a
                // full interval.
                lastCaptureTime = System.currentTimeMillis();
            } else {
                // The signature is recorded before uploading, so a later identical frame is
                // skipped even if this upload fails.
                lastHash = new BitmapSignature(bitmap);

                String screenName = session.getSessionName() != null ? session.getSessionName() : "NONE";
                sendScreenshot(screenName, bitmap, viewNode, textOnScreen);
            }
        }

        private void sendScreenshot(String screenName, Bitmap bitmap, ViewNode viewNode, Set textOnScreen) {
            if (BitmapUtils.isBlank(bitmap)) {
                Log.d(Constants.TAG, Keys.BLANK_SCREENSHOT);
                ScreenshotTask.this.bitmap = null;
                ScreenshotTask.this.viewNode = null;
                ScreenshotTask.this.textOnScreen = null;
                // A blank frame is dropped with the same state changes as a duplicate.
                sending = false;
                lastCaptureTime = System.currentTimeMillis();
            } else {
                try {
                    long timestamp = System.currentTimeMillis();

                    buffer.reset();

                    int quality = settings.getScreenshotQuality(); // percentage
                    // For example, at scale 0.5 a 1080x1920 bitmap becomes 540x960; the int cast
                    // truncates, so a width of 1081 gives 540.
                    Bitmap scaled = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * settings.getScreenshotScale()), (int) (bitmap.getHeight() * settings.getScreenshotScale()), true);
                    scaled.compress(Bitmap.CompressFormat.JPEG, quality, buffer);

                    // Incremented before the events are queued, so the view and text events and
                    // the upload share one sequence number; resends do not increment it.
                    sequence++;

                    // non image data should be sent directly to event queue and not added to buffer

                    if (ScreenshotTask.this.encryptor == null && viewNode != null) {
                        Map data = new HashMap(2);
                        data.put("seq", sequence);
                        data.put("viewNode", viewNode);
                        eventSink.addEvent(new Event(23, data));
                    }

                    if (ScreenshotTask.this.encryptor == null && textOnScreen != null && textOnScreen.size() > 0) {
                        Map textData = new HashMap(2);
                        textData.put("seq", sequence);
                        // The set is copied into a list when the event is built.
                        textData.put("textOnScreen", new ArrayList(textOnScreen));
                        eventSink.addEvent(new Event(28, textData));
                    }

                    // Every value except the session token is converted to a string, because these
                    // become request parameters.
                    Map params = new HashMap(8);
                    params.put("sessionToken", session.getSessionState().getSessionToken());
                    params.put("seq", String.valueOf(sequence));
                    params.put("timestamp", String.valueOf(timestamp));
                    params.put(Keys.SCREEN_NAME, screenName);
                    params.put("type", String.valueOf(TYPE_SCREENSHOT));
                    params.put("lastScreenshotTime", String.valueOf(lastCaptureDuration));
                    params.put("interval", String.valueOf(intervalTimer.getInterval()));

                    // Ad data is sent only when the engine reported ad frames, which only the
                    // bitmap callback supplies.
                    if (adFrames != null && adFrames.size() > 0) {
                        addAds(adFrames, params);
                    }

                    // The compressed JPEG size in bytes is what onSent receives.
                    FrameSender frameSender = new FrameSender(buffer.size());

                    byte[] jpeg = buffer.toByteArray();
                    // Stored before sending, so a failure callback already has a frame to resend.
                    pendingFrame = new PendingFrame(params, jpeg, frameSender);
                    if (ScreenshotTask.this.encryptor != null) {
                        Log.v(Constants.TAG, "Sending out encrypted screenshot of " + jpeg.length + " bytes");
                        byte[] encryptedArray = ScreenshotTask.this.encryptor.encrypt(jpeg);
                        Log.v(Constants.TAG, "Encrypted array is " + encryptedArray.length + " bytes");
                        // A retry resends what was sent: the encrypted bytes.
                        pendingFrame = new PendingFrame(params, encryptedArray, frameSender);
                        // Set before sending, so that a failure callback can pass the right path
                        // to markFailed.
                        frameSender.setEncrypted(true);
                        restClient.sendEncryptedScreenshot(params, encryptedArray, frameSender);

                    }
                    else {
                        frameSender.setEncrypted(false);
                        restClient.sendScreenshot(params, jpeg, frameSender);
                    }

                } catch (GeneralSecurityException e) {
                    // An encryption failure discards the frame without logging.
                    reset();
                } catch (Throwable e) {
                    // Any other error is logged and the state is reset, so sending is never left
                    // stuck at true.
                    Log.e(Constants.TAG, Keys.SCREENSHOT_ERROR, e);
                    reset();
                }
            }
        }

        // Builds {"ads":[{"network":…,"rect":[left,top,right,bottom],"destinationUrl":…}]} from
        // the first ad frame only; for bounds (0,100,1080,268), rect is [0,100,1080,268].
        private void addAds(List adFrames, Map params) throws JSONException {
            String destinationUrl = null;
            // A cached destination URL is looked up for the first WebView found inside the ad's
            // view.
            List webViews = ViewFinder.findViewsByClass(((AdFrame) adFrames.get(0)).getView(), WebView.class);
            if (webViews != null && webViews.size() > 0) {
                WebView webView = (WebView) webViews.get(0);
                if (this.destinationUrls.containsKey(webView)) {
                    destinationUrl = (String) this.destinationUrls.get(webView);
                }
            }

            JSONObject adData = new JSONObject();
            JSONArray adDataList = new JSONArray();

            JSONObject adObject = new JSONObject();
            adObject.put("network", ((AdFrame) adFrames.get(0)).getNetwork());

            JSONArray rect = new JSONArray();
            rect.put(((AdFrame) adFrames.get(0)).getBounds().left);
            rect.put(((AdFrame) adFrames.get(0)).getBounds().top);
            rect.put(((AdFrame) adFrames.get(0)).getBounds().right);
            rect.put(((AdFrame) adFrames.get(0)).getBounds().bottom);
            adObject.put("rect", rect);

            if (destinationUrl != null) {
                adObject.put("destinationUrl", destinationUrl);
            }

            adDataList.put(adObject);

            adData.put("ads", adDataList);
            // The JSON is percent-encoded so it can travel as a single request parameter.
            params.put("extra", Uri.encode(adData.toString()));
        }
    };
}
