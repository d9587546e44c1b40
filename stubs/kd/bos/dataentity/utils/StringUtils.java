/* Stand-in for the platform's string helpers, handed on to commons-lang3. */
package kd.bos.dataentity.utils;

public class StringUtils {
    /** Splits str at any of separatorChars, dropping empty parts; null gives null. */
    public static String[] split(String str, String separatorChars) {
        return org.apache.commons.lang3.StringUtils.split(str, separatorChars);
    }
}
