package com.jalsavik.aiocore.logger;

/**
 * Logger interface used to record messages about the running state of the module.
 * Instances are obtained from a {@link LoggerFactory}.
 */
public interface Logger {

    /**
     * The message-only and Throwable overloads exist for each level so callers can attach a cause.
     */
    void trace(String msg);
    void trace(String msg, Throwable throwable);

    void info(String msg);
    void info(String msg, Throwable throwable);

    void debug(String msg);
    void debug(String msg, Throwable throwable);

    void warn(String msg);
    void warn(String msg, Throwable throwable);

    void error(String msg);
    void error(String msg, Throwable throwable);

}
