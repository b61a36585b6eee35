/*
 * Blocks deletion of user-role permission rows (entity perm_userrole_multype) whose user or
 * business object lies outside the current administrator's scope. validate gathers the entities by
 * bill primary key; delPermCheck loads each row's user and dimension, then runs checkUserRange and
 * checkDimManageRange, and each attaches a row-numbered error to the offending entity. Operation
 * variables may carry precomputed JSON for the administrator's scope, control types, permitted
 * dimensions and row indexes; when absent, the scope, control types and permitted dimensions are
 * fetched from permission services. Any failure during checking is logged and rethrown as a
 * generic business exception.
 */
package kd.bos.permission.opplugin.validator.del.userrole;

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
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.model.perm.Dim;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.req.permctrltype.GetHasPermPermCtrlObjReq;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermPermCtrlObjResp;
import kd.bos.permission.service.AbstractPermissionServiceImpl;
import kd.bos.permission.service.permctrltype.PermCtrlTypeService;
import kd.bos.permission.util.PermissionServiceImplFactory;
import kd.bos.servicehelper.QueryServiceHelper;

public class UserRoleDelValidator extends AbstractValidator {
    private static final Log log = LogFactory.getLog(UserRoleDelValidator.class);

    /**
     * Falls back to a fresh empty map when the option has no variables, so callers can call get
     * without a null check; that map is not stored back on the option.
     */
    private Map<String, String> getOptionVariables() {
        Map<String, String> variables = getOption().getVariables();
        variables = null == variables ? new HashMap<>(8) : variables;
        return variables;
    }

    @Override
    public void validate() {
        //billPkId:单据主键ID   extendedDataEntity:对应的实体对象
        Map<String, ExtendedDataEntity> extDataEntityMap = new HashMap<>(8);
        // Indexes entities by bill primary key, skipping null entities and null or empty keys;
        // keys are cast to String here, outside the try block below, and a later entity with the
        // same key replaces an earlier one.
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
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
        // Any failure, including a malformed JSON variable, is logged with its cause and replaced
        // by a KDBizException carrying only a fixed message.
        try {
            //删除校验
            delPermCheck(extDataEntityMap);
        } catch (Exception e) {
            log.error("UserRoleDelValidator.validate error.", e);
            throw new KDBizException("UserRoleDelValidator.validate error.");
        }
    }

    /**
     * 删除校验
     */
    private void delPermCheck(Map<String, ExtendedDataEntity> extDataEntityMap) throws Exception {
        // Copies the keys into a separate set that is then passed to the query filter below.
        Set<String> billPkIdSet = new HashSet<>(extDataEntityMap.keySet());
        if (null == billPkIdSet || billPkIdSet.isEmpty()) {
            return;
        }
        Map<String, Long> billPkIdUserIdMap = new HashMap<>(8);//billPkId:userId
        Map<String, Dim> billPkIdDimMap = new HashMap<>(8);//billPkId:dim
        // A single query fetches every row whose id is in the key set; try-with-resources closes
        // the DataSet even if reading a row throws.
        try (DataSet ds = QueryServiceHelper.queryDataSet("UserRoleDelValidator.delPermCheck", "perm_userrole_multype", "id,user_id, "
                        + "itemclasstypefield, itemclass_id",
                new QFilter[]{new QFilter("id", "in", billPkIdSet)}, "")) {
            while (ds.hasNext()) {
                Row row = ds.next();
                String id = row.getString("id");//单据主键ID
                // Rows are matched back to their entity through the map, so ids returned by the
                // query that have no entity are ignored.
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
                Long userId = row.getLong("user_id");
                // A zero user id counts as no user, so such a row gets no user-scope check.
                if (null != userId && !Objects.equals(0L, userId)) {
                    billPkIdUserIdMap.put(billPkId, userId);
                }
                String dimType = row.getString("itemclasstypefield");
                Long dimId = row.getLong("itemclass_id");
                // The user entry is recorded before this check, so a row without a valid dimension
                // type or positive dimension id still gets the user-scope check and only skips the
                // dimension check.
                if (StringUtils.isEmpty(dimType) || null == dimId || dimId <= 0L) {
                    continue;
                }
                billPkIdDimMap.put(billPkId, new Dim(dimType, dimId, false));
            }
        }
        // The caller of the operation is the administrator whose scope is checked.
        long currUserId = RequestContext.get().getCurrUserId();
        Map<String, String> variables = getOptionVariables();
        String permPkRowNumMapStr = variables.get("permPkRowNumMap");//billPkId:rowNum
        // Expects a JSON object of bill key to zero-based row index, e.g. {"k1":2} labels k1 as
        // row 3 in messages; without it, every label shows row 0.
        Map<String, Integer> permPkRowNumMap = StringUtils.isEmpty(permPkRowNumMapStr) ? new HashMap<>(0) :
                new ObjectMapper().readValue(permPkRowNumMapStr, new TypeReference<HashMap<String, Integer>>() {
                });
        //操作参数中传入的管理员“行政组织管辖范围、例外人员”详情
        String adminChargeUser_allUserStr = variables.get("adminChargeUser_allUser");
        // Together these two variables describe the administrator's user scope; if both are empty
        // the scope is queried instead.
        String adminChargeUser_userIDsStr = variables.get("adminChargeUser_userIDs");
        //校验“用户”范围
        checkUserRange(billPkIdUserIdMap, currUserId, permPkRowNumMap, adminChargeUser_allUserStr, adminChargeUser_userIDsStr);
        //操作参数中传入的权限控制维度信息
        String permCtrlTypeMapStr = variables.get("permCtrlTypeMap");//dimType:PermCtrlType
        //dimHasPermDimResultMap:dimType:GetHasPermPermCtrlObjResp
        String dimHasPermDimResultMapStr = variables.get("dimHasPermDimResultMap");
        //校验“业务对象”范围
        checkDimManageRange(billPkIdDimMap, currUserId, permPkRowNumMap, permCtrlTypeMapStr, dimHasPermDimResultMapStr);
    }

    /**
     * 管理员“业务对象”范围校验
     */
    private void checkDimManageRange(Map<String, Dim> billPkIdDimMap, long currUserId, Map<String, Integer> permPkRowNumMap,
                                     String permCtrlTypeMapStr, String dimHasPermDimResultMapStr) throws Exception {
        if (null == billPkIdDimMap || billPkIdDimMap.isEmpty()) {
            return;
        }
        // Collects the rows' dimensions into a set so that each dimension is considered once per
        // type.
        Set<Dim> want2DelDimSet = billPkIdDimMap.values().stream().collect(Collectors.toSet());
        if (null == want2DelDimSet || want2DelDimSet.isEmpty()) {
            return;
        }
        // Groups dimension ids by type, e.g. rows (org,5), (org,7), (dept,5) give {org:[5,7],
        // dept:[5]}, so each type needs only one permission lookup.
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
        // Error texts are keyed by the dimension type reported by IsoDimHelper and then by
        // dimension id, and are matched back to entities after the loop.
        Map<String, Map<Long, String>> dimErrorMsgMap = new HashMap<>(8);//dimType:dimId:errorMsg
        //优先使用操作参数中的权限控制维度信息，否则获取企业范围下的权限控制维度信息
        Map<String, PermCtrlType> permCtrlTypeMap = StringUtils.isEmpty(permCtrlTypeMapStr) ? IsoDimHelper.getEntPermCtrlTypeMap(null) :
                new ObjectMapper().readValue(permCtrlTypeMapStr, new TypeReference<HashMap<String, PermCtrlType>>() {
                });
        // An empty map means every type name resolves to an empty string in messages.
        permCtrlTypeMap = null == permCtrlTypeMap ? new HashMap<>(0) : permCtrlTypeMap;
        //管理员有权限的“业务对象”
        Map<String, GetHasPermPermCtrlObjResp> dimHasPermDimResultMap = StringUtils.isEmpty(dimHasPermDimResultMapStr) ?
                new HashMap<>(0) : new ObjectMapper().readValue(dimHasPermDimResultMapStr, new TypeReference<HashMap<String,
                GetHasPermPermCtrlObjResp>>() {
        });
        // For each type, a permission response passed in the variables takes precedence; otherwise
        // the service is asked which of the wanted ids the current administrator may manage.
        for (Map.Entry<String, Set<Long>> want2DelDimTypeIdSet : want2DelDimTypeIdSetMap.entrySet()) {
            String dimType = want2DelDimTypeIdSet.getKey();
            Set<Long> want2DelDimIdSet = want2DelDimTypeIdSet.getValue();
            if (StringUtils.isEmpty(dimType) || null == want2DelDimIdSet || want2DelDimIdSet.isEmpty()) {
                continue;
            }
            GetHasPermPermCtrlObjReq hasPermPermCtrlObjReq = new GetHasPermPermCtrlObjReq(dimType, currUserId,
                    want2DelDimIdSet, null);
            GetHasPermPermCtrlObjResp hasPermDimResult = dimHasPermDimResultMap.get(dimType);
            hasPermDimResult = null == hasPermDimResult ? PermCtrlTypeService.getAdminHasPermPermCtrlObj(hasPermPermCtrlObjReq) :
                    hasPermDimResult;
            // If the administrator has permission on every object of this type, no row of this
            // type fails.
            if (!hasPermDimResult.isHasAllDimPerm()) {
                Set<Dim> hasPermDimSet = hasPermDimResult.getHasPermDimSet();
                Set<Long> hasPermDimIdSet = null == hasPermDimSet ? new HashSet<>(0) :
                        hasPermDimSet.stream().map(Dim::getDimId).collect(Collectors.toSet());
                //管理员要删除的权限数据中不在管理员有权限的业务对象范围内dimId集合
                Sets.SetView<Long> noPerm2DelDimIdSet = Sets.difference(want2DelDimIdSet, hasPermDimIdSet);
                // The difference is a live view of wanted minus permitted, e.g. wanted {5,7} and
                // permitted {5} leave {7}; an empty result means this type passes.
                if (null == noPerm2DelDimIdSet || noPerm2DelDimIdSet.isEmpty()) {
                    continue;
                }
                //获取管理员无权限业务对象信息
                Map<Long, kd.bos.permission.cache.model.Dim> dimMap = IsoDimHelper.getDimMap(new ArrayList<>(noPerm2DelDimIdSet), dimType);
                // Ids that IsoDimHelper cannot resolve, or resolves without a type or id, produce
                // no error, so their rows pass.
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
                    // The control type's display name fills both the object-kind and the
                    // scope-name slots of the message.
                    String dimTypeName = null == permCtrlTypeMap.get(dimType) ? "" : permCtrlTypeMap.get(dimType).getName();
                    // The message is stored under the type from the resolved dimension, which has
                    // to equal the row's own type for the lookup in the loop below to find it.
                    dimErrorMsgMap.computeIfAbsent(innerDimType, k -> new HashMap<>(8)).put(innerDimId, String.format(ResManager.loadKDString(
                            "删除失败，%1$s“%2$s”不在管理员“%3$s管辖范围”内。", "UserRoleDelValidator_1", "bos-permission-opplugin", new Object[0]),
                            dimTypeName, dimName, dimTypeName));
                }
            }
        }
        // Without any error message every row passes and no entity is touched.
        if (null == dimErrorMsgMap || dimErrorMsgMap.isEmpty()) {
            return;
        }
        // Each entity whose dimension type and id have a stored error message gets a row label and
        // that message; others are left untouched.
        for (ExtendedDataEntity value : dataEntities) {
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
            if (!dimIdErrorMsgMap.containsKey(dimId)) {
                continue;
            }
            String errorMsg = dimIdErrorMsgMap.get(dimId);
            // The bill number becomes a row label of index plus one, e.g. index 2 gives row 3, or
            // row 0 when the index is unknown.
            value.setBillNo(String.format(ResManager.loadKDString("第%1$s行",
                    "UserRoleDelValidator_4", "bos-permission-opplugin", new Object[0]), null == permPkRowNumMap.get(billPkId) ? 0 : permPkRowNumMap.get(billPkId) + 1));
            addErrorMessage(value, errorMsg);
        }
    }

    /**
     * 管理员“用户”范围校验
     */
    private void checkUserRange(Map<String, Long> billPkIdUserIdMap, long currUserId, Map<String, Integer> permPkRowNumMap, String
            adminChargeUser_allUserStr, String adminChargeUser_userIDsStr) throws Exception {
        // Nothing to check when no row has a non-zero user.
        if (null == billPkIdUserIdMap || billPkIdUserIdMap.isEmpty()) {
            return;
        }
        UserScopeResult adminChargeUser = null;
        //操作参数中未传入管辖范围时，查询管理员“行政组织管辖范围、例外人员”
        if (StringUtils.isEmpty(adminChargeUser_allUserStr) && StringUtils.isEmpty(adminChargeUser_userIDsStr)) {
            // Without scope variables the administrator's administrative-organisation scope and
            // exception users are loaded from the permission service.
            adminChargeUser = getPermissionService().getAdminChargeUser(currUserId, false);
        } else {
            //是否是全量人员
            boolean allUser = !StringUtils.isEmpty(adminChargeUser_allUserStr) && !Objects.equals("0", adminChargeUser_allUserStr);
            // Any non-empty all-user value other than "0" (such as "1") means full scope; the user
            // list is a JSON array of ids like [101,102], empty when absent.
            List<Long> userIDs = StringUtils.isEmpty(adminChargeUser_userIDsStr) ? new ArrayList<>(0) :
                    new ObjectMapper().readValue(adminChargeUser_userIDsStr, new TypeReference<List<Long>>() {
                    });
            adminChargeUser = new UserScopeResultImpl(allUser, userIDs);
        }
        // An administrator with full user scope may delete any row, so the check stops here.
        if (adminChargeUser.isAllUser()) {
            return;
        }
        // Users to delete minus users in scope, e.g. {101,103} minus [101,102] leaves {103}; an
        // empty result means every row passes.
        List<Long> chargeUserList = adminChargeUser.getUserIDs();
        Set<Long> want2DelUserIdSet = billPkIdUserIdMap.values().stream().collect(Collectors.toSet());
        //管理员要删除的权限数据中不在“行政组织管辖范围、例外人员”内用户Id集合
        Sets.SetView<Long> noPerm2DelUserIdSet = Sets.difference(want2DelUserIdSet, new HashSet<>(chargeUserList));
        if (null == noPerm2DelUserIdSet || noPerm2DelUserIdSet.isEmpty()) {
            return;
        }
        // User details are fetched in the request language, and only for out-of-scope users, to
        // supply the display names in messages.
        Map<Long, User> userInfoMap = UserHelper.getUserInfoMapByIds(noPerm2DelUserIdSet, RequestContext.get().getLang().name());
        // Each entity whose user is out of scope and has user details gets a row label and an
        // error naming the user; users with no details get no error.
        for (ExtendedDataEntity value : dataEntities) {
            if (null == value || null == value.getBillPkId() || StringUtils.isEmpty((String) value.getBillPkId())) {
                continue;
            }
            String billPkId = (String) value.getBillPkId();
            Long userId = billPkIdUserIdMap.get(billPkId);
            User user = userInfoMap.get(userId);
            if (null == user) {
                continue;
            }
            if (!noPerm2DelUserIdSet.contains(userId)) {
                continue;
            }
            value.setBillNo(String.format(ResManager.loadKDString("第%1$s行",
                    "UserRoleDelValidator_4", "bos-permission-opplugin", new Object[0]), null == permPkRowNumMap.get(billPkId) ? 0 : permPkRowNumMap.get(billPkId) + 1));
            addErrorMessage(value, String.format(ResManager.loadKDString("删除失败，人员“%1$s”不在管理员“行政" +
                    "组织管辖范围”或“例外人员”内。", "UserRoleDelValidator_0", "bos-permission-opplugin", new Object[0]), null == user ? "" : user.getFtruename()));
        }
    }

    /**
     * Obtains the permission service implementation from the factory and casts it to
     * AbstractPermissionServiceImpl, the type that exposes getAdminChargeUser.
     */
    private static AbstractPermissionServiceImpl getPermissionService() {
        return (AbstractPermissionServiceImpl) PermissionServiceImplFactory.getImpl(null);
    }
}
