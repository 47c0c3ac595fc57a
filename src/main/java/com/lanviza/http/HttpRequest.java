package com.lanviza.http;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

@SuppressWarnings("WeakerAccess")
public class HttpRequest {
	private HttpURLConnection connection;
	private URL url;
	private OutputStream outputStream;

	public HttpRequest(String urlString) throws MalformedURLException, IOException {
		this(new URL(urlString));
	}

	public HttpRequest(URL url) throws IOException {
		this.url = url;
		// openConnection does not connect; the request goes out when a stream is first taken.
		this.connection = (HttpURLConnection) this.url.openConnection();
	}


	private void setMethod(HttpMethod type) throws IOException {

		connection.setDoInput(true);
		// Must come before getOutputStream below, which connects and fixes the method.
		connection.setRequestMethod(type.name());

		try {
			if (connection instanceof HttpsURLConnection) {
				((HttpsURLConnection) connection).setSSLSocketFactory(new TlsSocketFactory());
			} else {
				Log.w("HttpRequest", "Using the unsecure http");
			}
		} catch (NoSuchAlgorithmException | KeyManagementException e) {
			if (connection instanceof HttpsURLConnection) {
				Log.e("HttpRequest", "Using the default SSL Factory", e);
				((HttpsURLConnection) connection).setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
			}
		}

		if (type == HttpMethod.POST || type == HttpMethod.PUT) {
			connection.setDoOutput(true);
			// Connects now; headers, timeouts and the method cannot change after this point.
			outputStream = connection.getOutputStream();
		}

	}

	public HttpRequest get() throws IOException {
		setMethod(HttpMethod.GET);
		return this;
	}

	public HttpRequest method(HttpMethod type) throws IOException {
		setMethod(type);
		return this;
	}

	public HttpRequest addHeaders(String... headers) {
		for (String s : headers) {
			// Expects "Name:Value". Text after a second colon is dropped, spaces are kept, and an
			// entry with no colon throws ArrayIndexOutOfBoundsException.
			String[] keyValuePair = s.split("[:]");
			connection.setRequestProperty(keyValuePair[0], keyValuePair[1]);
		}

		return this;
	}

	public HttpRequest addHeaderMap(Map headers) {
		// Keys and values must be Strings, otherwise a ClassCastException is thrown.
		for (Object o : headers.entrySet()) {
			connection.setRequestProperty(
					(String) ((Map.Entry) o).getKey(),
					(String) ((Map.Entry) o).getValue());
		}

		return this;
	}

	public HttpRequest userAgent(String userAgent) {
		connection.setRequestProperty("User-Agent", userAgent);
		return this;
	}

	public HttpRequest timeout(int timeout) {
		// The same milliseconds apply to connect and read; zero means no timeout.
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);
		return this;
	}

	public HttpRequest writeBody(String body) throws IOException {
		BufferedWriter bodyOut = new BufferedWriter(new OutputStreamWriter(this.outputStream, "UTF-8"));
		bodyOut.write(body);
		// Closes the stream, so a request takes only one body write.
		bodyOut.close();
		return this;
	}

	public HttpRequest writeForm(HashMap params) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (Object o : params.entrySet()) {
			Map.Entry param = (Map.Entry) o;
			// Keys and values go out as given, so callers must URL-encode them first.
			sb.append((sb.length() > 0 ? "&" : "") + param.getKey() + "=" + param.getValue());
		}
		return writeBody(sb.toString());
	}

	public HttpRequest writeBytes(byte[] data) throws IOException {
		// A null body is skipped. A non-null one needs POST or PUT, since outputStream is set only
		// there.
		if (data != null) {
			outputStream.write(data);
		}

		return this;
	}

	public HttpResponse receive() {
		return HttpResponse.fromConnection(connection);
	}

	public enum HttpMethod {
		POST, PUT, DELETE, GET;

		public static HttpMethod parse(String value) {
			// Needs the exact, case-sensitive constant name; anything else throws
			// IllegalArgumentException.
			return Enum.valueOf(HttpMethod.class, value);
		}

		public static HttpMethod[] all() {
			return values().clone();
		}
	}
}
