// Stand-in for the host platform: the admin groups a user may operate, those below his own groups.
package kd.bos.permission.service;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AdminGroupService {

    private static final String KEY = "getCanOperAdmGroupIdSet";

    /**
     * The ids of the groups below the user's own groups, and his own too where includeOwn; kept in
     * the thread cache where useThreadCache is "true".
     */
    @SuppressWarnings("unchecked")
    public static Set<String> getCanOperAdmGroupIdSet(long userId, boolean includeOwn, String useThreadCache) {
        Supplier<Set<String>> loader = () -> {
            Set<Long> parents = new HashSet<>(8);
            for (Row row : QueryServiceHelper.queryDataSet(KEY, "perm_admingroup_user", "usergroup_id",
                new QFilter[] {new QFilter("user_id", "=", userId)}, null)) {
                parents.add(row.getLong("usergroup_id"));
            }
            Set<Long> groupIds = includeOwn ? new HashSet<>(parents) : new HashSet<>(8);
            while (!parents.isEmpty()) {
                Set<Long> children = new HashSet<>(8);
                for (Row row : QueryServiceHelper.queryDataSet(KEY, "perm_admingroup", "id",
                    new QFilter[] {new QFilter("parent", "in", parents)}, null)) {
                    if (groupIds.add(row.getLong("id"))) {
                        children.add(row.getLong("id"));
                    }
                }
                parents = children;
            }
            return groupIds.stream().map(String::valueOf).collect(Collectors.toSet());
        };
        return "true".equals(useThreadCache) ? (Set<String>) ThreadCache.get(KEY + userId + includeOwn, loader) : loader.get();
    }
}
