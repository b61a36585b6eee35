// Stand-in for the host platform: whether each number names a row of an entity, given by its
// number or by a dim type whose control type names it.
package kd.bos.permission.cache.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermVerifyUtil {

    public static Map<String, Boolean> getExistMapByNum(String type, Set<String> numbers) {
        String entityNumber = IsoDimHelper.permCtrlTypeBigMap().getOrDefault(type, type);
        Set<String> found = new HashSet<>(8);
        for (Row row : QueryServiceHelper.queryDataSet("PermVerifyUtil", entityNumber, "number",
            new QFilter[] {new QFilter("number", "in", numbers)}, null)) {
            found.add(row.getString("number"));
        }
        Map<String, Boolean> existMap = new HashMap<>(8);
        numbers.forEach(number -> existMap.put(number, found.contains(number)));
        return existMap;
    }
}
