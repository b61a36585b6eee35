// Stand-in for the host platform: an admin group's range: all apps or these, all business units or these.
package kd.bos.permission.model.perm.resp.admin;

import java.util.Set;
import kd.bos.permission.model.perm.admingroup.AdmGrpApp;
import kd.bos.permission.model.perm.admingroup.AdmGrpBizUnit;

public class AdmGrpHasPermResp {

    private boolean hasAllApp;
    private Set<AdmGrpApp> appSet;
    private boolean hasAllBizUnit;
    private Set<AdmGrpBizUnit> bizUnitSet;

    public boolean isHasAllApp() {
        return hasAllApp;
    }

    public void setHasAllApp(boolean hasAllApp) {
        this.hasAllApp = hasAllApp;
    }

    public Set<AdmGrpApp> getAppSet() {
        return appSet;
    }

    public void setAppSet(Set<AdmGrpApp> appSet) {
        this.appSet = appSet;
    }

    public boolean isHasAllBizUnit() {
        return hasAllBizUnit;
    }

    public void setHasAllBizUnit(boolean hasAllBizUnit) {
        this.hasAllBizUnit = hasAllBizUnit;
    }

    public Set<AdmGrpBizUnit> getBizUnitSet() {
        return bizUnitSet;
    }

    public void setBizUnitSet(Set<AdmGrpBizUnit> bizUnitSet) {
        this.bizUnitSet = bizUnitSet;
    }
}
