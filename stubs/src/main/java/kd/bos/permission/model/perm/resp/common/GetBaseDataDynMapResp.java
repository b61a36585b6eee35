// Stand-in for the host platform: admin groups and orgs as data rows, by id.
package kd.bos.permission.model.perm.resp.common;

import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;

public class GetBaseDataDynMapResp {

    private Map<Object, DynamicObject> admGrpDynMap;
    private Map<Object, DynamicObject> orgDynMap;

    public Map<Object, DynamicObject> getAdmGrpDynMap() {
        return admGrpDynMap;
    }

    public void setAdmGrpDynMap(Map<Object, DynamicObject> admGrpDynMap) {
        this.admGrpDynMap = admGrpDynMap;
    }

    public Map<Object, DynamicObject> getOrgDynMap() {
        return orgDynMap;
    }

    public void setOrgDynMap(Map<Object, DynamicObject> orgDynMap) {
        this.orgDynMap = orgDynMap;
    }
}
