package com.solrator.identityGuard.mobile.sdk;

import org.tinylog.TaggedLogger;

/**
 * This class is a wrapper for the logging related task.
 */
@SuppressWarnings("WeakerAccess")
public class Logger {

    /**
     * Every SDK log entry shares this tinylog tag, and each message is prefixed with its component
     * name.
     */
    private static TaggedLogger logger = org.tinylog.Logger.tag("Entrust ST SDK");

    /**
     * This method prepends component to the message and writes to debug log.
     *
     * @param component used for identifying the source of message.
     * @param message   is the debug message.
     */
    public static void debug(String component, String message) {

        // component and message are passed as arguments, so any braces inside message are printed
        // literally.
        logger.debug("{}:  {}", component, message);
    }

    /**
     * This method prepends component to the message and writes to debug log.
     *
     * @param component used for identifying the source of message.
     * @param message   is the debug message.
     */
    public static void debug(String component, String message, Object... args) {

        // Here component and message become the format string, so each "{}" in either is filled
        // from args in order: debug("Identity", "id {}", "abc") logs "Identity:  id abc".
        logger.debug(component + ":  " + message, args);
    }

    /**
     * This method prepends component to the message and writes to error log.
     *
     * @param component used for identifying the source of message.
     * @param message   is the error message.
     */
    public static void error(String component, String message) {
        logger.error("{}:  {}", component, message);
    }


    /**
     * This method prepends component to the message and writes to error log.
     *
     * @param component used for identifying the source of message.
     * @param message   is the error message.
     */
    public static void error(String component, String message, Object... args) {
        logger.error(component + ":  " + message, args);
    }

    /**
     * This method prepends component to the message and writes to error log.
     *
     * @param throwable exception for which we have to log the stack trace
     * @param component used for identifying the source of message.
     * @param message   is the error message.
     */
    public static void error(Throwable throwable, String component, String message) {
        // A null throwable falls back to the plain form rather than passing null to tinylog.
        if (throwable == null) {
            logger.error("{}:  {}", component, message);
        } else {
            logger.error(throwable, "{}:  {}", component, message);
        }
    }


    /**
     * This method prepends component to the message and writes to error log.
     *
     * @param throwable exception for which we have to log the stack trace
     * @param component used for identifying the source of message.
     * @param message   is the error message.
     */
    public static void error(Throwable throwable, String component, String message, Object... args) {
        // Same null fallback as above. Placeholders in component and message are filled from args.
        if (throwable == null) {
            logger.error(component + ":  " + message, args);
        } else {
            logger.error(throwable, component + ":  " + message, args);
        }
    }


    /**
     * This method prepends component to the message and writes to info log.
     *
     * @param component used for identifying the source of message.
     * @param message   is the information message.
     */
    public static void info(String component, String message) {

        logger.info("{}:  {}", component, message);
    }

    /**
     * This method prepends component to the message and writes to info log.
     *
     * @param component used for identifying the source of message.
     * @param message   is the information message.
     */
    public static void info(String component, String message, Object... args) {

        logger.info(component + ":  " + message, args);
    }

    /**
     * This method prepends component to the message and writes to warning log.
     *
     * @param component used for identifying the source of message.
     * @param message   is the warning message.
     */
    public static void warn(String component, String message) {

        logger.warn("{}:  {}", component, message);
    }

    /**
     * This method prepends component to the message and writes to warning log.
     *
     * @param component used for identifying the source of message.
     * @param message   is warning message.
     */
    public static void warn(String component, String message, Object... args) {

        logger.warn(component + ":  " + message, args);
    }


    /**
     * This method prepends component to the message and writes to warning log.
     *
     * @param throwable exception for which we have to log the stack trace
     * @param component used for identifying the source of message.
     * @param message   is the warning message.
     */
    public static void warn(Throwable throwable, String component, String message) {
        // A null throwable falls back to the plain form rather than passing null to tinylog.
        if (throwable == null) {
            logger.warn("{}:  {}", component, message);
        } else {
            logger.warn(throwable, "{}:  {}", component, message);
        }
    }


    /**
     * This method prepends component to the message and writes to warning log.
     *
     * @param throwable exception for which we have to log the stack trace
     * @param component used for identifying the source of message.
     * @param message   is the warning message.
     */
    public static void warn(Throwable throwable, String component, String message, Object... args) {
        if (throwable == null) {
            logger.warn(component + ":  " + message, args);
        } else {
            logger.warn(throwable, component + ":  " + message, args);
        }
    }
}
