// Stand-in for the host platform: collection helpers of the permission module.
package kd.bos.permission.cache.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ListUtil {

    @SafeVarargs
    public static <T> Set<T> newHashSet(T... values) {
        return new HashSet<>(Arrays.asList(values));
    }
}
