// Stand-in for the host platform: whether a user is an administrator, a member of an admin group.
package kd.bos.servicehelper.permission;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {

    public static boolean isAdminUser(long userId) {
        return QueryServiceHelper.queryDataSet("isAdminUser", "perm_admingroup_user", "usergroup_id",
            new QFilter[] {new QFilter("user_id", "=", userId)}, null).hasNext();
    }
}
