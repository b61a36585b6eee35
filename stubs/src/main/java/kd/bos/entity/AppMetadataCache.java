// Stand-in for the host platform: the apps' metadata, read from perm_app.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.servicehelper.QueryServiceHelper;

public class AppMetadataCache {

    public static Map<String, AppInfo> getAllAppInfo() {
        Map<String, AppInfo> appInfoMap = new HashMap<>(8);
        for (Row row : QueryServiceHelper.queryDataSet("AppMetadataCache", "perm_app", "id,number,name", null, null)) {
            String id = row.getString("id");
            appInfoMap.put(id, new AppInfo(id, row.getString("number"), new LocaleString(row.getString("name"))));
        }
        return appInfoMap;
    }
}
