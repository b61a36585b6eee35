// Stand-in for the host platform: which objects of a control type (perm_admin_dim) and which users
// an administrator holds, of those asked.
package kd.bos.permission.service.permctrltype;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.UserScopeResult;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.model.perm.Dim;
import kd.bos.permission.model.perm.req.permctrltype.GetHasPermPermCtrlObjReq;
import kd.bos.permission.model.perm.req.permctrltype.GetHasPermUserReq;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermPermCtrlObjResp;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermUserResp;
import kd.bos.permission.util.PermissionServiceImplFactory;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermCtrlTypeService {

    private static final String KEY = "PermCtrlTypeService";

    /**
     * Of the objects asked by id or number, those the administrator holds; or that he holds all of
     * the type, where a row of his names the type without an object.
     */
    public static GetHasPermPermCtrlObjResp getAdminHasPermPermCtrlObj(GetHasPermPermCtrlObjReq req) {
        GetHasPermPermCtrlObjResp resp = new GetHasPermPermCtrlObjResp();
        Set<Long> heldIds = new HashSet<>(8);
        for (Row row : QueryServiceHelper.queryDataSet(KEY, "perm_admin_dim", "dim_id", new QFilter[] {
            new QFilter("admin_id", "=", req.getUserId()), new QFilter("dimtype", "=", req.getDimType())}, null)) {
            Long dimId = row.getLong("dim_id");
            if (null == dimId) {
                resp.setHasAllDimPerm(true);
            } else {
                heldIds.add(dimId);
            }
        }
        Set<Dim> hasPermDimSet = new HashSet<>(8);
        if (!resp.isHasAllDimPerm()) {
            addHeld(hasPermDimSet, heldIds, req.getDimType(), "id", req.getDimIdSet());
            addHeld(hasPermDimSet, heldIds, req.getDimType(), "number", req.getDimNumSet());
        }
        resp.setHasPermDimSet(hasPermDimSet);
        return resp;
    }

    private static void addHeld(Set<Dim> hasPermDimSet, Set<Long> heldIds, String dimType, String field, Set<?> asked) {
        if (null == asked) {
            return;
        }
        Set<String> values = asked.stream().map(String::valueOf).collect(Collectors.toSet());
        IsoDimHelper.getDimSetMap(values, field, dimType).values().forEach(dims -> dims.stream()
            .filter(dim -> heldIds.contains(dim.getDimId())).forEach(hasPermDimSet::add));
    }

    /**
     * Of the users asked by number, those in the administrator's users; or that he holds all users.
     */
    public static GetHasPermUserResp getAdminHasPermUser(GetHasPermUserReq req) {
        UserScopeResult adminChargeUser = PermissionServiceImplFactory.getImpl(null).getAdminChargeUser(req.getUserId(), false);
        GetHasPermUserResp resp = new GetHasPermUserResp();
        resp.setHasAllUserPerm(adminChargeUser.isAllUser());
        Set<String> userNums = new HashSet<>(8);
        for (Row row : QueryServiceHelper.queryDataSet(KEY, "bos_user", "number", new QFilter[] {
            new QFilter("number", "in", null == req.getUserNumSet() ? Set.of() : req.getUserNumSet()), new QFilter("id", "in", adminChargeUser.getUserIDs())}, null)) {
            userNums.add(row.getString("number"));
        }
        resp.setHasPermUserNumSet(userNums);
        return resp;
    }
}
