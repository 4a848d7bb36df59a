/*
 * Contract for a log sink: six level methods that take a tag, a message and an optional throwable,
 * plus a lifecycle where Logger opens an appender before adding it and closes it on removal.
 */
package de.belmeza.yellowfleetapp.logger;

import java.io.File;
import java.io.IOException;
import java.util.Set;

public interface Appender {
    void v(String tag, String msg, Throwable error);
    void d(String tag, String msg, Throwable error);
    void i(String tag, String msg, Throwable error);
    void w(String tag, String msg, Throwable error);
    void e(String tag, String msg, Throwable error);
    void a(String tag, String msg, Throwable error);

    Set<File> saveTemporary();
    void open() throws Exception;
    void close() throws IOException;
    void setLogLevel(int level);
}
