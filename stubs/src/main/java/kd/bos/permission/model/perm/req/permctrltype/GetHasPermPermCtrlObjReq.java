// Stand-in for the host platform: asks which of the given objects of a control type a user holds.
package kd.bos.permission.model.perm.req.permctrltype;

import java.util.Set;

public class GetHasPermPermCtrlObjReq {

    private String dimType;
    private long userId;
    private Set<Long> dimIdSet;
    private Set<String> dimNumSet;

    public GetHasPermPermCtrlObjReq() {
    }

    public GetHasPermPermCtrlObjReq(String dimType, long userId, Set<Long> dimIdSet, Set<String> dimNumSet) {
        this.dimType = dimType;
        this.userId = userId;
        this.dimIdSet = dimIdSet;
        this.dimNumSet = dimNumSet;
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

    public Set<Long> getDimIdSet() {
        return dimIdSet;
    }

    public void setDimIdSet(Set<Long> dimIdSet) {
        this.dimIdSet = dimIdSet;
    }

    public Set<String> getDimNumSet() {
        return dimNumSet;
    }

    public void setDimNumSet(Set<String> dimNumSet) {
        this.dimNumSet = dimNumSet;
    }
}
