package com.jalsavik.aiocore.logger;

/**
 * Factory that supplies {@link Logger} instances for a given logger type and class.
 */
public interface LoggerFactory {

    /**
     * Selects the logging backend; which backends are actually available depends on the
     * implementation.
     */
    enum LoggerType {
        DEFAULT, LOG4J, SUN
    }

    /**
     * May return null; callers here check for null before logging.
     */
    Logger getLogger(LoggerType loggerType, Class<?> clazz);

}
