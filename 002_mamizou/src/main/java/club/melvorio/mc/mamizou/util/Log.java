package club.melvorio.mc.mamizou.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thin static facade over the mod's SLF4J logger.
 *
 * <p>Messages use SLF4J {@code {}} placeholders; a trailing Throwable argument is logged with its
 * stack trace.</p>
 */
public final class Log {
    private static final Logger LOGGER = LoggerFactory.getLogger("mamizou");

    private Log() {
    }

    public static void debug(String message, Object... args) {
        LOGGER.debug(message, args);
    }

    public static void info(String message, Object... args) {
        LOGGER.info(message, args);
    }

    public static void warn(String message, Object... args) {
        LOGGER.warn(message, args);
    }

    public static void error(String message, Object... args) {
        LOGGER.error(message, args);
    }
}
