package com.lanviza.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Text and file parameters are kept apart; any file parameter switches the encoding to multipart.
 */
public class RequestParams {
    /**
     * put and putStream skip nulls, which this map would reject with NullPointerException.
     */
    private final ConcurrentHashMap stringParams = new ConcurrentHashMap();
    private final ConcurrentHashMap fileParams = new ConcurrentHashMap();

    public RequestParams() {
    }

    /**
     * Values must be Strings, else ClassCastException; entries with a null key or value are
     * skipped.
     */
    public RequestParams(Map source) {
        Iterator iterator = source.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            put(
                    (String) entry.getKey(),
                    (String) entry.getValue()
            );
        }

    }

    public void put(String key, String value) {
        if (key != null && value != null) {
            stringParams.put(key, value);
        }

    }

    public void putFile(String key, File file) throws FileNotFoundException {
        // Opens the file now, so a missing file fails here, not at send time.
        putStream(key, new FileInputStream(file), file.getName());
    }

    public void putStream(String key, InputStream stream) {
        putStream(key, stream, null);
    }

    public void putStream(String key, InputStream stream, String name) {
        putStream(key, stream, name, null);
    }

    public void putStream(String key, InputStream stream, String name, String contentType) {
        if (key != null && stream != null) {
            fileParams.put(key, new FileParam(stream, name, contentType));
        }

    }

    /**
     * A key may be present in both maps; this clears both.
     */
    public void remove(String key) {
        stringParams.remove(key);
        fileParams.remove(key);
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();

        Iterator iterator;
        Map.Entry entry;
        // Debug form: values are not encoded, files show as "key=FILE", and order is unspecified.
        // {a: "1"} plus file f gives "a=1&f=FILE".
        for (iterator = stringParams.entrySet().iterator(); iterator.hasNext(); result.append((String) entry.getKey())
                .append("=")
                .append((String) entry.getValue())) {
            entry = (Map.Entry) iterator.next();
            if (result.length() > 0) {
                result.append("&");
            }
        }

        for (iterator = fileParams.entrySet().iterator(); iterator.hasNext(); result.append((String) entry.getKey())
                .append("=")
                .append("FILE")) {
            entry = (Map.Entry) iterator.next();
            if (result.length() > 0) {
                result.append("&");
            }
        }

        return result.toString();
    }

    public Map getStringParams() {
        // Live map, not a copy, so changes show up in later builds.
        return stringParams;
    }

    public Map getFileParams() {
        return fileParams;
    }

    static class FileParam {
        public InputStream stream;
        public String fileName;
        public String contentType;

        public FileParam(InputStream stream, String name, String contentType) {
            this.stream = stream;
            fileName = name;
            this.contentType = contentType;
        }

        public String getFileName() {
            // Used as the multipart filename when none was given.
            return fileName != null ? fileName : "nofilename";
        }
    }
}
