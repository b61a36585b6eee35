/*
 * Blocks deletion of direct-permission detail rows when the row's user, dimension or business app
 * lies outside what the current administrator is in charge of. validate gathers the entities being
 * deleted, keyed by bill primary key. delPermCheck loads each row's user, dimension and app from
 * perm_direct_disperm in one query, then runs the user, dimension and app checks in that order.
 * Each check can take precomputed values from the operation's option variables as strings (JSON
 * for collections) and otherwise computes them through caches or services. A failed check attaches
 * an error to the entity and relabels the entity with its row number from permPkRowNumMap.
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
 *   校验逻辑：不能删除当前人管理范围外的授权明细
 */
public class UserDisPermDetailDelValidator extends AbstractValidator {

    /**
     * Records the real cause before validate replaces it with a generic business exception.
     */
    private static final Log log = LogFactory.getLog(UserDisPermDetailDelValidator.class);

    // 获取参数map
    private Map<String, String> getOptionVariables() {
        // getVariables may return null; an empty map lets every caller use get without null
        // checks, and each missing variable then falls back to a computed value.
        Map<String, String> variables = this.getOption().getVariables();
        variables = null == variables ? new HashMap<>(8) : variables;
        return variables;
    }

    @Override
    public void validate() {
        // map的 key=单据id  value=数据包
        Map<String, ExtendedDataEntity> extDataEntityMap = new HashMap<>(8);
        // Entities without a non-empty bill primary key are left out of the map, so none of the
        // checks examine them; a duplicate key keeps the later entity.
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
            extDataEntityMap.put(billPkId, extendedDataEntity);
        }
        // Any failure, including a malformed JSON option variable or a failing cache or service
        // call, is logged with its cause and rethrown as a KDBizException with a fixed message, so
        // the delete fails instead of going through unchecked.
        try {
            delPermCheck(extDataEntityMap);
        } catch (Exception e) {
            log.error("UserDisPermDetailDelValidator.validate error.", e);
            throw new KDBizException("UserDisPermDetailDelValidator.validate error.");
        }
    }

    // 删除权限校验
    private void delPermCheck(Map<String, ExtendedDataEntity> extDataEntityMap) throws Exception {
        Set<String> billPkIdSet = new HashSet<>(extDataEntityMap.keySet());
        if (null == billPkIdSet || billPkIdSet.isEmpty()) {
            return;
        }
        Map<String, Long> billPkIdUserIdMap = new HashMap<>(8);
        Map<String, Dim> billPkIdDimMap = new HashMap<>(8);
        Map<String, String> billPkIdAppIdMap = new HashMap<>(8);
        // One query loads every row whose id is in the key set; each row is matched back to its
        // entity by id, and rows with no matching entity are skipped.
        try(DataSet ds = QueryServiceHelper.queryDataSet(
                "UserDisPermDetailDelValidator.delPermCheck",
                "perm_direct_disperm",
                "id,user_id, dimtype, dimid_id, bizapp_id",
                new QFilter[]{
                        new QFilter("id", "in", billPkIdSet)
                }, "")) {
            while (ds.hasNext()) {
                Row row = ds.next();
                String id = row.getString("id");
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
                // A null or zero user id means the row has no user, so it is left out of the user
                // range check.
                Long userId = row.getLong("user_id");
                if (null != userId && !Objects.equals(0L, userId)) {
                    billPkIdUserIdMap.put(billPkId, userId);
                }
                String dimType = row.getString("dimtype");
                Long dimId = row.getLong("dimid_id");
                // A dimension is recorded only when its type is non-empty and its id is positive;
                // otherwise the row skips the dimension check.
                if (!StringUtils.isEmpty(dimType) && (null != dimId && dimId > 0L)) {
                    billPkIdDimMap.put(billPkId, new Dim(dimType, dimId, false));
                }
                String appId = row.getString("bizapp_id");
                if (!StringUtils.isEmpty(appId)) {
                    billPkIdAppIdMap.put(billPkId, appId);
                }
            }
        }

        // The administrator whose charge scope every check compares against.
        long currUserId = RequestContext.get().getCurrUserId();

        // 获取操作参数
        Map<String, String> variables = this.getOptionVariables();

        // Optional JSON object mapping bill primary key to a zero-based row index, used only to
        // label error messages; without it every label reads row 0.
        String permPkRowNumMapStr = variables.get("permPkRowNumMap");
        Map<String, Integer> permPkRowNumMap;
        if (StringUtils.isEmpty(permPkRowNumMapStr)) {
            permPkRowNumMap = new HashMap<>(0);
        } else {
            permPkRowNumMap = new ObjectMapper().readValue(permPkRowNumMapStr, new TypeReference<HashMap<String, Integer>>() {
            });
        }

        String adminChargeUser_allUserStr = variables.get("adminChargeUser_allUser");
        String adminChargeUser_userIDsStr = variables.get("adminChargeUser_userIDs");
        // The checks run one after another without stopping, so one entity can collect messages
        // from the user, dimension and app checks.
        checkUserRange(billPkIdUserIdMap, currUserId, permPkRowNumMap, adminChargeUser_allUserStr, adminChargeUser_userIDsStr);

        String permCtrlTypeMapStr = variables.get("permCtrlTypeMap");
        String dimHasPermDimResultMapStr = variables.get("dimHasPermDimResultMap");
        checkDimManageRange(billPkIdDimMap, currUserId, permPkRowNumMap, permCtrlTypeMapStr, dimHasPermDimResultMapStr);

        String adminChargeAppsStr = variables.get("adminChargeApps");
        checkAppRange(billPkIdAppIdMap, currUserId, permPkRowNumMap, adminChargeAppsStr);
    }

    /**
     * Rejects rows whose business app is not among the administrator's charge apps.
     */
    private void checkAppRange(Map<String, String> billPkIdAppIdMap, long currUserId, Map<String, Integer> permPkRowNumMap, String adminChargeAppsStr) throws Exception {
        if (null == billPkIdAppIdMap || billPkIdAppIdMap.isEmpty()) {
            return;
        }
        List<String> adminChargeApps;
        // Without the adminChargeApps variable the list comes from AdminPermCache; otherwise it is
        // read as a JSON array of app ids.
        if (StringUtils.isEmpty(adminChargeAppsStr)) {
            adminChargeApps = AdminPermCache.getAdminChargeApps(currUserId, null);
        } else {
            adminChargeApps = new ObjectMapper().readValue(adminChargeAppsStr, new TypeReference<List<String>>() {
            });
        }

        Set<String> want2DelAppIdSet = billPkIdAppIdMap.values().stream().collect(Collectors.toSet());
        // Set difference gives the app ids out of scope, e.g. rows with apps {a, b} and charge
        // list [a] leave {b}.
        Sets.SetView<String> noPerm2DelAppIdSet = Sets.difference(want2DelAppIdSet, new HashSet<>(adminChargeApps));
        if (null == noPerm2DelAppIdSet || noPerm2DelAppIdSet.isEmpty()) {
            return;
        }

        // Names are looked up only for out-of-scope apps, for the message text.
        Map<String, App> appMap = AppHelper.getAppMap(noPerm2DelAppIdSet);

        // Walks all entities; one whose app is in scope, absent, or not found by AppHelper gets no
        // message.
        for (ExtendedDataEntity value : this.dataEntities) {
            if (null == value || null == value.getBillPkId() || StringUtils.isEmpty((String) value.getBillPkId())) {
                continue;
            }

            String billPkId = (String) value.getBillPkId();
            String appId = billPkIdAppIdMap.get(billPkId);

            App app = appMap.get(appId);
            if (null == app || !noPerm2DelAppIdSet.contains(appId)) {
                continue;
            }

            // Label is the stored index plus one, or 0 when the entity has no index, e.g. index 4
            // gives row 5; setBillNo replaces the bill number so the error shows that label.
            value.setBillNo(String.format(ResManager.loadKDString("第%1$s行", "UserRoleDelValidator_4", "bos-permission-opplugin"), (null == permPkRowNumMap.get(billPkId) ? 0 : permPkRowNumMap.get(billPkId) + 1)));
            this.addErrorMessage(value,
                    String.format(
                            ResManager.loadKDString("删除失败，应用“%1$s”不在管理员“应用管辖范围”内。", "UserRoleDelValidator_2", "bos-permission-opplugin"),
                            null == app ? "" : app.getAppName()
                    )
            );
        }
    }

    /**
     * Rejects rows whose dimension value is outside the administrator's range for that dimension
     * type.
     */
    private void checkDimManageRange(Map<String, Dim> billPkIdDimMap, long currUserId, Map<String, Integer> permPkRowNumMap, String permCtrlTypeMapStr, String dimHasPermDimResultMapStr) throws Exception {
        if (null == billPkIdDimMap || billPkIdDimMap.isEmpty()) {
            return;
        }
        Set<Dim> want2DelDimSet = billPkIdDimMap.values().stream().collect(Collectors.toSet());
        if (null == want2DelDimSet || want2DelDimSet.isEmpty()) {
            return;
        }
        // Grouping ids by type lets the permission lookup run once per type instead of once per
        // row.
        Map<String, Set<Long>> want2DelDimTypeIdSetMap = new HashMap<>(8);
        for (Dim dim : want2DelDimSet) {
            String dimType = dim.getDimType();
            Long dimId = dim.getDimId();
            if (StringUtils.isEmpty(dimType) || null == dimId || Objects.equals(0L, dimId)) {
                continue;
            }
            want2DelDimTypeIdSetMap.computeIfAbsent(dim.getDimType(), k -> new HashSet<>(8)).add(dim.getDimId());
        }
        if (null == want2DelDimTypeIdSetMap || want2DelDimTypeIdSetMap.isEmpty()) {
            return;
        }

        Map<String, Map<Long, String>> dimErrorMsgMap = new HashMap<>(8);

        // Used only for the display name of a dimension type; fallback comes from IsoDimHelper,
        // and a null result is treated as empty so names default to "".
        Map<String, PermCtrlType> permCtrlTypeMap;
        if (StringUtils.isEmpty(permCtrlTypeMapStr)) {
            permCtrlTypeMap = IsoDimHelper.getEntPermCtrlTypeMap(null);
        } else {
            permCtrlTypeMap = new ObjectMapper().readValue(permCtrlTypeMapStr, new TypeReference<HashMap<String, PermCtrlType>>() {
            });
        }
        permCtrlTypeMap = null == permCtrlTypeMap ? new HashMap<>(0) : permCtrlTypeMap;

        // Optional precomputed permission results keyed by dimension type; a type missing from it
        // is queried through PermCtrlTypeService.
        Map<String, GetHasPermPermCtrlObjResp> dimHasPermDimResultMap;
        if (StringUtils.isEmpty(dimHasPermDimResultMapStr)) {
            dimHasPermDimResultMap = new HashMap<>(0);
        } else {
            dimHasPermDimResultMap = new ObjectMapper().readValue(dimHasPermDimResultMapStr, new TypeReference<HashMap<String, GetHasPermPermCtrlObjResp>>() {
            });
        }

        for (Map.Entry<String, Set<Long>> want2DelDimTypeIdSet : want2DelDimTypeIdSetMap.entrySet()) {
            String dimType = want2DelDimTypeIdSet.getKey();
            Set<Long> want2DelDimIdSet = want2DelDimTypeIdSet.getValue();
            if (StringUtils.isEmpty(dimType) || null == want2DelDimIdSet || want2DelDimIdSet.isEmpty()) {
                continue;
            }
            GetHasPermPermCtrlObjReq hasPermPermCtrlObjReq = new GetHasPermPermCtrlObjReq(dimType, currUserId, want2DelDimIdSet, null);
            GetHasPermPermCtrlObjResp hasPermDimResult;
            if (null == (hasPermDimResult = dimHasPermDimResultMap.get(dimType))) {
                hasPermDimResult = PermCtrlTypeService.getAdminHasPermPermCtrlObj(hasPermPermCtrlObjReq);
            }
            // Permission over all values of this type lets every requested id pass.
            if (hasPermDimResult.isHasAllDimPerm()) {
                continue;
            }
            Set<Dim> hasPermDimSet = hasPermDimResult.getHasPermDimSet();
            // Only the ids of the permitted dims are compared, within the current type; a null set
            // means no id is permitted.
            Set<Long> hasPermDimIdSet = null == hasPermDimSet ? new HashSet<>(0) : hasPermDimSet.stream().map(Dim::getDimId).collect(Collectors.toSet());
            // E.g. wanted {10, 11, 12} with permitted {10} leaves {11, 12}.
            Sets.SetView<Long> noPerm2DelDimIdSet = Sets.difference(want2DelDimIdSet, hasPermDimIdSet);
            if (null == noPerm2DelDimIdSet || noPerm2DelDimIdSet.isEmpty()) {
                continue;
            }
            // Ids that getDimMap cannot resolve, or that resolve to an empty type or zero id,
            // produce no message and so do not block the delete.
            Map<Long, kd.bos.permission.cache.model.Dim> dimMap = IsoDimHelper.getDimMap(new ArrayList<>(noPerm2DelDimIdSet), dimType);
            for (Long one : noPerm2DelDimIdSet) {
                kd.bos.permission.cache.model.Dim dim = dimMap.get(one);
                if (null == dim) {
                    continue;
                }
                String innerDimType = dim.getDimType();
                Long innerDimId = dim.getDimId();
                if (StringUtils.isEmpty(innerDimType) || null == innerDimId || Objects.equals(0L, innerDimId)) {
                    continue;
                }
                String dimName = null == dim ? "" : dim.getDimName();
                String dimTypeName = null == permCtrlTypeMap.get(dimType) ? "" : permCtrlTypeMap.get(dimType).getName();
                // Messages are keyed by the resolved dim's type and then its id; the type name
                // fills both the first and last placeholders.
                dimErrorMsgMap.computeIfAbsent(innerDimType, k -> new HashMap<>(8))
                        .put(innerDimId, String.format(
                                ResManager.loadKDString("删除失败，%1$s“%2$s”不在管理员“%3$s管辖范围”内。", "UserRoleDelValidator_1", "bos-permission-opplugin"),
                                dimTypeName, dimName, dimTypeName)
                        );
            }
        }

        if (null == dimErrorMsgMap || dimErrorMsgMap.isEmpty()) {
            return;
        }

        // Second pass maps each entity to its dimension and adds the stored message when that type
        // and id pair is out of range.
        for (ExtendedDataEntity value : this.dataEntities) {
            if (null == value || null == value.getBillPkId() || StringUtils.isEmpty(String.valueOf(value.getBillPkId()))) {
                continue;
            }
            String billPkId = String.valueOf(value.getBillPkId());
            Dim dim = billPkIdDimMap.get(billPkId);
            if (null == dim || StringUtils.isEmpty(dim.getDimType()) || null == dim.getDimId() || Objects.equals(0L, dim.getDimId())) {
                continue;
            }
            String dimType = dim.getDimType();
            Map<Long, String> dimIdErrorMsgMap = dimErrorMsgMap.get(dimType);
            if (null == dimIdErrorMsgMap || dimIdErrorMsgMap.isEmpty()) {
                continue;
            }
            Long dimId = dim.getDimId();
            if (dimIdErrorMsgMap.containsKey(dimId)) {
                String errorMsg = dimIdErrorMsgMap.get(dimId);
                value.setBillNo(String.format(ResManager.loadKDString("第%1$s行", "UserRoleDelValidator_4", "bos-permission-opplugin"), (null == permPkRowNumMap.get(billPkId) ? 0 : permPkRowNumMap.get(billPkId) + 1)));
                this.addErrorMessage(value, errorMsg);
            }
        }
    }

    /**
     * Rejects rows whose user is outside the administrator's charged users.
     */
    private void checkUserRange(Map<String, Long> billPkIdUserIdMap, long currUserId, Map<String, Integer> permPkRowNumMap, String adminChargeUser_allUserStr, String adminChargeUser_userIDsStr) throws Exception {
        if (null == billPkIdUserIdMap || billPkIdUserIdMap.isEmpty()) {
            return;
        }
        final UserScopeResult adminChargeUser;
        // When both variables are absent the scope comes from the permission service; otherwise it
        // is built from them, a missing one defaulting to not all users or an empty list.
        if (StringUtils.isEmpty(adminChargeUser_allUserStr) && StringUtils.isEmpty(adminChargeUser_userIDsStr)) {
            adminChargeUser = getPermissionService().getAdminChargeUser(currUserId, false);
        } else {
            // Any non-empty value other than "0" counts as all users, e.g. "1" or "true".
            boolean allUser = !StringUtils.isEmpty(adminChargeUser_allUserStr) && !Objects.equals("0", adminChargeUser_allUserStr);
            List<Long> userIDs;
            if (StringUtils.isEmpty(adminChargeUser_userIDsStr)) {
                userIDs = new ArrayList<>(0);
            } else {
                userIDs = new ObjectMapper().readValue(adminChargeUser_userIDsStr, new TypeReference<List<Long>>() {
                });
            }
            adminChargeUser = new UserScopeResultImpl(allUser, userIDs);
        }
        // An administrator in charge of all users passes every row.
        if (adminChargeUser.isAllUser()) {
            return;
        }
        List<Long> chargeUserList = adminChargeUser.getUserIDs();

        Set<Long> want2DelUserIdSet = billPkIdUserIdMap.values().stream().collect(Collectors.toSet());
        // Users in the rows but not in the charge list, e.g. rows for {7, 8} with charge list [7]
        // leave {8}.
        Sets.SetView<Long> noPerm2DelUserIdSet = Sets.difference(want2DelUserIdSet, new HashSet<>(chargeUserList));
        if (null == noPerm2DelUserIdSet || noPerm2DelUserIdSet.isEmpty()) {
            return;
        }

        // User info is fetched only for out-of-scope users, in the request's language, to supply
        // the true name for the message.
        Map<Long, User> userInfoMap = UserHelper.getUserInfoMapByIds(noPerm2DelUserIdSet, RequestContext.get().getLang().name());
        // An entity whose user is in scope, absent, or not found gets no message.
        for (ExtendedDataEntity value : this.dataEntities) {
            if (null == value || null == value.getBillPkId() || StringUtils.isEmpty((String) value.getBillPkId())) {
                continue;
            }
            String billPkId = (String) value.getBillPkId();
            Long userId = billPkIdUserIdMap.get(billPkId);

            User user = userInfoMap.get(userId);
            if (null == user || !noPerm2DelUserIdSet.contains(userId)) {
                continue;
            }

            value.setBillNo(String.format(ResManager.loadKDString("第%1$s行", "UserRoleDelValidator_4", "bos-permission-opplugin"), (null == permPkRowNumMap.get(billPkId) ? 0 : permPkRowNumMap.get(billPkId) + 1)));
            this.addErrorMessage(value,
                    String.format(
                            ResManager.loadKDString("删除失败，人员“%1$s”不在管理员“行政组织管辖范围”或“例外人员”内。", "UserRoleDelValidator_0", "bos-permission-opplugin"),
                            null == user ? "" : user.getFtruename()
                    )
            );
        }
    }

    /**
     * The factory's implementation is cast to reach getAdminChargeUser, which checkUserRange calls
     * when no scope variables are supplied.
     */
    private static AbstractPermissionServiceImpl getPermissionService() {
        return (AbstractPermissionServiceImpl) PermissionServiceImplFactory.getImpl(null);
    }
}
