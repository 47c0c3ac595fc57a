package com.lanviza.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes a multipart/form-data body with the given boundary. The closing boundary follows the
 * part marked last, or is added by {@link #build()}.
 */
public class MultipartBuilder {

    private static final String CRLF = "\r\n";

    private final String boundary;
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    private boolean closed;

    public MultipartBuilder(String boundary) {
        this.boundary = boundary;
    }

    public void addStringPart(String name, String value) {
        write("--" + boundary + CRLF
                + "Content-Disposition: form-data; name=\"" + name + "\"" + CRLF
                + "Content-Type: text/plain; charset=UTF-8" + CRLF + CRLF
                + value + CRLF);
    }

    public void addFilePart(String name, String fileName, InputStream stream, boolean last) throws IOException {
        addFilePart(name, fileName, stream, "application/octet-stream", last);
    }

    /**
     * Copies the stream into the body and closes it.
     */
    public void addFilePart(String name, String fileName, InputStream stream, String contentType, boolean last)
            throws IOException {
        write("--" + boundary + CRLF
                + "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"" + CRLF
                + "Content-Type: " + contentType + CRLF
                + "Content-Transfer-Encoding: binary" + CRLF + CRLF);
        byte[] buffer = new byte[8192];
        try {
            for (int n; (n = stream.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
        } finally {
            stream.close();
        }
        write(CRLF);
        if (last) {
            close();
        }
    }

    public byte[] build() throws IOException {
        close();
        return body.toByteArray();
    }

    private void close() {
        if (!closed) {
            write("--" + boundary + "--" + CRLF);
            closed = true;
        }
    }

    private void write(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        body.write(bytes, 0, bytes.length);
    }
}
