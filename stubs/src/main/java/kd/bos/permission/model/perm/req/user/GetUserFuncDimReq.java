// Stand-in for the host platform: asks for user direct permission details; each set given narrows the rows.
package kd.bos.permission.model.perm.req.user;

import java.util.Set;

public class GetUserFuncDimReq {

    private int returnType;
    private Set<String> mainIdSet;
    private Set<Long> userIdSet;
    private Set<String> userNumSet;
    private Set<String> appIdSet;
    private Set<String> appNumSet;
    private Set<String> entNumSet;
    private Set<String> permItemIdSet;
    private Set<String> permItemNumSet;
    private Set<String> dimTypeSet;
    private Set<Long> dimIdSet;
    private Set<String> dimNumSet;

    public GetUserFuncDimReq() {
    }

    public GetUserFuncDimReq(int returnType, Set<String> mainIdSet, Set<Long> userIdSet, Set<String> userNumSet, Set<String> appIdSet, Set<String> appNumSet, Set<String> entNumSet, Set<String> permItemIdSet, Set<String> permItemNumSet, Set<String> dimTypeSet, Set<Long> dimIdSet, Set<String> dimNumSet) {
        this.returnType = returnType;
        this.mainIdSet = mainIdSet;
        this.userIdSet = userIdSet;
        this.userNumSet = userNumSet;
        this.appIdSet = appIdSet;
        this.appNumSet = appNumSet;
        this.entNumSet = entNumSet;
        this.permItemIdSet = permItemIdSet;
        this.permItemNumSet = permItemNumSet;
        this.dimTypeSet = dimTypeSet;
        this.dimIdSet = dimIdSet;
        this.dimNumSet = dimNumSet;
    }

    public int getReturnType() {
        return returnType;
    }

    public void setReturnType(int returnType) {
        this.returnType = returnType;
    }

    public Set<String> getMainIdSet() {
        return mainIdSet;
    }

    public void setMainIdSet(Set<String> mainIdSet) {
        this.mainIdSet = mainIdSet;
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

    public Set<String> getAppIdSet() {
        return appIdSet;
    }

    public void setAppIdSet(Set<String> appIdSet) {
        this.appIdSet = appIdSet;
    }

    public Set<String> getAppNumSet() {
        return appNumSet;
    }

    public void setAppNumSet(Set<String> appNumSet) {
        this.appNumSet = appNumSet;
    }

    public Set<String> getEntNumSet() {
        return entNumSet;
    }

    public void setEntNumSet(Set<String> entNumSet) {
        this.entNumSet = entNumSet;
    }

    public Set<String> getPermItemIdSet() {
        return permItemIdSet;
    }

    public void setPermItemIdSet(Set<String> permItemIdSet) {
        this.permItemIdSet = permItemIdSet;
    }

    public Set<String> getPermItemNumSet() {
        return permItemNumSet;
    }

    public void setPermItemNumSet(Set<String> permItemNumSet) {
        this.permItemNumSet = permItemNumSet;
    }

    public Set<String> getDimTypeSet() {
        return dimTypeSet;
    }

    public void setDimTypeSet(Set<String> dimTypeSet) {
        this.dimTypeSet = dimTypeSet;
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
