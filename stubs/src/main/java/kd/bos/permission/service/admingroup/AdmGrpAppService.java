// Stand-in for the host platform: the apps an admin group may assign, its rows in perm_admingroupapp;
// all apps for an id that names no group (a top-level group's parent).
package kd.bos.permission.service.admingroup;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.perm.admingroup.AdmGrpApp;
import kd.bos.permission.model.perm.resp.admin.AdmGrpHasPermResp;
import kd.bos.servicehelper.QueryServiceHelper;

public class AdmGrpAppService {

    /**
     * The ids, of those given, that name an admin group.
     */
    static Set<Long> getExistAdmGrpIdSet(Set<Long> admGrpIds) {
        Set<Long> existIds = new HashSet<>(8);
        for (Row row : QueryServiceHelper.queryDataSet("getExistAdmGrpIdSet", "perm_admingroup", "id",
            new QFilter[] {new QFilter("id", "in", admGrpIds)}, null)) {
            existIds.add(row.getLong("id"));
        }
        return existIds;
    }

    public static Map<Long, AdmGrpHasPermResp> getAssignableAdmGrpHasPerm(Set<Long> admGrpIds) {
        Set<Long> existIds = getExistAdmGrpIdSet(admGrpIds);
        Map<Long, AdmGrpHasPermResp> hasPermMap = new HashMap<>(8);
        for (Long admGrpId : admGrpIds) {
            AdmGrpHasPermResp resp = new AdmGrpHasPermResp();
            resp.setHasAllApp(!existIds.contains(admGrpId));
            resp.setAppSet(new HashSet<>(8));
            hasPermMap.put(admGrpId, resp);
        }
        for (Row row : QueryServiceHelper.queryDataSet("getAssignableAdmGrpHasPerm", "perm_admingroupapp", "usergroup_id,app",
            new QFilter[] {new QFilter("usergroup_id", "in", existIds)}, null)) {
            Long admGrpId = row.getLong("usergroup_id");
            hasPermMap.get(admGrpId).getAppSet().add(new AdmGrpApp(admGrpId, row.getString("app")));
        }
        return hasPermMap;
    }
}
