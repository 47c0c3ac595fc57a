package com.lanviza.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpResponse {
	private static final int BUFFER_SIZE = 4096;
	private static final String ENCODING_GZIP = "gzip";
	private final int statusCode;
	private final byte[] body;
	private final IOException error;

	/**
	 * I/O failures become an error response whose getters rethrow the stored exception.
	 */
	public static HttpResponse fromConnection(HttpURLConnection connection) {
		try {
			// Sends the request and waits for headers. For 4xx and 5xx this throws, which lands in
			// the final catch.
			InputStream response = connection.getInputStream();
			if (response == null) {
				connection.disconnect();
				return new HttpResponse(new IOException("No input stream found"));
			} else {
				Map headers = connection.getHeaderFields();
				long length = getContentLength(headers);
				// Above Integer.MAX_VALUE the body cannot fit a byte array. This exception is not
				// an IOException, so it escapes to the caller.
				if (length > Integer.MAX_VALUE) {
					response.close();
					connection.disconnect();
					throw new IllegalArgumentException("HTTP entity too large to be buffered in memory");
				} else {
					InputStream stream;
					// Accept-Encoding is set explicitly by the caller, so HttpURLConnection leaves
					// decompression to this code.
					if (isGzipEncoded(headers)) {
						stream = new GZIPInputStream(response);
					} else {
						stream = response;
					}
					try {
						// Content-Length, when known, only presizes the buffer. For gzip it is the
						// compressed size and the buffer grows as needed; without it the start is
						// 4096 bytes.
						int size = length >= 0L ? (int) length : BUFFER_SIZE;
						ByteArrayOutputStream ostream = new ByteArrayOutputStream(size);
						byte[] buf = new byte[BUFFER_SIZE];

						int readCount;
						// An interrupt stops reading and returns a partial body, which
						// performRequest then drops.
						while ((readCount = stream.read(buf)) != -1
								&& !Thread.currentThread().isInterrupted()) {
							ostream.write(buf, 0, readCount);
						}

						stream.close();
						byte[] bodyData = ostream.toByteArray();
						int statusCode = connection.getResponseCode();
						return new HttpResponse(statusCode, bodyData);
					} catch (OutOfMemoryError error) {
						// The partial buffer is out of scope here, so a collection can reclaim it
						// before the failure is reported.
						System.gc();
						stream.close();
						return new HttpResponse(new IOException("File too large to fit into available memory"));
					} finally {
						connection.disconnect();
					}
				}
			}
		} catch (IOException e) {
			return new HttpResponse(e);
		}
	}

	private HttpResponse(int statusCode, byte[] data) {
		this.statusCode = statusCode;
		this.body = data;
		this.error = null;
	}

	private HttpResponse(IOException error) {
		// -1 is never returned, because getStatusCode rethrows the error first.
		this.statusCode = -1;
		this.body = null;
		this.error = error;
	}

	public String getBodyAsString() throws IOException {
		if (error != null) {
			throw error;
		} else if (body == null) {
			throw new IOException("Response body is not available");
		} else {
			return new String(this.body, "UTF-8");
		}
	}

	public int getStatusCode() throws IOException {
		if (error != null) {
			throw error;
		} else {
			return statusCode;
		}
	}

	public byte[] getBodyBytes() throws IOException {
		if (error != null) {
			throw error;
		} else {
			return body;
		}
	}

	public JSONObject getBodyAsJson() throws IOException, JSONException {
		if (error != null) {
			throw error;
		} else if (body == null) {
			throw new IOException("Response body is not available");
		} else {
			return new JSONObject(new String(this.body, "UTF-8"));
		}
	}

	private static long getContentLength(Map headers) {

		for (Object o : headers.entrySet()) {
			Map.Entry h = (Map.Entry) o;
			// Matched case-insensitively. The status line sits under a null key, which
			// equalsIgnoreCase treats as no match.
			if ("Content-Length".equalsIgnoreCase((String) h.getKey())) {
				for (Object o1 : ((List) h.getValue())) {
					String str = (String) o1;
					try {
						// The first parsable value wins; unparsable ones are skipped, and absence
						// gives -1.
						return Long.parseLong(str);
					} catch (Exception ignored) {
					}
				}
			}
		}

		return -1L;
	}

	private static boolean isGzipEncoded(Map headers) {

		for (Object o : headers.entrySet()) {
			Map.Entry h = (Map.Entry) o;
			if ("Content-Encoding".equalsIgnoreCase((String) h.getKey())) {
				for (Object o1 : ((List) h.getValue())) {
					String str = (String) o1;
					if (ENCODING_GZIP.equalsIgnoreCase(str)) {
						return true;
					}
				}
			}
		}

		return false;
	}
}
