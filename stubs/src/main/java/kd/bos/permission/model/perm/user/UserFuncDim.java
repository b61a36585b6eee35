// Stand-in for the host platform: one user direct permission detail: its id, user, control type, object and include-sub flag.
package kd.bos.permission.model.perm.user;

public class UserFuncDim {

    private String id;
    private Long userId;
    private String dimType;
    private Long dimId;
    private Boolean includeSub;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public Boolean getIncludeSub() {
        return includeSub;
    }

    public void setIncludeSub(Boolean includeSub) {
        this.includeSub = includeSub;
    }
}
