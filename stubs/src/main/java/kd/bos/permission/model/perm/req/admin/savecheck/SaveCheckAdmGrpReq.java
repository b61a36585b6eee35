// Stand-in for the host platform: what the admin-group save check needs about the group, its app or org, and the current user.
package kd.bos.permission.model.perm.req.admin.savecheck;

import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.model.perm.resp.admin.AdmGrpHasPermResp;

public class SaveCheckAdmGrpReq {

    private boolean admGrpFromDB;
    private Set<String> canOperAdmGroupIdSet;
    private AdmGrpHasPermResp admGrpHasPermResp;
    private DynamicObject curAdmGrpDyn;
    private String curAppId;
    private Map<Object, DynamicObject> orgDynMap;
    private Long curOrgId;
    private boolean curUserIsAdmin;
    private Long curEnableSchemeId;

    public boolean isAdmGrpFromDB() {
        return admGrpFromDB;
    }

    public void setAdmGrpFromDB(boolean admGrpFromDB) {
        this.admGrpFromDB = admGrpFromDB;
    }

    public Set<String> getCanOperAdmGroupIdSet() {
        return canOperAdmGroupIdSet;
    }

    public void setCanOperAdmGroupIdSet(Set<String> canOperAdmGroupIdSet) {
        this.canOperAdmGroupIdSet = canOperAdmGroupIdSet;
    }

    public AdmGrpHasPermResp getAdmGrpHasPermResp() {
        return admGrpHasPermResp;
    }

    public void setAdmGrpHasPermResp(AdmGrpHasPermResp admGrpHasPermResp) {
        this.admGrpHasPermResp = admGrpHasPermResp;
    }

    public DynamicObject getCurAdmGrpDyn() {
        return curAdmGrpDyn;
    }

    public void setCurAdmGrpDyn(DynamicObject curAdmGrpDyn) {
        this.curAdmGrpDyn = curAdmGrpDyn;
    }

    public String getCurAppId() {
        return curAppId;
    }

    public void setCurAppId(String curAppId) {
        this.curAppId = curAppId;
    }

    public Map<Object, DynamicObject> getOrgDynMap() {
        return orgDynMap;
    }

    public void setOrgDynMap(Map<Object, DynamicObject> orgDynMap) {
        this.orgDynMap = orgDynMap;
    }

    public Long getCurOrgId() {
        return curOrgId;
    }

    public void setCurOrgId(Long curOrgId) {
        this.curOrgId = curOrgId;
    }

    public boolean isCurUserIsAdmin() {
        return curUserIsAdmin;
    }

    public void setCurUserIsAdmin(boolean curUserIsAdmin) {
        this.curUserIsAdmin = curUserIsAdmin;
    }

    public Long getCurEnableSchemeId() {
        return curEnableSchemeId;
    }

    public void setCurEnableSchemeId(Long curEnableSchemeId) {
        this.curEnableSchemeId = curEnableSchemeId;
    }
}
