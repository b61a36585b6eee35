// Stand-in for the host platform: the business units an admin group may assign, its rows in
// perm_admingroupbizunit; all of them for an id that names no group (a top-level group's parent).
package kd.bos.permission.service.admingroup;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.perm.admingroup.AdmGrpBizUnit;
import kd.bos.permission.model.perm.resp.admin.AdmGrpHasPermResp;
import kd.bos.servicehelper.QueryServiceHelper;

public class AdmGrpBizUnitService {

    public static Map<Long, AdmGrpHasPermResp> getAssignableAdmGrpHasPerm(Set<Long> admGrpIds) {
        Set<Long> existIds = AdmGrpAppService.getExistAdmGrpIdSet(admGrpIds);
        Map<Long, AdmGrpHasPermResp> hasPermMap = new HashMap<>(8);
        for (Long admGrpId : admGrpIds) {
            AdmGrpHasPermResp resp = new AdmGrpHasPermResp();
            resp.setHasAllBizUnit(!existIds.contains(admGrpId));
            resp.setBizUnitSet(new HashSet<>(8));
            hasPermMap.put(admGrpId, resp);
        }
        for (Row row : QueryServiceHelper.queryDataSet("getAssignableAdmGrpHasPerm", "perm_admingroupbizunit", "usergroup_id,org_id",
            new QFilter[] {new QFilter("usergroup_id", "in", existIds)}, null)) {
            Long admGrpId = row.getLong("usergroup_id");
            hasPermMap.get(admGrpId).getBizUnitSet().add(new AdmGrpBizUnit(admGrpId, row.getLong("org_id")));
        }
        return hasPermMap;
    }
}
