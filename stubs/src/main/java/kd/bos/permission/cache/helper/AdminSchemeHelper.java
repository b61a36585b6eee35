// Stand-in for the host platform: the admin scheme that is enabled (perm_adminscheme).
package kd.bos.permission.cache.helper;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AdminSchemeHelper {

    public static Long getCurEnableSchemeId() {
        DataSet ds = QueryServiceHelper.queryDataSet("AdminSchemeHelper", "perm_adminscheme", "id",
            new QFilter[] {new QFilter("enable", "=", true)}, null);
        return ds.hasNext() ? ds.next().getLong("id") : null;
    }
}
