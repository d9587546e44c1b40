/* Stand-in for the platform's cache settings: the timeout in seconds and the most items kept. */
package kd.bos.cache;

public class CacheConfigInfo {
    int timeout;
    int maxItemSize;

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setMaxItemSize(int maxItemSize) {
        this.maxItemSize = maxItemSize;
    }
}
