/*
 * Checks that an administrator may delete user business-role records: each record's user must fall
 * inside the administrator's charge scope. validate indexes the entities by bill primary key.
 * delPermCheck loads each record's user_id from perm_userbizrole and reads the caller's option
 * variables. checkUserRange takes the scope from those variables or from the permission service,
 * then attaches an error, labelled with the record's row, to every record whose user is outside
 * it. Any exception raised during the check is logged and rethrown as one generic KDBizException.
 */
package kd.bos.permission.opplugin.validator.del.userbusirole;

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
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.service.AbstractPermissionServiceImpl;
import kd.bos.permission.util.PermissionServiceImplFactory;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * <h2> 用户业务角色删除，校验</h2>
 */
public class UserBusiRoleDelValidator extends AbstractValidator {

    private static final Log log = LogFactory.getLog(UserBusiRoleDelValidator.class);

    /**
     * Never returns null: when the option has no variables, a new empty map is returned, so later
     * get calls need no null check.
     */
    private Map<String, String> getOptionVariables() {
        Map<String, String> variables = this.getOption().getVariables();
        variables = (null == variables) ? new HashMap<>(8) : variables;
        return variables;
    }

    @Override
    public void validate() {
        Map<Long, ExtendedDataEntity> extDataEntityMap = new HashMap<>(8);
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            if (null == extendedDataEntity) {
                continue;
            }
            // Entities without a primary key are left out of the map, so no scope error can ever
            // be raised for them.
            Object billPkIdObj = extendedDataEntity.getBillPkId();
            if (null == billPkIdObj) {
                continue;
            }
            // Precondition: bill primary keys are Long values.
            Long billPkId = (Long) billPkIdObj;
            if (StringUtils.isEmpty(billPkId)) {
                continue;
            }
            // Entities sharing a primary key collapse to the last one seen.
            extDataEntityMap.put(billPkId, extendedDataEntity);
        }
        // Failures inside the check, including malformed JSON in the option variables, reach the
        // user only as this generic message; the cause is in the log.
        try {
            //校验
            this.delPermCheck(extDataEntityMap);
        } catch (Exception e) {
            log.error("UserBusiRoleDelValidator.validate error.", e);
            throw new KDBizException("UserBusiRoleDelValidator.validate error.");
        }
    }

    /**
     * <h2>删除校验</h2>
     */
    private void delPermCheck(Map<Long, ExtendedDataEntity> extDataEntityMap) throws Exception {
        // The map is keyed by primary key, so the set holds each record id once; one id set drives
        // the single query below.
        Set<Long> billPkIdSet = new HashSet<>(extDataEntityMap.keySet());
        if (null == billPkIdSet || billPkIdSet.isEmpty()) {
            return;
        }

        // Keys are the primary key as a string, because permPkRowNumMap and the lookup in
        // checkUserRange both use string keys.
        Map<String, Long> billPkIdUserIdMap = new HashMap<>(8);
        // Ids with no row in perm_userbizrole get no entry here, so they pass the check.
        try (DataSet ds = QueryServiceHelper.queryDataSet("UserBusiRoleDelValidator.delPermCheck", "perm_userbizrole", "id,user_id", new QFilter[] {
            new QFilter("id", "in", billPkIdSet) }, "")) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long id = row.getLong("id");
                ExtendedDataEntity extendedDataEntity = extDataEntityMap.get(id);
                if (null == extendedDataEntity) {
                    continue;
                }
                Object billPkIdObj = extendedDataEntity.getBillPkId();
                if (null == billPkIdObj) {
                    continue;
                }
                String billPkId = String.valueOf(billPkIdObj);
                if (StringUtils.isEmpty(billPkId)) {
                    continue;
                }
                Long userId = row.getLong("user_id");
                // A null or zero user id means no user to check, so the record is never flagged.
                if (null == userId || Objects.equals(0L, userId)) {
                    continue;
                }
                billPkIdUserIdMap.put(billPkId, userId);
            }
        }

        // 入参
        long currUserId = RequestContext.get().getCurrUserId();
        Map<String, String> variables = getOptionVariables();
        String permPkRowNumMapStr = variables.get("permPkRowNumMap");
        // JSON object mapping a primary key string to a row index, for example {"123":4}; it is
        // used only to label error rows.
        Map<String, Integer> permPkRowNumMap = StringUtils.isEmpty(permPkRowNumMapStr) ? new HashMap<>(0)
            : new ObjectMapper().readValue(permPkRowNumMapStr, new TypeReference<HashMap<String, Integer>>() {});
        // These two variables let the caller supply an already computed admin scope instead of
        // querying the permission service.
        String adminChargeUser_allUserStr = variables.get("adminChargeUser_allUser");
        String adminChargeUser_userIDsStr = variables.get("adminChargeUser_userIDs");

        this.checkUserRange(billPkIdUserIdMap, currUserId, permPkRowNumMap, adminChargeUser_allUserStr, adminChargeUser_userIDsStr);
    }

    /**
     * <h2>校验用户范围</h2>
     */
    private void checkUserRange(Map<String, Long> billPkIdUserIdMap, long currUserId, Map<String, Integer> permPkRowNumMap,
        String adminChargeUser_allUserStr, String adminChargeUser_userIDsStr) throws Exception {

        if (null == billPkIdUserIdMap || billPkIdUserIdMap.isEmpty()) {
            return;
        }

        // 有效管理员的范围内人员
        UserScopeResult adminChargeUser = null;
        // The service is queried only when both variables are empty. allUser is true for any
        // non-empty value except "0", so "1" means unrestricted. The id list is parsed as a JSON
        // array of longs, for example "[101,102]".
        if (StringUtils.isEmpty(adminChargeUser_allUserStr) && StringUtils.isEmpty(adminChargeUser_userIDsStr)) {
            adminChargeUser = getPermissionService().getAdminChargeUser(currUserId, false);
        } else {
            boolean allUser = !StringUtils.isEmpty(adminChargeUser_allUserStr) && !Objects.equals("0", adminChargeUser_allUserStr);
            List<Long> userIDs = StringUtils.isEmpty(adminChargeUser_userIDsStr) ? new ArrayList<>(0)
                : new ObjectMapper().readValue(adminChargeUser_userIDsStr, new TypeReference<List<Long>>() {});
            adminChargeUser = new UserScopeResultImpl(allUser, userIDs);
        }

        // An administrator whose scope covers all users may delete any record, so no further check
        // is needed.
        if (adminChargeUser.isAllUser()) {
            return;
        }
        List<Long> chargeUserList = adminChargeUser.getUserIDs();

        // 想要删除的用户
        Set<Long> want2DelUserIdSet = billPkIdUserIdMap.values().stream().collect(Collectors.toSet());
        // 没有权限删除的人员
        Sets.SetView<Long> noPerm2DelUserIdSet = Sets.difference(want2DelUserIdSet, new HashSet<>(chargeUserList));
        if (null == noPerm2DelUserIdSet || noPerm2DelUserIdSet.isEmpty()) {
            return;
        }
        // User details are fetched only for out-of-scope users, in the request's language, to
        // supply display names.
        Map<Long, User> userInfoMap = UserHelper.getUserInfoMapByIds(noPerm2DelUserIdSet, RequestContext.get().getLang().name());
        // Walks every entity again rather than the map. Entities that had no user row resolve to a
        // null user and are skipped.
        for (final ExtendedDataEntity value : dataEntities) {
            if (null == value || null == value.getBillPkId() || StringUtils.isEmpty(String.valueOf(value.getBillPkId()))) {
                continue;
            }
            String billPkId = String.valueOf(value.getBillPkId());
            Long userId = billPkIdUserIdMap.get(billPkId);
            User user = userInfoMap.get(userId);
            // An out-of-scope user with no user-info record is not reported.
            if(null == user || !noPerm2DelUserIdSet.contains(userId)){
                continue;
            }
            // The bill number becomes a row label: a stored index of 4 shows as row 5, and a
            // missing index shows as 0.
            value.setBillNo(String.format(ResManager.loadKDString("第%1$s行", "UserRoleDelValidator_4",
                "bos-permission-opplugin", new Object[0]), null == permPkRowNumMap.get(billPkId) ? 0 : permPkRowNumMap.get(billPkId) + 1));
            this.addErrorMessage(value, String.format(ResManager.loadKDString("删除失败，人员“%1$s”不在管理员“行政组织管辖范围”或“例外人员”内。", "UserRoleDelValidator_0",
                "bos-permission-opplugin", new Object[0]), null == user ? "" : user.getFtruename()));
        }
    }

    /**
     * Passes null to the factory and casts the result to the abstract service type.
     */
    private static AbstractPermissionServiceImpl getPermissionService() {
        return (AbstractPermissionServiceImpl) PermissionServiceImplFactory.getImpl(null);
    }
}
