// Stand-in for the host platform: asks which of the given users an administrator holds, for a control type.
package kd.bos.permission.model.perm.req.permctrltype;

import java.util.Set;

public class GetHasPermUserReq {

    private String dimType;
    private long userId;
    private Set<Long> userIdSet;
    private Set<String> userNumSet;

    public GetHasPermUserReq() {
    }

    public GetHasPermUserReq(String dimType, long userId, Set<Long> userIdSet, Set<String> userNumSet) {
        this.dimType = dimType;
        this.userId = userId;
        this.userIdSet = userIdSet;
        this.userNumSet = userNumSet;
    }

    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public Set<Long> getUserIdSet() {
        return userIdSet;
    }

    public void setUserIdSet(Set<Long> userIdSet) {
        this.userIdSet = userIdSet;
    }

    public Set<String> getUserNumSet() {
        return userNumSet;
    }

    public void setUserNumSet(Set<String> userNumSet) {
        this.userNumSet = userNumSet;
    }
}
