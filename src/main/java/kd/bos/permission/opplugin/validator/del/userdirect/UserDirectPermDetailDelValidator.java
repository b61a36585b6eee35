/*
 * Checks that the current administrator may delete the selected user permission detail records,
 * and attaches an error to each record outside their scope. validate collects the bill primary
 * keys. delPermCheck reads each record's user, data object (type plus id) and business app from
 * perm_userpermdetail. It then runs three independent checks in turn: user range, control-type
 * object range and app range. Each check takes its scope from a JSON string in the option
 * variables when one is given, and otherwise queries the permission caches or services. Any
 * exception from these steps ends validation with a single business exception.
 */
package kd.bos.permission.opplugin.validator.del.userdirect;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.permission.api.UserScopeResult;
import kd.bos.permission.api.UserScopeResultImpl;
import kd.bos.permission.cache.AdminPermCache;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.model.permbase.App;
import kd.bos.permission.model.perm.Dim;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.req.permctrltype.GetHasPermPermCtrlObjReq;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermPermCtrlObjResp;
import kd.bos.permission.service.AbstractPermissionServiceImpl;
import kd.bos.permission.service.permctrltype.PermCtrlTypeService;
import kd.bos.permission.util.PermissionServiceImplFactory;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 用户授予权限(明细)删除校验器:
 *    1. 行政组织管理范围内校验
 *    2. 管控类型管理范围内校验
 *    3. 应用管辖范围内校验
 */
public class UserDirectPermDetailDelValidator extends AbstractValidator {

    /**
     * Used only to record the underlying exception before validate replaces it with a generic
     * business exception.
     */
    private static final Log log = LogFactory.getLog(UserDirectPermDetailDelValidator.class);

    /**
     * Returns an empty map instead of null, so callers can call get directly; a fresh empty map is
     * created on each call when the option has no variables.
     */
    private Map<String, String> getOptionVariables() {
        Map<String, String> variables = getOption().getVariables();
        variables = null == variables ? new HashMap<>(8) : variables;
        return variables;
    }

    @Override
    public void validate() {

        Map<String, String> variables = this.getOptionVariables();

        // 不校验管理员数据范围
        String skipCheckAdminDataRange = variables.get("skipCheckAdminDataRange");
        // Only the exact lowercase string "true" skips the checks; "TRUE" or "1" does not.
        if ("true".equals(skipCheckAdminDataRange)) {
            return;
        }

        // 是否需要执行权限校验
        String needExecutePermValidator = this.getOptionVariables().get("NEED_EXECUTE_PERM_VALIDATOR");

        // 不需要,则跳过
        if (!Objects.equals("1", needExecutePermValidator)) {
            // Reached when the flag is absent or is anything other than "1", so the checks run
            // only when a caller explicitly opts in.
            return;
        }

        // 批量操作校验
        Map<String, ExtendedDataEntity> extDataEntityMap = new HashMap<>(8);
        // Builds a lookup keyed by bill primary key; entities with a null or empty key are left
        // out and are never checked.
        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            if (null == extendedDataEntity) {
                continue;
            }
            Object billPkIdObj = extendedDataEntity.getBillPkId();
            if (null == billPkIdObj) {
                continue;
            }
            String billPkId = (String) billPkIdObj;
            if (StringUtils.isEmpty(billPkId)) {
                continue;
            }
            // A duplicate key keeps the later entity, so only that entity can receive an error
            // from the later lookups by key.
            extDataEntityMap.put(billPkId, extendedDataEntity);
        }

        // Parse failures of the JSON variables and failures of the cache or service calls all end
        // up here; the cause is only logged, and callers see the fixed message.
        try {
            this.delPermCheck(extDataEntityMap);
        } catch (Exception e) {
            log.error("UserDirectPermDetailDelValidator.validate error.", e);
            throw new KDBizException("UserDirectPermDetailDelValidator.validate error.");
        }
    }

    /**
     * 管理员数据范围校验: 用户/管控类型数据对象/业务应用
     * @param extDataEntityMap
     */
    private void delPermCheck(Map<String, ExtendedDataEntity> extDataEntityMap) throws Exception {

        // With no usable keys the method returns before any database query is made.
        Set<String> billPkIdSet = new HashSet<>(extDataEntityMap.keySet());
        if (null == billPkIdSet || billPkIdSet.isEmpty()) {
            return;
        }

        // Each map is filled only when the row holds a usable value, so a record takes part in
        // only those checks its row supports.
        Map<String,Long> billPkIdUserIdMap  = new HashMap<>(8);
        Map<String,Dim> billPkIdDimMap      = new HashMap<>(8);
        Map<String,String> billPkIdAppIdMap = new HashMap<>(8);

        // Fetches the subject and app columns of the records being deleted, filtered by primary
        // key; try-with-resources closes the DataSet even when a row fails.
        try (final DataSet ds =
                     QueryServiceHelper.queryDataSet(
                             "UserDirectPermDetailDelValidator.delPermCheck",
                             "perm_userpermdetail",
                             "id,user_id, dimtype, dimid_id, bizapp_id",
                             new QFilter[]{
                                     new QFilter("id", "in", billPkIdSet)
                             }, "")) {
            while (ds.hasNext()) {
                Row row = ds.next();

                String id = row.getString("id");
                // Rows whose id is not among the collected keys are ignored.
                ExtendedDataEntity extendedDataEntity = extDataEntityMap.get(id);
                if (null == extendedDataEntity) {
                    continue;
                }

                Object billPkIdObj = extendedDataEntity.getBillPkId();
                if (null == billPkIdObj) {
                    continue;
                }

                String billPkId = (String) billPkIdObj;
                if (StringUtils.isEmpty(billPkId)) {
                    continue;
                }

                // 用户数据范围校验
                Long userId = row.getLong("user_id");
                // A user id of 0 is treated as no user, so the user range check is skipped for
                // that record.
                if (null != userId && !Objects.equals(0L,userId)) {
                    billPkIdUserIdMap.put(billPkId, userId);
                }

                // 数据对象权限控制类型校验
                String dimType = row.getString("dimtype");
                Long dimId = row.getLong("dimid_id");
                // A data object counts only with a non-empty type and a positive id; a record with
                // type "T" and id 0 is left out of the control-type check.
                if (!StringUtils.isEmpty(dimType) && null != dimId && dimId > 0) {
                    billPkIdDimMap.put(billPkId, new Dim(dimType, dimId, false));
                }

                // 业务应用校验
                String appId = row.getString("bizapp_id");
                if (!StringUtils.isEmpty(appId)) {
                    billPkIdAppIdMap.put(billPkId, appId);
                }
            }
        }

        // 当前用户ID
        long currUserId = RequestContext.get().getCurrUserId();

        // 校验用户范围
        Map<String,String> variables = this.getOptionVariables();
        String adminChargeUser_allUserStr = variables.get("adminChargeUser_allUser");
        String adminChargeUser_userIDsStr = variables.get("adminChargeUser_userIDs");
        // Both variables may be empty, in which case checkUserRange queries the administrator's
        // user scope itself.
        this.checkUserRange(billPkIdUserIdMap, currUserId, adminChargeUser_allUserStr,adminChargeUser_userIDsStr);

        // 校验管控类型数据对象
        String permCtrlTypeMapStr           = variables.get("permCtrlTypeMap");
        String dimHasPermDimResultMapStr    = variables.get("dimHasPermDimResultMap");
        this.checkDimManageRange(billPkIdDimMap, currUserId, permCtrlTypeMapStr, dimHasPermDimResultMapStr);

        // 校验应用范围
        String adminChargeAppsStr = variables.get("adminChargeApps");
        // The checks run one after another, so one record can receive several error messages.
        this.checkAppRange(billPkIdAppIdMap, currUserId, adminChargeAppsStr);
    }

    /**
     * 应用范围校验:
     * billPkIdAppIdMap -> adminChargeApps
     * @param billPkIdAppIdMap
     * @param currUserId
     * @param adminChargeAppsStr
     * @throws Exception
     */
    private void checkAppRange(Map<String,String> billPkIdAppIdMap, long currUserId, String adminChargeAppsStr) throws Exception {
        if (null == billPkIdAppIdMap || billPkIdAppIdMap.isEmpty()) {
            return;
        }

        // An empty variable means the administrator's apps are read from AdminPermCache; otherwise
        // the string must be a JSON array of app id strings, or parsing throws.
        List<String> adminChargeApps = StringUtils.isEmpty(adminChargeAppsStr) ? AdminPermCache.getAdminChargeApps(currUserId, null) : new ObjectMapper().readValue(adminChargeAppsStr, new TypeReference<List<String>>() {});

        // 准备删除的业务应用
        Set<String> want2DelAppIdSet = billPkIdAppIdMap.values().stream().collect(Collectors.toSet());

        // 无权限的业务应用
        Sets.SetView<String> noPerm2DelAppIdSet = Sets.difference(want2DelAppIdSet, new HashSet<>(adminChargeApps));
        if(null == noPerm2DelAppIdSet || noPerm2DelAppIdSet.isEmpty()) {
            return;
        }

        // 准备删除的应用/无权限应用
        Map<String, App> appMap = AppHelper.getAppMap(noPerm2DelAppIdSet);

        // Walks every entity being validated, not just the mapped ones, so each error is attached
        // to the entity object the framework holds.
        for(ExtendedDataEntity value : dataEntities) {
            if(null == value || null == value.getBillPkId() || StringUtils.isEmpty((String) value.getBillPkId())) {
                continue;
            }
            String billPkId = (String) value.getBillPkId();
            String appId    = billPkIdAppIdMap.get(billPkId);
            App app         = appMap.get(appId);
            if(null == app || !noPerm2DelAppIdSet.contains(appId)) {
                continue;
            }
            // Setting the bill number to the primary key lets the message identify the failing
            // row.
            value.setBillNo(billPkId);
            this.addErrorMessage(value, String.format(ResManager.loadKDString("删除失败，应用“%1$s”不在管理员“应用管辖范围”内。","UserRoleDelValidator_2", "bos-permission-opplugin"), null == app ? "" : app.getAppName()));
        }
    }

    /**
     * 检查是否有列管主体范围内权限:
     * billPkIdDimMap -》 dim
     * @param currUserId
     * @param billPkIdDimMap
     */
    private void checkDimManageRange(Map<String,Dim> billPkIdDimMap, long currUserId, String permCtrlTypeMapStr, String dimHasPermDimResultMapStr) throws Exception {

        if(null == billPkIdDimMap || billPkIdDimMap.isEmpty()) {
            return;
        }

        // 准备删除的主体(user/dim)
        Set<Dim> want2DelDimSet = billPkIdDimMap.values().stream().collect(Collectors.toSet());
        if(null == want2DelDimSet || want2DelDimSet.isEmpty()) {
            return;
        }

        // 准备删除的主体 dimType: dimId
        Map<String,Set<Long>> want2DelDimTypeIdSetMap = new HashMap<>(8);
        // Groups ids by type, so for example (T1,5), (T1,7) and (T2,3) become {T1:[5,7], T2:[3]},
        // and the service is asked once per type.
        for(Dim dim : want2DelDimSet) {
            String dimType  = dim.getDimType();
            Long   dimId    = dim.getDimId();
            if(StringUtils.isEmpty(dimType) || null == dimId || Objects.equals(0L,dimId)) {
                continue;
            }
            want2DelDimTypeIdSetMap.computeIfAbsent(dim.getDimType(), k -> new HashSet<>(8)).add(dim.getDimId());
        }

        if(null == want2DelDimTypeIdSetMap || want2DelDimTypeIdSetMap.isEmpty()) {
            return;
        }

        // 无权限主体的错误信息 dimType:dimId:errorMsg
        Map<String, Map<Long,String>> dimErrorMsgMap = new HashMap<>(8);

        // 所有管控类型
        Map<String, PermCtrlType> permCtrlTypeMap = StringUtils.isEmpty(permCtrlTypeMapStr) ? IsoDimHelper.getEntPermCtrlTypeMap(null) : new ObjectMapper().readValue(permCtrlTypeMapStr, new TypeReference<HashMap<String, PermCtrlType>>() {});
        permCtrlTypeMap = null == permCtrlTypeMap ? new HashMap<>(0) : permCtrlTypeMap;

        // 是否具备授权管控类型&数据范围对应权限
        Map<String, GetHasPermPermCtrlObjResp> dimHasPermDimResultMap = StringUtils.isEmpty(dimHasPermDimResultMapStr) ? new HashMap<>(0) : new ObjectMapper().readValue(dimHasPermDimResultMapStr, new TypeReference<HashMap<String, GetHasPermPermCtrlObjResp>>() {});

        for(Map.Entry<String, Set<Long>> want2DelDimTypeIdSet : want2DelDimTypeIdSetMap.entrySet()) {

            String dimType              = want2DelDimTypeIdSet.getKey();
            Set<Long> want2DelDimIdSet  = want2DelDimTypeIdSet.getValue();

            if(StringUtils.isEmpty(dimType) || null == want2DelDimIdSet || want2DelDimIdSet.isEmpty()) {
                continue;
            }

            GetHasPermPermCtrlObjReq hasPermPermCtrlObjReq = new GetHasPermPermCtrlObjReq(dimType, currUserId, want2DelDimIdSet, null);
            // 优先使用传入的结果,否则查询管理员对该管控类型的权限
            GetHasPermPermCtrlObjResp hasPermDimResult = dimHasPermDimResultMap.get(dimType);
            // The request is built for every type but is used only when no precomputed result
            // exists for that type.
            hasPermDimResult = null == hasPermDimResult ? PermCtrlTypeService.getAdminHasPermPermCtrlObj(hasPermPermCtrlObjReq) : hasPermDimResult;

            // Full permission on a type lets every record of that type pass, whatever the ids.
            if(hasPermDimResult.isHasAllDimPerm()) {
                continue;
            }

            Set<Dim> hasPermDimSet      = hasPermDimResult.getHasPermDimSet();
            // Ids are compared only within the current type, so id 5 of one type never grants id 5
            // of another.
            Set<Long> hasPermDimIdSet   = null == hasPermDimSet ? new HashSet<>(0) : hasPermDimSet.stream().map(Dim::getDimId).collect(Collectors.toSet());

            // 获取无权限管理的主体Id列表
            Sets.SetView<Long> noPerm2DelDimIdSet = Sets.difference(want2DelDimIdSet, hasPermDimIdSet);
            if(null == noPerm2DelDimIdSet || noPerm2DelDimIdSet.isEmpty()) {
                continue;
            }
            // 主体(人员)不存在处理
            Map<Long, kd.bos.permission.cache.model.Dim> dimMap = IsoDimHelper.getDimMap(new ArrayList<>(noPerm2DelDimIdSet), dimType);
            for(Long one : noPerm2DelDimIdSet) {

                kd.bos.permission.cache.model.Dim dim = dimMap.get(one);
                if(null == dim) {
                    continue;
                }

                String innerDimType  = dim.getDimType();
                Long   innerDimId    = dim.getDimId();
                if(StringUtils.isEmpty(innerDimType) || null == innerDimId || Objects.equals(0L,innerDimId)) {
                    continue;
                }
                String dimName  = null == dim ? "" : dim.getDimName();
                String dimTypeName = null == permCtrlTypeMap.get(dimType) ? "" : permCtrlTypeMap.get(dimType).getName();

                // %1$s名称:用户/业务对象
                dimErrorMsgMap.computeIfAbsent(innerDimType, k -> new HashMap<>(8))
                        .put(innerDimId, String.format(ResManager.loadKDString("删除失败，%1$s“%2$s”不在管理员“%3$s管辖范围”内。",
                                "UserRoleDelValidator_1", "bos-permission-opplugin"), dimTypeName, dimName, dimTypeName));
            }
        }

        // Nothing to report means no entity is visited.
        if(null == dimErrorMsgMap || dimErrorMsgMap.isEmpty()) {
            return;
        }

        // 填充错误信息
        for(ExtendedDataEntity value : dataEntities) {

            if(null == value || null == value.getBillPkId() || StringUtils.isEmpty(String.valueOf(value.getBillPkId()))) {
                continue;
            }

            String billPkId = String.valueOf(value.getBillPkId());
            // Entities without a usable subject were never part of this check and are skipped.
            Dim dim         = billPkIdDimMap.get(billPkId);
            if(null == dim || StringUtils.isEmpty(dim.getDimType()) || null == dim.getDimId() || Objects.equals(0L, dim.getDimId())) {
                continue;
            }

            String dimType = dim.getDimType();
            Map<Long, String> dimIdErrorMsgMap = dimErrorMsgMap.get(dimType);
            if(null == dimIdErrorMsgMap || dimIdErrorMsgMap.isEmpty()) {
                continue;
            }

            Long dimId = dim.getDimId();
            // Records whose subject passed keep no message from this check.
            if(!dimIdErrorMsgMap.containsKey(dimId)) {
                continue;
            }

            String errorMsg = dimIdErrorMsgMap.get(dimId);

            // As in the app check, the primary key becomes the bill number so the message points
            // at the row.
            value.setBillNo(billPkId);
            this.addErrorMessage(value, errorMsg);
        }
    }

    /**
     * 校验用户数据管辖范围
     * billPkIdUserIdMap -》 userId
     * @param currUserId
     * @param billPkIdUserIdMap
     * @throws Exception
     */
    private void checkUserRange(Map<String, Long> billPkIdUserIdMap, long currUserId, String adminChargeUser_allUserStr, String adminChargeUser_userIDsStr) throws Exception {

        if(null == billPkIdUserIdMap || billPkIdUserIdMap.isEmpty()) {
            return;
        }

        // 获取当前管理员用户数据范围
        UserScopeResult adminChargeUser;
        // The service is queried only when both variables are empty; if either one is set, the
        // scope is built solely from the variables.
        if(StringUtils.isEmpty(adminChargeUser_allUserStr) && StringUtils.isEmpty(adminChargeUser_userIDsStr)) {
            adminChargeUser = getPermissionService().getAdminChargeUser(currUserId, false);
        } else {
            // Any non-empty value other than "0" grants all users, so "1" or "true" does; an
            // absent value with a user list given means not all.
            boolean allUser = !StringUtils.isEmpty(adminChargeUser_allUserStr) && !Objects.equals("0", adminChargeUser_allUserStr);
            // The user list must be a JSON array of numeric ids; an empty string gives an empty
            // list, so every target user then lacks permission.
            List<Long> userIDs = StringUtils.isEmpty(adminChargeUser_userIDsStr) ? new ArrayList<>(0) : new ObjectMapper().readValue(adminChargeUser_userIDsStr, new TypeReference<List<Long>>() {});
            adminChargeUser = new UserScopeResultImpl(allUser, userIDs);
        }

        // 允许所有人员
        if(adminChargeUser.isAllUser()) {
            return;
        }

        // 获取管控人员列表
        List<Long> chargeUserList = adminChargeUser.getUserIDs();

        // 准备删除的用户
        Set<Long> want2DelUserIdSet = billPkIdUserIdMap.values().stream().collect(Collectors.toSet());

        // 无权限管理的用户
        Sets.SetView<Long> noPerm2DelUserIdSet = Sets.difference(want2DelUserIdSet, new HashSet<>(chargeUserList));
        if(null == noPerm2DelUserIdSet || noPerm2DelUserIdSet.isEmpty()) {
            return;
        }

        // 用户不存在处理
        Map<Long, User> userInfoMap = UserHelper.getUserInfoMapByIds(noPerm2DelUserIdSet, RequestContext.get().getLang().name());
        for(ExtendedDataEntity value : dataEntities) {

            if(null == value || null == value.getBillPkId() || StringUtils.isEmpty((String) value.getBillPkId())) {
                continue;
            }

            String billPkId = (String) value.getBillPkId();
            Long userId    = billPkIdUserIdMap.get(billPkId);
            User user      = userInfoMap.get(userId);
            if(null == user || !noPerm2DelUserIdSet.contains(userId)) {
                continue;
            }
            value.setBillNo(billPkId);
            this.addErrorMessage(value, String.format(ResManager.loadKDString("删除失败，人员“%1$s”不在管理员“行政组织管辖范围”或“例外人员”内。",
                    "UserRoleDelValidator_0", "bos-permission-opplugin"), null == user ? "" : user.getFtruename()));
        }
    }

    /**
     * Resolves the permission service through the factory, using it as
     * AbstractPermissionServiceImpl; called only when no precomputed user scope is supplied.
     */
    private static AbstractPermissionServiceImpl getPermissionService() {
        return (AbstractPermissionServiceImpl) PermissionServiceImplFactory.getImpl(null);
    }
}
