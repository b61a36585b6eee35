// Stand-in for the host platform: looks users up in bos_user by the ids or numbers given.
package kd.bos.permission.cache.helper;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.model.User;
import kd.bos.servicehelper.QueryServiceHelper;

public class UserHelper {

    private static DataSet query(String field, Collection<?> values) {
        return QueryServiceHelper.queryDataSet("UserHelper", "bos_user", "id,number,truename",
            new QFilter[] {new QFilter(field, "in", values)}, null);
    }

    private static User toUser(Row row) {
        return new User(row.getLong("id"), row.getString("number"), row.getString("truename"));
    }

    public static Map<Long, User> getUserInfoMapByIds(Collection<Long> userIds, String lang) {
        Map<Long, User> userMap = new HashMap<>(8);
        for (Row row : query("id", userIds)) {
            userMap.put(row.getLong("id"), toUser(row));
        }
        return userMap;
    }

    /**
     * Users by the value of field ("id" or "number"), for each value given that names a user.
     */
    public static Map<String, Set<User>> getUserMap(Set<String> values, String field) {
        Map<String, Set<User>> userMap = new HashMap<>(8);
        for (Row row : query(field, values)) {
            userMap.computeIfAbsent(row.getString(field), k -> new HashSet<>(1)).add(toUser(row));
        }
        return userMap;
    }
}
