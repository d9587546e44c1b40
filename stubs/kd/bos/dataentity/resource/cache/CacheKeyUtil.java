/* Stand-in for the platform's cache key helper; with no request context here the account id comes from the acctId system property. */
package kd.bos.dataentity.resource.cache;

public class CacheKeyUtil {
    public static String getAcctId() {
        return System.getProperty("acctId", "default");
    }
}
