// Stand-in for the host platform: the users in an administrator's range, or all users.
package kd.bos.permission.api;

import java.util.List;

public interface UserScopeResult {

    boolean isAllUser();

    List<Long> getUserIDs();
}
