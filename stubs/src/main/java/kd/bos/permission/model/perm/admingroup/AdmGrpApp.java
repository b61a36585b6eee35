// Stand-in for the host platform: an app in an admin group's range.
package kd.bos.permission.model.perm.admingroup;

public class AdmGrpApp {

    private Long admGrpId;
    private String appId;

    public AdmGrpApp() {
    }

    public AdmGrpApp(Long admGrpId, String appId) {
        this.admGrpId = admGrpId;
        this.appId = appId;
    }

    public Long getAdmGrpId() {
        return admGrpId;
    }

    public void setAdmGrpId(Long admGrpId) {
        this.admGrpId = admGrpId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
