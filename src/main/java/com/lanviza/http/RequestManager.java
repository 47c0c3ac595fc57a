package com.lanviza.http;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

public class RequestManager {
	/**
	 * One builder serves every call. url, method, params and callback are set anew each time,
	 * while timeout and headers carry over.
	 */
	private final AsyncHttpRequest.Builder builder = new AsyncHttpRequest.Builder();
	private ThreadPoolExecutor executor;
	private final Map attachedRequests;

	public RequestManager() {
		// Unbounded pool: each submitted request gets an idle or new thread.
		this.executor = (ThreadPoolExecutor) Executors.newCachedThreadPool();
		// Keyed weakly by Context, so entries vanish once the Context is collected.
		this.attachedRequests = new WeakHashMap();
	}

	public void setTimeout(int value) {
		builder.timeout(value);
	}

	public void get(String url, RequestParams requestParams, ResponseHandler handler) {
		AsyncHttpRequest request = builder
				.url(url)
				.acceptGzip()
				.method(HttpRequest.HttpMethod.GET)
				.params(requestParams)
				.callback(handler)
				.build();
		// No Context here, so this request is not recorded in attachedRequests.
		execute(null, request);
	}

	public void post(String url, RequestParams requestParams, ResponseHandler handler) {
		AsyncHttpRequest request = builder
				.url(url)
				.acceptGzip()
				.method(HttpRequest.HttpMethod.POST)
				.params(requestParams)
				.callback(handler)
				.build();
		execute(null, request);
	}

	public void postFile(Context context, String url, byte[] data, String mimeType, ResponseHandler handler) {
		AsyncHttpRequest request = builder
				.url(url)
				.acceptGzip()
				.method(HttpRequest.HttpMethod.POST)
				.params(null)
				.body(mimeType, data)
				.callback(handler)
				.build();
		execute(context, request);
	}

	public void execute(Context context, AsyncHttpRequest request) {
		Future future = executor.submit(request);
		List requests;
		if (context != null) {
			requests = (List) attachedRequests.get(context);
			if (requests == null) {
				requests = new LinkedList();
				attachedRequests.put(context, requests);
			}
			// Held weakly so the list does not keep finished futures alive.
			requests.add(new WeakReference(future));
		}
	}

}
