/*
 * Hands out one logger per class, each with its own console handler and no parent handlers, cached
 * so repeated calls never add duplicate handlers. The static block sets the SimpleFormatter format
 * only when none was given on the command line.
 */
package zentaren.debugger;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Utility methods for logging.
 */
public final class LogUtil {

    static {
        String formatKey = "java.util.logging.SimpleFormatter.format";
        if (System.getProperty(formatKey) == null) {
            // Prints date, time, the level padded to six characters, the source, the message and
            // any thrown exception.
            System.setProperty(formatKey, "%1$tF %1$tT|%4$-6s|%3$s : %5$s %6$s %n");
        }
    }

    public static final Map<Class<?>, Logger> CONFIGURED_LOGGERS = new HashMap<Class<?>, Logger>();

    public static Logger getConfiguredLogger(Class<?> cls) {
        if (CONFIGURED_LOGGERS.containsKey(cls)) {
            return CONFIGURED_LOGGERS.get(cls);
        }

        ConsoleHandler handler = new ConsoleHandler();
        handler.setFormatter(new SimpleFormatter());
        handler.setLevel(Level.ALL);

        Logger logger = Logger.getLogger(cls.getCanonicalName());
        // At WARNING, logFine and logFiner messages are dropped unless the level is lowered
        // elsewhere.
        logger.setLevel(Level.WARNING);
        logger.addHandler(handler);
        logger.setUseParentHandlers(false);

        CONFIGURED_LOGGERS.put(cls, logger);

        return logger;
    }

    public static void logSevere(Logger log, String msg, Object... params) {
        log.log(Level.SEVERE, msg, params);
    }

    public static void logFine(Logger log, String msg, Object... params) {
        log.log(Level.FINE, msg, params);
    }

    public static void logFiner(Logger log, String msg, Object... params) {
        log.log(Level.FINER, msg, params);
    }

}
