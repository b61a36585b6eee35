// Stand-in for the host platform: looks apps up in perm_app by the ids or numbers given.
package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.model.permbase.App;
import kd.bos.servicehelper.QueryServiceHelper;

public class AppHelper {

    public static Map<String, App> getAppMap(Set<String> appIds) {
        Map<String, App> appMap = new HashMap<>(8);
        for (kd.bos.permission.model.perm.App app : getAppMap(appIds, "id").values().stream().flatMap(Set::stream).toList()) {
            appMap.put(app.getId(), new App(app.getId(), app.getAppName()));
        }
        return appMap;
    }

    /**
     * Apps by the value of field ("id" or "number"), for each value given that names an app.
     */
    public static Map<String, Set<kd.bos.permission.model.perm.App>> getAppMap(Set<String> values, String field) {
        Map<String, Set<kd.bos.permission.model.perm.App>> appMap = new HashMap<>(8);
        for (Row row : QueryServiceHelper.queryDataSet("AppHelper", "perm_app", "id,number,name",
            new QFilter[] {new QFilter(field, "in", values)}, null)) {
            appMap.computeIfAbsent(row.getString(field), k -> new HashSet<>(1))
                .add(new kd.bos.permission.model.perm.App(row.getString("id"), row.getString("number"), row.getString("name")));
        }
        return appMap;
    }

    /**
     * The id of the current app, given by its number or id; as given when no app has it.
     */
    public static String getCurAppId(String formNum, String appNumber) {
        Set<kd.bos.permission.model.perm.App> apps = getAppMap(Set.of(appNumber), "number").get(appNumber);
        return null == apps ? appNumber : apps.iterator().next().getId();
    }

    public static AppInfo getMetaAppInfo(String appId) {
        return AppMetadataCache.getAllAppInfo().get(appId);
    }
}
