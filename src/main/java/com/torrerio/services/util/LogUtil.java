/*
 * Creates cal10n localized loggers whose messages are resolved through a given ResourceManager; a
 * new factory is built on each call.
 */
package com.torrerio.services.util;

import org.slf4j.cal10n.LocLogger;
import org.slf4j.cal10n.LocLoggerFactory;

public final class LogUtil {

    private LogUtil() {
    }

    public static LocLogger getLocLogger(Class<?> type, ResourceManager resourceManager) {
        return new LocLoggerFactory(resourceManager).getLocLogger(type);
    }
}
