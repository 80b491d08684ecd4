/*
 * Holds an SLF4J logger given at construction; the class exposes no methods of its own.
 */
package hu.beldatia.sponge.managers;

import org.slf4j.Logger;

public class LoggerManager {
    private final Logger logger;

    public LoggerManager(Logger logger) {
        this.logger = logger;
    }
}
