// Stand-in for the host platform: writes an "in" list as parameters, "?,?,?", adding the values to params.
package kd.bos.permission.cache.util;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class SqlUtil {

    public static String wrapInParam(Collection<?> values, List<Object> params) {
        if (null == values || values.isEmpty()) {
            return "";
        }
        params.addAll(values);
        return String.join(",", Collections.nCopies(values.size(), "?"));
    }
}
