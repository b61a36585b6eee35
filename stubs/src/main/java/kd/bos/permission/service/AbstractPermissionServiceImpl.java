// Stand-in for the host platform: the permission service; here, an administrator's users (perm_admin_user).
package kd.bos.permission.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.UserScopeResult;
import kd.bos.permission.api.UserScopeResultImpl;
import kd.bos.servicehelper.QueryServiceHelper;

public abstract class AbstractPermissionServiceImpl {

    /**
     * The users in the administrator's range; a row without a user gives him all users.
     */
    public UserScopeResult getAdminChargeUser(long adminId, boolean includeDisabled) {
        boolean allUser = false;
        List<Long> userIds = new ArrayList<>(8);
        for (Row row : QueryServiceHelper.queryDataSet("getAdminChargeUser", "perm_admin_user", "user_id",
            new QFilter[] {new QFilter("admin_id", "=", adminId)}, null)) {
            Long userId = row.getLong("user_id");
            if (null == userId) {
                allUser = true;
            } else {
                userIds.add(userId);
            }
        }
        return new UserScopeResultImpl(allUser, userIds);
    }
}
