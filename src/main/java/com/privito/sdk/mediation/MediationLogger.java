/*
 * Mediation logging interface, with a shared instance that passes each call to the SDK's static
 * Logger.
 */
package com.privito.sdk.mediation;

import com.privito.sdk.logger.Logger;

public interface MediationLogger {
    /**
     * Each method forwards to the Logger method of the same name with the same arguments,
     * including the exception for the two-argument forms.
     */
    MediationLogger LOGGER = new MediationLogger() {
        @Override
        public final boolean isDebugMode() {
            return Logger.isDebugMode();
        }

        @Override
        public final void warn(String message) {
            Logger.warn(message);
        }

        @Override
        public final void debug(String message) {
            Logger.debug(message);
        }

        @Override
        public final void debug(String message, Exception e) {
            Logger.debug(message, e);
        }

        @Override
        public final void info(String message) {
            Logger.info(message);
        }

        @Override
        public final void error(String message) {
            Logger.error(message);
        }

        @Override
        public final void error(String message, Exception e) {
            Logger.error(message, e);
        }
    };
    /**
     * Lets an adapter ask whether debug output is on before it builds costly log messages.
     */
    boolean isDebugMode();
    void warn(String message);
    void debug(String message);
    void debug(String message, Exception e);
    void info(String message);
    void error(String message);
    void error(String message, Exception e);
}
