/* Stand-in for the platform's logger: only info is called; LogFactory hands it on to SLF4J. */
package kd.bos.logging;

public interface Log {
    /** Logs at info level; each {} in format takes the next argument. */
    void info(String format, Object... args);
}
