// Stand-in for the host platform: the user direct permission service: reads details from
// t_perm_userpermdetail, checks beans against the administrator's range handed in, and writes
// the permission log after a save or delete.
package kd.bos.permission.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.perm.App;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.imp.UserDirectPermImportBean;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.bat.PermBeforeSaveCheckReq;
import kd.bos.permission.model.perm.req.bat.afterdel.UserDirectPermAfterDelReq;
import kd.bos.permission.model.perm.req.bat.aftersave.UserDirectPermAfterSaveReq;
import kd.bos.permission.model.perm.req.user.GetUserFuncDimReq;
import kd.bos.permission.model.perm.resp.bat.PermCheckResp;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermPermCtrlObjResp;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermUserResp;
import kd.bos.permission.model.perm.user.UserFuncDim;
import kd.bos.servicehelper.QueryServiceHelper;

public class UserDirectPermService {

    /**
     * The details that meet every set the request gives, by their id.
     */
    public static Map<String, UserFuncDim> getUserFuncDimMap(GetUserFuncDimReq req) {
        List<QFilter> filters = new ArrayList<>(8);
        Map<String, Set<?>> fieldValues = new HashMap<>(8);
        fieldValues.put("id", req.getMainIdSet());
        fieldValues.put("user_id", req.getUserIdSet());
        fieldValues.put("bizapp_id", req.getAppIdSet());
        fieldValues.put("entitytype_id", req.getEntNumSet());
        fieldValues.put("permitem_id", req.getPermItemIdSet());
        fieldValues.put("dimtype", req.getDimTypeSet());
        fieldValues.put("dimid_id", req.getDimIdSet());
        fieldValues.forEach((field, values) -> {
            if (null != values) {
                filters.add(new QFilter(field, "in", values));
            }
        });
        Map<String, UserFuncDim> userFuncDimMap = new HashMap<>(8);
        for (Row row : QueryServiceHelper.queryDataSet("getUserFuncDimMap", "perm_userpermdetail", "id,user_id,dimtype,dimid_id,includesub",
            filters.toArray(new QFilter[0]), null)) {
            UserFuncDim userFuncDim = new UserFuncDim();
            userFuncDim.setId(row.getString("id"));
            userFuncDim.setUserId(row.getLong("user_id"));
            userFuncDim.setDimType(row.getString("dimtype"));
            userFuncDim.setDimId(row.getLong("dimid_id"));
            userFuncDim.setIncludeSub(Boolean.TRUE.equals(row.get("includesub")));
            userFuncDimMap.put(userFuncDim.getId(), userFuncDim);
        }
        return userFuncDimMap;
    }

    /**
     * Refuses each bean whose app, control object or user is outside the administrator's range in
     * the request's map, with a message for each, by the bean's number.
     */
    @SuppressWarnings("unchecked")
    public PermCheckResp beforeSaveCheck(PermBeforeSaveCheckReq req) {
        Map<String, Object> param = req.getCheckNeedParamMap();
        Map<String, Set<App>> appMap = (Map<String, Set<App>>) param.get("appMap");
        Set<String> adminChargeAppSet = (Set<String>) param.get("adminChargeAppSet");
        Map<String, GetHasPermPermCtrlObjResp> hasPermObjMap = (Map<String, GetHasPermPermCtrlObjResp>) param.get("dimTypeAdminHasPermPermCtrlObjMap");
        Map<String, GetHasPermUserResp> hasPermUserMap = (Map<String, GetHasPermUserResp>) param.get("dimTypeAdminHasPermUserMap");
        Map<String, PermCtrlType> bigPermCtrlTypeMap = (Map<String, PermCtrlType>) param.get("bigPermCtrlTypeMap");
        Map<String, List<String>> numFailedErrorMap = new HashMap<>(8);
        for (Object one : req.getNeedCheckBeanList()) {
            UserDirectPermImportBean bean = (UserDirectPermImportBean) one;
            List<String> errors = new ArrayList<>(3);
            Set<App> apps = null == appMap ? null : appMap.get(bean.getAppNumber());
            if (null == apps || apps.stream().noneMatch(app -> adminChargeAppSet.contains(app.getId()))) {
                errors.add(String.format(ResManager.loadKDString("应用“%1$s”不在管理员“应用管辖范围”内。", "UserDirectPermService_0",
                    "bos-permission-business"), bean.getAppNumber()));
            }
            GetHasPermPermCtrlObjResp hasPermObj = hasPermObjMap.get(bean.getDimType());
            if (null == hasPermObj || !hasPermObj.isHasAllDimPerm()
                && hasPermObj.getHasPermDimSet().stream().noneMatch(dim -> bean.getDimNum().equals(dim.getDimNumber()))) {
                PermCtrlType type = bigPermCtrlTypeMap.get(bean.getDimTypeBig());
                String typeName = null == type ? bean.getDimType() : type.getName();
                errors.add(String.format(ResManager.loadKDString("%1$s“%2$s”不在管理员“%1$s管辖范围”内。", "UserDirectPermService_1",
                    "bos-permission-business"), typeName, bean.getDimNum()));
            }
            GetHasPermUserResp hasPermUser = hasPermUserMap.get(bean.getDimType());
            if (null == hasPermUser || !hasPermUser.isHasAllUserPerm() && !hasPermUser.getHasPermUserNumSet().contains(bean.getUserNumber())) {
                errors.add(String.format(ResManager.loadKDString("人员“%1$s”不在管理员“行政组织管辖范围”或“例外人员”内。", "UserDirectPermService_2",
                    "bos-permission-business"), bean.getUserNumber()));
            }
            if (!errors.isEmpty()) {
                numFailedErrorMap.put(bean.getNumber(), errors);
            }
        }
        PermCheckResp resp = new PermCheckResp();
        resp.setNumFailedErrorMap(numFailedErrorMap);
        return resp;
    }

    public void afterDel(UserDirectPermAfterDelReq req) {
        writeLog(req.getPermLogReq(), req.getDelUserUFDMap().keySet());
    }

    public void afterMainEntitySave(UserDirectPermAfterSaveReq req) {
        writeLog(req.getPermLogReq(), req.getAddUserUFDMap().keySet());
    }

    private static void writeLog(PermLogReq logReq, Set<Long> userIds) {
        if (null == logReq) {
            return;
        }
        String users = new TreeSet<>(userIds).stream().map(String::valueOf).collect(Collectors.joining(","));
        DB.execute(DBRoute.permission, "insert into perm_log (formnum, busitype, op, opbtn, appid, interfacemethod, users) values (?, ?, ?, ?, ?, ?, ?)",
            logReq.getFormNum(), logReq.getBusiType(), logReq.getOp(), logReq.getOpBtn(), logReq.getAppId(), logReq.getInterfaceMethod(), users);
    }
}
