// Stand-in of the host platform, for running the plug-ins here.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Hands on to java.util.logging: info at FINE, errors at SEVERE. */
public class LogFactory {
    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return new Log() {
            public void info(String format, Object... args) {
                logger.log(Level.FINE, format.replace("{}", "%s"), args);
            }

            public void error(String message, Throwable t) {
                logger.log(Level.SEVERE, message, t);
            }
        };
    }
}
