package com.lanviza.http;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Base callback; subclasses override onStart, onFinish, onSuccess and onFailure.
 */
public class ResponseHandler {
	protected static final int MSG_SUCCESS = 0;
	protected static final int MSG_FAILURE = 1;
	protected static final int MSG_START = 2;
	protected static final int MSG_FINISH = 3;
	private Handler handler;

	public ResponseHandler() {
		// Bound to the constructing thread's Looper when it has one, so callbacks run on that
		// thread, for example the main thread.
		if (Looper.myLooper() != null) {
			handler = new Handler(Looper.myLooper()) {
				@Override
				public void handleMessage(Message message) {
					ResponseHandler.this.dispatchMessage(message);
				}
			};
		}
	}

	public void onStart() {
	}

	public void onFinish() {
	}

	public void onSuccess(String content) {
	}

	public void onFailure(Throwable error, String content) {
	}

	protected void sendSuccess(String data) {
		postMessage(obtainMessage(MSG_SUCCESS, data));
	}

	protected void sendFailure(Throwable error, String data) {
		postMessage(obtainMessage(MSG_FAILURE, new Object[]{error, data}));
	}

	protected void sendFailureData(Throwable error, byte[] bytes) {
		postMessage(obtainMessage(MSG_FAILURE, new Object[]{error, bytes}));
	}

	protected void sendStart() {
		postMessage(obtainMessage(MSG_START, null));
	}

	protected void sendFinish() {
		postMessage(obtainMessage(MSG_FINISH, null));
	}

	protected void dispatchSuccess(String content) {
		onSuccess(content);
	}

	protected void dispatchFailure(Throwable error, String data) {
		onFailure(error, data);
	}

	protected void dispatchMessage(Message msg) {
		// Unknown codes are ignored.
		switch (msg.what) {
			case MSG_SUCCESS:
				dispatchSuccess((String) msg.obj);
				break;
			case MSG_FAILURE:
				// obj is the {error, data} pair packed by sendFailure.
				Object[] failure = (Object[]) msg.obj;
				dispatchFailure((Throwable) failure[0], (String) failure[1]);
				break;
			case MSG_START:
				onStart();
				break;
			case MSG_FINISH:
				onFinish();
				break;
		}
	}

	protected void postMessage(Message msg) {
		if (handler != null) {
			handler.sendMessage(msg);
		} else {
			// Without a Looper, callbacks run synchronously on the sending thread, which is the
			// request's pool thread.
			dispatchMessage(msg);
		}
	}

	protected Message obtainMessage(int responseMessage, Object response) {
		Message msg;
		if (handler != null) {
			// Takes a pooled Message already targeted at this handler.
			msg = handler.obtainMessage(responseMessage, response);
		} else {
			msg = new Message();
			msg.what = responseMessage;
			msg.obj = response;
		}
		return msg;
	}
}
