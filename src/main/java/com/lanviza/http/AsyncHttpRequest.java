package com.lanviza.http;

import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.lanviza.Constants;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

/**
 * Runs one HTTP call on a pool thread and reports start, outcome and finish through the optional
 * callback.
 */
public class AsyncHttpRequest implements Runnable {
	private static final String ENCODING = "UTF-8";
	private static final String PARAM_SEPARATOR = "&";
	private static final String KEY_VALUE_SEPARATOR = "=";
	private final String url;
	private final HttpRequest.HttpMethod method;
	private final Map headers;
	private final byte[] body;
	private final int timeout;
	private final ResponseHandler callback;
	private int retryCount;

	public AsyncHttpRequest(String url, HttpRequest.HttpMethod method,
							Map headers, byte[] body, int timeout, ResponseHandler callback) {
		this.url = url;
		this.method = method;
		// A copy of the Builder's header map.
		this.headers = headers;
		this.body = body;
		this.timeout = timeout;
		this.callback = callback;
	}

	@Override
	public void run() {

		try {

			// Pool threads are reused, and a second prepare on the same thread throws; that case
			// is only logged.
			Looper.prepare();

		} catch (RuntimeException e) {
			Log.w(Constants.TAG, "Looper error in AsyncHttpRequest", e);
		}

		try {

			if (callback != null) {
				callback.sendStart();
			}

			// Unknown-host failures are reported inside and return normally, so finish follows
			// failure. Other failures throw and reach the catch below.
			executeWithRetry();

			if (callback != null) {
				callback.sendFinish();
			}
		} catch (IOException e) {
			if (callback != null) {
				// On this path finish is posted before failure.
				callback.sendFinish();
				callback.sendFailure(e, null);
			}
		}

	}

	private void executeWithRetry() throws ConnectException {

		IOException cause = null;
		boolean retry = true;
		RetryHandler retryHandler = new RetryHandler();
		while (retry) {
			try {
				performRequest();
				return;
			} catch (UnknownHostException e) {
				if (callback != null) {
					callback.sendFailure(e, "can't resolve host");
				}
				return;
			} catch (Throwable e) {
				// Every Throwable, Errors included, becomes an IOException carrying only the
				// message.
				cause = new IOException("Exception in URL Connection: " + e.getMessage());
				// retryCount counts failed attempts on this instance and is passed as the
				// execution count.
				retry = retryHandler.shouldRetry(cause, ++retryCount);
			}
		}

		ConnectException connectException = new ConnectException();
		connectException.initCause(cause);
		throw connectException;
	}

	private void performRequest() throws IOException {
		// An interrupted thread, such as one whose Future was cancelled, makes no connection and
		// posts no outcome.
		if (!Thread.currentThread().isInterrupted()) {

			HttpRequest connection = createConnection();
			HttpResponse response = connection.receive();

			// Checked again because receive can block; an interrupt in between drops the response
			// unreported.
			if (!Thread.currentThread().isInterrupted()) {
				handleResponse(response);
			}
		}
	}

	private HttpRequest createConnection() throws IOException {
		String userAgent = "SampleApp-Agent-20190408-f555ebc";

		HttpRequest connection = new HttpRequest(url);
		// Headers, user agent and timeout must be set before method(). For POST and PUT that call
		// opens the output stream and connects, and request properties can no longer be set after
		// that.
		connection.userAgent(userAgent);
		connection.timeout(this.timeout);

		connection.addHeaderMap(this.headers);
		connection.method(this.method);

		if (HttpRequest.HttpMethod.POST == this.method
				|| HttpRequest.HttpMethod.PUT == this.method) {
			// The output stream exists only for POST and PUT, so only those carry a body.
			connection.writeBytes(this.body);
		}

		return connection;
	}

	private void handleResponse(HttpResponse response) {
		if (callback != null) {
			try {
				// Read first so an error stored in the response surfaces as the IOException below.
				String body = response.getBodyAsString();
				// 4xx and 5xx do not get here: getInputStream throws for them, and the response
				// holds that error instead.
				if (response.getStatusCode() >= 300) {
					String message = "Received response code " + response.getStatusCode();
					callback.sendFailure(new Exception(message), message);
				} else {
					callback.sendSuccess(body);
				}
			} catch (IOException e) {
				callback.sendFailure(e, "Failed to parse response");
			}
		}
	}

	public static class Builder {
		private static final String MULTIPART_BOUNDARY = "EZg2YAjpj1YPo2yp";
		private String url;
		private final HashMap headers = new HashMap();
		private HttpRequest.HttpMethod method = HttpRequest.HttpMethod.GET;
		private RequestParams params;
		/**
		 * Milliseconds, applied to both connect and read timeouts.
		 */
		private int timeout = 10000;
		private byte[] body;
		private ResponseHandler callback;
		private String contentType = null;

		public AsyncHttpRequest build() {
			byte[] paramData = body;
			StringBuilder urlBuilder = new StringBuilder(url);

			Map fileParams = (params == null) ? Collections
					.unmodifiableMap(Collections.emptyMap()) : params.getFileParams();
			Map stringParams = (params == null) ? Collections
					.unmodifiableMap(Collections.emptyMap()) : params.getStringParams();

			// A body set through body() keeps its own bytes and content type. Otherwise the type
			// depends on whether any file parameters exist.
			if (contentType == null) {
				if (fileParams.isEmpty()) {
					contentType = "application/x-www-form-urlencoded";
					paramData = encodeForm(stringParams);
				} else {
					contentType = "multipart/form-data; boundary=" + MULTIPART_BOUNDARY;
					try {
						paramData = encodeMultipart(fileParams, stringParams, MULTIPART_BOUNDARY);
					} catch (IOException e) {
						Log.e(Constants.TAG, "Failed to encode parameters using multipart", e);
					}
				}
			}

			headers.put("Content-Type", this.contentType);

			// GET sends parameters in the URL: url U with {a: "1 2"} becomes U + "?a=1+2". The
			// encoded body is still built, but only POST and PUT write it.
			if (method == HttpRequest.HttpMethod.GET) {
				String param = toQueryString(stringParams, ENCODING);
				if (!(TextUtils.isEmpty(param))) {
					urlBuilder.append("?").append(param);
				}
			}

			AsyncHttpRequest request = new AsyncHttpRequest(urlBuilder.toString(),
					method, new HashMap(headers), paramData, timeout, callback);
			// body and content type belong to this request only; the builder is reused
			body = null;
			contentType = null;
			return request;
		}

		public Builder method(HttpRequest.HttpMethod method) {
			this.method = method;
			return this;
		}

		public Builder timeout(int timeout) {
			this.timeout = timeout;
			return this;
		}

		public Builder url(String url) {
			this.url = url;
			return this;
		}

		public Builder header(String key, String value) {
			headers.put(key, value);
			return this;
		}

		public Builder acceptGzip() {
			return header("Accept-Encoding", "gzip");
		}

		public Builder params(RequestParams params) {
			this.params = params;
			return this;
		}

		public Builder callback(ResponseHandler callback) {
			this.callback = callback;
			return this;
		}

		public Builder body(String mimeType, byte[] data) {
			body = data;
			contentType = mimeType;
			return this;
		}

		private static byte[] encodeMultipart(Map fileParams, Map stringParams, String boundary) throws IOException {
			MultipartBuilder multipartBuilder = new MultipartBuilder(boundary);
			// String parts are written before any file part.
			Iterator iterator = stringParams.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry entry = (Map.Entry) iterator.next();
				multipartBuilder.addStringPart((String) entry.getKey(), (String) entry.getValue());
			}

			int index = 0;
			// Index of the last entry; with three files, lastOne is true at index 2.
			int lastIndex = fileParams.entrySet().size() - 1;
			iterator = fileParams.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry entry = (Map.Entry) iterator.next();
				RequestParams.FileParam param = (RequestParams.FileParam) entry.getValue();
				if (param.stream != null) {
					boolean lastOne = index == lastIndex;
					if (param.contentType != null) {
						multipartBuilder.addFilePart((String) entry.getKey(),
								param.getFileName(), param.stream, param.contentType, lastOne);
					} else {
						multipartBuilder.addFilePart((String) entry.getKey(),
								param.getFileName(), param.stream, lastOne);
					}
				}
				// Advances for every entry, skipped or not, so lastOne follows map order.
				index++;
			}

			return multipartBuilder.build();
		}

		private static byte[] encodeForm(Map params) {
			String query = toQueryString(params, ENCODING);
			// An empty query gives null, so writeBytes sends no body. URLEncoder output is ASCII,
			// so the default charset of getBytes leaves it unchanged.
			return TextUtils.isEmpty(query) ? null : query.getBytes();
		}

		private static String toQueryString(Map params, String paramsEncoding) {
			StringBuilder encodedParams = new StringBuilder();
			Iterator iterator = params.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry entry = (Map.Entry) iterator.next();
				String encodedName = urlEncode((String) entry.getKey(), paramsEncoding);
				String value = (String) entry.getValue();
				// A null value yields "key=". Order follows the map's iteration, which for
				// RequestParams is unspecified.
				String encodedValue = (value != null) ? urlEncode(value, paramsEncoding) : "";
				if (encodedParams.length() > 0) {
					encodedParams.append(PARAM_SEPARATOR);
				}
				encodedParams.append(encodedName)
						.append(KEY_VALUE_SEPARATOR)
						.append(encodedValue);
			}
			return encodedParams.toString();
		}

		private static String urlEncode(String value, String paramsEncoding) {
			try {
				// An unknown encoding name surfaces as an unchecked IllegalArgumentException from
				// build().
				return URLEncoder.encode(value, (paramsEncoding == null) ? ENCODING : paramsEncoding);
			} catch (UnsupportedEncodingException e) {
				throw new IllegalArgumentException(e);
			}
		}
	}

	static class RetryHandler {
		private final int maxRetries;
		private RetryHandler() {
			this.maxRetries = 3;
		}

		public boolean shouldRetry(IOException exception, int executionCount) {
			// A null exception is rejected; any other is logged before the decision.
			if (exception == null) {
				throw new IllegalArgumentException("Exception parameter may not be null");
			} else {
				Log.w("retryRequest", "Exception", exception);

				if (executionCount > maxRetries) {
					return false;
				} else if (exception instanceof InterruptedIOException) {
					return false;
				} else if (exception instanceof UnknownHostException) {
					return false;
				} else if (exception instanceof SSLHandshakeException) {
					return false;
				} else if (exception instanceof ConnectException) {
					return false;
				} else {
					return false;
				}
			}
		}
	}
}
