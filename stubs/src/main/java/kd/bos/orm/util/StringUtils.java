// Stand-in for the host platform: string checks of the ORM layer, which also take ids.
package kd.bos.orm.util;

public class StringUtils {

    public static boolean isEmpty(Object value) {
        return null == value || value.toString().isEmpty();
    }
}
