/* Stand-in for the platform's log factory, handing each Log on to an SLF4J logger. */
package kd.bos.logging;

import org.slf4j.LoggerFactory;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return LoggerFactory.getLogger(type)::info;
    }
}
