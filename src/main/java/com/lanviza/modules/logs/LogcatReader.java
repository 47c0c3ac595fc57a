package com.lanviza.modules.logs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs {@code logcat -v time} and parses its lines, e.g.
 * {@code 04-08 13:45:12.345 I/ActivityManager(  512): Start proc}.
 */
public class LogcatReader extends LogReader {

    private static final Pattern LINE = Pattern.compile(
            "^(\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d\\d\\d) ([VDIWEFA])/(.*?)\\s*\\(\\s*\\d+\\): (.*)$");

    // logcat leaves out the year: the current one is assumed.
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    private final int year = Calendar.getInstance().get(Calendar.YEAR);
    private Process process;

    public LogcatReader(LogListener listener) {
        super(listener);
    }

    @Override
    protected void read() throws IOException {
        process = Runtime.getRuntime().exec(new String[]{"logcat", "-v", "time"});
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
        String line;
        while (running && (line = reader.readLine()) != null) {
            if (!paused) {
                parseLine(line);
            }
        }
    }

    @Override
    public void shutdown() {
        super.shutdown();
        if (process != null) {
            process.destroy();
        }
    }

    /**
     * Hands one logcat line to the listener; lines of another form (e.g. "--------- beginning of
     * main") are skipped.
     */
    public void parseLine(String line) {
        Matcher m = LINE.matcher(line);
        if (m.matches()) {
            try {
                long timestamp = format.parse(year + "-" + m.group(1)).getTime();
                listener.onLog(timestamp, m.group(2), m.group(3), m.group(4));
            } catch (ParseException ignored) {
            }
        }
    }
}
