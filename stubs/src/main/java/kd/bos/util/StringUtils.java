// Stand-in for the host platform: string checks.
package kd.bos.util;

public class StringUtils {

    public static boolean isEmpty(String value) {
        return null == value || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }
}
