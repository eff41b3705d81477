/*
 * Keeps recent log lines in memory for polling. attach adds a log4j appender to the root logger
 * that passes every event to addLine, and getLinesSince reads lines back by timestamp. One lock
 * guards the list, because appends come from logging threads and reads come from HTTP threads.
 * Once the list passes maxSize, the oldest lines are dropped.
 */
package com.fenmevio.nlaunchersync.http;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;

public class ConsoleLogBuffer {
    private final List<LogEntry> buffer = new ArrayList<>();
    private final int maxSize;
    private final Object lock = new Object();
    private AbstractAppender appender;

    public ConsoleLogBuffer(int maxSize) {
        this.maxSize = maxSize;
    }

    public void attach() {
        // No filter or layout is given; true makes log4j ignore exceptions thrown from append
        // instead of passing them to the logging caller.
        appender = new AbstractAppender("NLauncherConsoleAppender", null, null, true) {
            @Override
            public void append(LogEvent event) {
                addLine(
                        event.getTimeMillis(),
                        event.getLevel().name(),
                        event.getMessage().getFormattedMessage()
                );
            }
        };
        appender.start();
        // Cast to backend Logger to access addAppender
        ((Logger) LogManager.getRootLogger()).addAppender(appender);
    }

    /**
     * A second call does nothing, because appender is set to null.
     */
    public void detach() {
        if (appender != null) {
            appender.stop();
            ((Logger) LogManager.getRootLogger()).removeAppender(appender);
            appender = null;
        }
    }

    public void addLine(long timestamp, String level, String message) {
        synchronized (lock) {
            buffer.add(new LogEntry(timestamp, level, message));
            // A loop rather than a single removal keeps the size at or below maxSize; with maxSize
            // 0 every line is dropped at once.
            while (buffer.size() > maxSize) {
                buffer.remove(0);
            }
        }
    }

    /**
     * The comparison is strictly greater, so passing the last seen timestamp skips that line and
     * any other line with the same millisecond. Lines come back oldest first, up to limit, in a
     * new list.
     */
    public List<LogEntry> getLinesSince(long sinceTimestamp, int limit) {
        synchronized (lock) {
            return buffer.stream()
                    .filter(e -> e.timestamp > sinceTimestamp)
                    .limit(limit)
                    .collect(Collectors.toList());
        }
    }

    public static class LogEntry {
        public final long timestamp;
        public final String level;
        public final String message;

        public LogEntry(long timestamp, String level, String message) {
            this.timestamp = timestamp;
            this.level = level;
            this.message = message;
        }
    }
}
