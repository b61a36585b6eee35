// Stand-in for the host platform: the permission control of business objects (perm_entity), and
// admin groups and orgs as data rows.
package kd.bos.permission.cache.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.entity.PermissionControlType;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.perm.req.common.GetBaseDataDynMapReq;
import kd.bos.permission.model.perm.resp.common.GetBaseDataDynMapResp;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermCommonUtil {

    private static final String KEY = "PermCommonUtil";

    public static Map<String, PermissionControlType> getPermControlType(Set<String> entityNumbers) {
        Map<String, PermissionControlType> controlTypeMap = new HashMap<>(8);
        for (Row row : QueryServiceHelper.queryDataSet(KEY, "perm_entity", "number,controlfunction,emptyobject,dimension",
            new QFilter[] {new QFilter("number", "in", entityNumbers)}, null)) {
            controlTypeMap.put(row.getString("number"), new PermissionControlType(Boolean.TRUE.equals(row.get("controlfunction")),
                Boolean.TRUE.equals(row.get("emptyobject")), row.getString("dimension")));
        }
        return controlTypeMap;
    }

    /**
     * The admin groups (id, number, name, parent, adminscheme) and orgs (id, number, name) asked, by id.
     */
    public static GetBaseDataDynMapResp getBaseDataDynMap(GetBaseDataDynMapReq req) {
        GetBaseDataDynMapResp resp = new GetBaseDataDynMapResp();
        resp.setAdmGrpDynMap(getDynMap("perm_admingroup", "id,number,name,parent,adminscheme", req.getAdmGrpIdSet()));
        resp.setOrgDynMap(getDynMap("bos_org", "id,number,name", req.getOrgIdSet()));
        return resp;
    }

    private static Map<Object, DynamicObject> getDynMap(String entityNumber, String fields, Set<Long> ids) {
        Map<Object, DynamicObject> dynMap = new HashMap<>(8);
        for (Row row : QueryServiceHelper.queryDataSet(KEY, entityNumber, fields,
            new QFilter[] {new QFilter("id", "in", null == ids ? Set.of() : ids)}, null)) {
            DynamicObject dyn = new DynamicObject(new DynamicObjectType(entityNumber));
            for (String field : fields.split(",")) {
                dyn.set(field, row.get(field));
            }
            dynMap.put(row.getLong("id"), dyn);
        }
        return dynMap;
    }
}
