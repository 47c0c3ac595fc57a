package com.lanviza.modules.logs;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

/**
 * Reads the kernel log device of older devices directly. Each read returns one entry: a header
 * (payload length, header size, pid, tid, seconds, nanoseconds) and the payload (priority byte,
 * tag, NUL, message, NUL).
 */
public class LogFileReader extends LogReader {

    private static final String DEVICE = "/dev/log/main";
    private static final String LEVELS = "??VDIWEF";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public LogFileReader(LogListener listener) {
        super(listener);
    }

    @Override
    protected void read() throws IOException {
        FileInputStream in = new FileInputStream(DEVICE);
        try {
            byte[] entry = new byte[5 * 1024 + 100];
            int n;
            while (running && (n = in.read(entry)) > 0) {
                if (!paused) {
                    parseEntry(entry, n);
                }
            }
        } finally {
            in.close();
        }
    }

    private void parseEntry(byte[] entry, int length) {
        ByteBuffer header = ByteBuffer.wrap(entry).order(ByteOrder.LITTLE_ENDIAN);
        // v1 entries have no header size (0 there) and a 20-byte header
        int headerSize = header.getShort(2) == 0 ? 20 : header.getShort(2);
        long timestamp = header.getInt(12) * 1000L + header.getInt(16) / 1000000;
        int priority = entry[headerSize];
        int tagEnd = headerSize + 1;
        while (tagEnd < length && entry[tagEnd] != 0) {
            tagEnd++;
        }
        int messageEnd = tagEnd + 1;
        while (messageEnd < length && entry[messageEnd] != 0) {
            messageEnd++;
        }
        if (priority >= 2 && priority < LEVELS.length() && messageEnd <= length) {
            String tag = new String(entry, headerSize + 1, tagEnd - headerSize - 1, UTF8);
            String message = new String(entry, tagEnd + 1, messageEnd - tagEnd - 1, UTF8);
            listener.onLog(timestamp, String.valueOf(LEVELS.charAt(priority)), tag, message);
        }
    }
}
