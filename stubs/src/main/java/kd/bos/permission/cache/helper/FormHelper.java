// Stand-in for the host platform: looks business objects up in perm_entity.
package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.perm.Entity;
import kd.bos.servicehelper.QueryServiceHelper;

public class FormHelper {

    /**
     * The entities, of those given, whose references are not checked on delete: the ones that exist.
     */
    public static Set<String> getIgnoreRefEntNumSet(String[] entityNumbers) {
        return new HashSet<>(getEntMap(Set.of(entityNumbers), "number").keySet());
    }

    /**
     * Business objects by the value of field, for each value given that names one.
     */
    public static Map<String, Set<Entity>> getEntMap(Set<String> values, String field) {
        Map<String, Set<Entity>> entMap = new HashMap<>(8);
        for (Row row : QueryServiceHelper.queryDataSet("FormHelper", "perm_entity", "number,name",
            new QFilter[] {new QFilter(field, "in", values)}, null)) {
            entMap.computeIfAbsent(row.getString(field), k -> new HashSet<>(1))
                .add(new Entity(row.getString("number"), row.getString("name")));
        }
        return entMap;
    }
}
