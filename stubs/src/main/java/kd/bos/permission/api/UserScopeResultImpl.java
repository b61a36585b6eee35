// Stand-in for the host platform: the users in an administrator's range, or all users.
package kd.bos.permission.api;

import java.util.List;

public class UserScopeResultImpl implements UserScopeResult {

    private final boolean allUser;
    private final List<Long> userIDs;

    public UserScopeResultImpl(boolean allUser, List<Long> userIDs) {
        this.allUser = allUser;
        this.userIDs = userIDs;
    }

    @Override
    public boolean isAllUser() {
        return allUser;
    }

    @Override
    public List<Long> getUserIDs() {
        return userIDs;
    }
}
