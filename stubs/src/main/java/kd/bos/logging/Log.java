// Stand-in of the host platform, for running the plug-ins here.
package kd.bos.logging;

public interface Log {
    void info(String format, Object... args);

    void error(String message, Throwable t);
}
