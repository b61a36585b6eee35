// Stand-in for the host platform: the users an administrator holds, by number, or that he holds all users.
package kd.bos.permission.model.perm.resp.permctrltype;

import java.util.Set;

public class GetHasPermUserResp {

    private boolean hasAllUserPerm;
    private Set<String> hasPermUserNumSet;

    public boolean isHasAllUserPerm() {
        return hasAllUserPerm;
    }

    public void setHasAllUserPerm(boolean hasAllUserPerm) {
        this.hasAllUserPerm = hasAllUserPerm;
    }

    public Set<String> getHasPermUserNumSet() {
        return hasPermUserNumSet;
    }

    public void setHasPermUserNumSet(Set<String> hasPermUserNumSet) {
        this.hasPermUserNumSet = hasPermUserNumSet;
    }
}
