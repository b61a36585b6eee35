// Stand-in for the host platform: the apps in an administrator's range (perm_admin_app).
package kd.bos.permission.cache;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AdminPermCache {

    public static List<String> getAdminChargeApps(long adminId, String entityNumber) {
        List<String> appIds = new ArrayList<>(8);
        for (Row row : QueryServiceHelper.queryDataSet("getAdminChargeApps", "perm_admin_app", "app_id",
            new QFilter[] {new QFilter("admin_id", "=", adminId)}, null)) {
            appIds.add(row.getString("app_id"));
        }
        return appIds;
    }
}
