// Stand-in for the host platform: the apps an admin group may assign, its rows in perm_admingroupapp;
// all apps for an id that names no group (a top-level group's parent).
package kd.bos.permission.service.admingroup;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.perm.admingroup.AdmGrpApp;
import kd.bos.permission.model.perm.resp.admin.AdmGrpHasPermResp;
import kd.bos.servicehelper.QueryServiceHelper;

public class AdmGrpAppService {

    /**
     * Each id's range: all of it (setHasAll) where the id names no group, else the group's rows of
     * the table, each handed to addRow with the range it belongs to.
     */
    static Map<Long, AdmGrpHasPermResp> getAdmGrpHasPerm(Set<Long> admGrpIds, BiConsumer<AdmGrpHasPermResp, Boolean> setHasAll,
        String table, String field, BiConsumer<AdmGrpHasPermResp, Row> addRow) {
        Set<Long> existIds = new HashSet<>(8);
        for (Row row : QueryServiceHelper.queryDataSet("getAssignableAdmGrpHasPerm", "perm_admingroup", "id",
            new QFilter[] {new QFilter("id", "in", admGrpIds)}, null)) {
            existIds.add(row.getLong("id"));
        }
        Map<Long, AdmGrpHasPermResp> hasPermMap = new HashMap<>(8);
        for (Long admGrpId : admGrpIds) {
            AdmGrpHasPermResp resp = new AdmGrpHasPermResp();
            resp.setAppSet(new HashSet<>(8));
            resp.setBizUnitSet(new HashSet<>(8));
            setHasAll.accept(resp, !existIds.contains(admGrpId));
            hasPermMap.put(admGrpId, resp);
        }
        for (Row row : QueryServiceHelper.queryDataSet("getAssignableAdmGrpHasPerm", table, "usergroup_id," + field,
            new QFilter[] {new QFilter("usergroup_id", "in", existIds)}, null)) {
            addRow.accept(hasPermMap.get(row.getLong("usergroup_id")), row);
        }
        return hasPermMap;
    }

    public static Map<Long, AdmGrpHasPermResp> getAssignableAdmGrpHasPerm(Set<Long> admGrpIds) {
        return getAdmGrpHasPerm(admGrpIds, AdmGrpHasPermResp::setHasAllApp, "perm_admingroupapp", "app",
            (resp, row) -> resp.getAppSet().add(new AdmGrpApp(row.getLong("usergroup_id"), row.getString("app"))));
    }
}
