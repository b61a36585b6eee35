/*
 * Checks, before a save goes through, that each row giving an admin group an organization in its
 * business-unit scope is allowed. validate reads each entity's usergroup_id and org_id, loads
 * group and organization base data in one batch, then fetches the parent group's assignable scope
 * for each row. It passes all of these to the static check, which applies its rules in a fixed
 * order and returns a PermResult. A failure becomes an error message on that entity, and the loop
 * moves on to the next row. An exception in any row logs, records an error and aborts the whole
 * save, and the option variable ALREADY_CHECKBUSIPARAM="1" skips everything.
 */
package kd.bos.permission.opplugin.validator.save.admingroup;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.permission.cache.helper.AdminSchemeHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.admingroup.AdmGrpBizUnit;
import kd.bos.permission.model.perm.req.admin.savecheck.SaveCheckAdmGrpReq;
import kd.bos.permission.model.perm.req.common.GetBaseDataDynMapReq;
import kd.bos.permission.model.perm.resp.admin.AdmGrpHasPermResp;
import kd.bos.permission.model.perm.resp.common.GetBaseDataDynMapResp;
import kd.bos.permission.service.AdminGroupService;
import kd.bos.permission.service.admingroup.AdmGrpBizUnitService;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * @description : 管理员组管理范围（组织）校验器
 */
public class AdmGrpBizUnitSaveValidator extends AbstractValidator {

    private static final Log log = LogFactory.getLog(AdmGrpBizUnitSaveValidator.class);


    /**
     * Falls back to an empty map when the option carries no variables, so callers can call get
     * without a null check. The fallback map is not stored back into the option.
     */
    private Map<String, String> getOptionVariables() {
        Map<String, String> variables = this.getOption().getVariables();
        variables = (null == variables) ? new HashMap<>(8) : variables;
        return variables;
    }

    @Override
    public void validate() {

        // 获取操作选项中的参数。
        Map<String, String> optionVariables = getOptionVariables();

        // 已经校验过业务单元参数时，直接跳过此处的校验。
        String alreadyCheckBusiParam = optionVariables.get("ALREADY_CHECKBUSIPARAM");
        // Only the exact value "1" skips validation; any other value, including an empty or
        // missing one, runs the full check.
        if (!StringUtils.isEmpty(alreadyCheckBusiParam) && Objects.equals("1", alreadyCheckBusiParam)) {
            return;
        }

        // The user id, admin flag, enabled scheme id and operable group set are computed once per
        // call and shared by every row below.
        final long currUserId = RequestContext.get().getCurrUserId();
        // 获取当前操作用户是否是系统管理员。
        final boolean curUserIsAdmin = PermissionServiceHelper.isAdminUser(currUserId);

        final Long curEnableSchemeId = AdminSchemeHelper.getCurEnableSchemeId();

        // 根据用户Id获取当前用户可维护的分组权限Id集合。
        final Set<String> canSavePermAdmGroupIdSet = AdminGroupService
                .getCanOperAdmGroupIdSet(currUserId, false, optionVariables.get("canSavePermAdmGroupIdSet_useThreadCache"));

        // Ids are gathered first so base data loads in one batch instead of once per row. Null ids
        // are left out here and reported as errors inside the loop.
        Set<Long> admGrpIdSet = new HashSet<>(8);
        Set<Long> orgIdSet = new HashSet<>(8);

        Arrays.stream(dataEntities).forEach(extendedData -> {
            Object grpIdObj = extendedData.getValue("usergroup_id");
            if (null != grpIdObj) {
                admGrpIdSet.add((Long) grpIdObj);
            }
            Object orgIdObj = extendedData.getValue("org_id");
            if (null != orgIdObj) {
                orgIdSet.add((Long) orgIdObj);
            }
        });

        // The returned maps are keyed by the id object, so the Long ids read from the entities are
        // used directly as lookup keys below.
        GetBaseDataDynMapResp baseDataDynMap = PermCommonUtil.getBaseDataDynMap(
                PermBuilder.of(GetBaseDataDynMapReq::new)
                        .with(GetBaseDataDynMapReq::setAdmGrpIdSet, admGrpIdSet)
                        .with(GetBaseDataDynMapReq::setOrgIdSet, orgIdSet)
                        .build());
        Map<Object, DynamicObject> admGrpDynMap = baseDataDynMap.getAdmGrpDynMap();
        Map<Object, DynamicObject> orgDynMap = baseDataDynMap.getOrgDynMap();

        // One buffer is reused for every message; appendErrorInfo clears it each time.
        StringBuilder errorInfo = new StringBuilder();
        // 遍历“保存”操作的实体数据。
        for (ExtendedDataEntity extendedData : dataEntities) {

            // Any exception in a row is logged, added to that entity's errors and rethrown as
            // KDBizException, which stops processing of the rows after it.
            try {
                Object grpIdObj = extendedData.getValue("usergroup_id");
                if (null == grpIdObj) {
                    String info = ResManager.loadKDString("管理员组不存在。", "AdmGrpFunpermSaveValidator_0", "bos-permission-opplugin");
                    // Continuing here goes on to the next entity, so every failing entity gets
                    // its own error message.
                    appendErrorInfo(errorInfo, extendedData, info); continue;
                }
                Long adminGroupId = (Long) grpIdObj;

                // 当前操作的管理员组必须存在。
                // 根据管理员组Id获取“管理员组”分组基础资料。
                DynamicObject admGrpDyn = admGrpDynMap.get(adminGroupId);
                // The id is present but the batch lookup found no group with that id, so the row
                // gets the same message as a missing id.
                if (null == admGrpDyn) {
                    String info = ResManager.loadKDString("管理员组不存在。", "AdmGrpFunpermSaveValidator_0", "bos-permission-opplugin");
                    appendErrorInfo(errorInfo, extendedData, info); continue;
                }

                Object orgIdObj = extendedData.getValue("org_id");
                if (null == orgIdObj) {
                    String info = ResManager.loadKDString("组织不存在。", "AdmGrpBizUnitDelValidator_1", "bos-permission-opplugin");
                    appendErrorInfo(errorInfo, extendedData, info); continue;
                }
                Long orgId = (Long) orgIdObj;

                // The organization must lie within what the parent group can assign, so the parent
                // id, not the group's own id, keys the scope lookup. This service call runs once
                // per row, not in a batch.
                Long parentId = AdmGrpSaveValidator.getParentId(admGrpDyn);

                // 获取上级管理员组可分配的权限范围。
                Map<Long, AdmGrpHasPermResp> hasPermMap = AdmGrpBizUnitService.getAssignableAdmGrpHasPerm(
                        Sets.newHashSet(parentId));

                // When the service has no entry for the parent, this is null and check reports the
                // organization as outside the scope.
                AdmGrpHasPermResp admGrpHasPermResp = hasPermMap.get(parentId);

                // admGrpFromDB is always true here, so check always applies the persisted-id rule
                // and the operable-group rules for rows from this validator.
                PermResult checkRes = check(
                        PermBuilder.of(SaveCheckAdmGrpReq::new)
                                // 判断当前保存的管理员分组数据是否是数据库中已有的分组数据，还是新建了一个分组并保存？
                                .with(SaveCheckAdmGrpReq::setAdmGrpFromDB, true)
                                .with(SaveCheckAdmGrpReq::setCanOperAdmGroupIdSet, canSavePermAdmGroupIdSet)
                                .with(SaveCheckAdmGrpReq::setAdmGrpHasPermResp, admGrpHasPermResp)
                                .with(SaveCheckAdmGrpReq::setCurAdmGrpDyn, admGrpDyn)
                                .with(SaveCheckAdmGrpReq::setOrgDynMap, orgDynMap)
                                .with(SaveCheckAdmGrpReq::setCurOrgId, orgId)
                                .with(SaveCheckAdmGrpReq::setCurUserIsAdmin, curUserIsAdmin)
                                .with(SaveCheckAdmGrpReq::setCurEnableSchemeId, curEnableSchemeId)
                                .build() );
                // A passing row adds nothing to the entity's errors.
                if (checkRes.isOk()) {
                    continue;
                }

                // Only failed checks get here; a failure records its message and the loop goes on
                // to the next entity.
                appendErrorInfo(errorInfo, extendedData, checkRes.getMsg());

            } catch (Exception e) {
                // getStackTrace()[1] is the frame of the running method, so the log names
                // validate.
                log.error("{}.{} error.", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[1].getMethodName(), e);
                this.addErrorMessage(extendedData, e.getMessage());
                throw new KDBizException(String.format(ResManager.loadKDString("保存失败：%1$s", "RoleSaveOP_0", "bos-permission-opplugin"), e.getMessage()));
            }
        }
    }


    /**
     * The rules run in order and the first failure is returned. For example, a non-admin user
     * fails at the first rule even when the group or the organization is also missing, so only
     * that message is shown.
     */
    public static PermResult check(SaveCheckAdmGrpReq saveCheckParam) {
        boolean admGrpFromDB = saveCheckParam.isAdmGrpFromDB();
        Set<String> canSavePermAdmGroupIdSet = saveCheckParam.getCanOperAdmGroupIdSet();
        AdmGrpHasPermResp admGrpHasPermResp = saveCheckParam.getAdmGrpHasPermResp();
        DynamicObject curAdmGrpDyn = saveCheckParam.getCurAdmGrpDyn();
        Map<Object, DynamicObject> orgDynMap = saveCheckParam.getOrgDynMap();
        Long curOrgId = saveCheckParam.getCurOrgId();
        boolean curUserIsAdmin = saveCheckParam.isCurUserIsAdmin();
        // 首先判断当前用户是否是管理员。
        if (!curUserIsAdmin) {
            String info = ResManager.loadKDString("当前用户不是管理员。", "AdmGrpSaveValidator_1", "bos-permission-opplugin");
            return PermResult.fail(info);
        }

        if (null == curAdmGrpDyn) {
            String info = ResManager.loadKDString("管理员组不存在。", "AdmGrpFunpermSaveValidator_0", "bos-permission-opplugin");
            return PermResult.fail(info);
        }

        Long curAdmGrpId = curAdmGrpDyn.getLong("id");
        // An id that is null or 0 means the group was never persisted. This rule is enforced only
        // when the request says the group comes from the database.
        if (admGrpFromDB && (null == curAdmGrpId
                || Objects.equals(0L, curAdmGrpId)) ) { // 数据校验，该分组必须存在。
            String info = ResManager.loadKDString("管理员组不存在。", "AdmGrpFunpermSaveValidator_0", "bos-permission-opplugin");
            return PermResult.fail(info);
        }

        // After this check curOrg is non-null, because the organization must be among the base
        // data loaded for the batch.
        if (null == orgDynMap || orgDynMap.isEmpty() || (null == orgDynMap.get(curOrgId))) {
            String info = ResManager.loadKDString("组织不存在。", "AdmGrpBizUnitDelValidator_1", "bos-permission-opplugin");
            return PermResult.fail(info);
        }
        DynamicObject curOrg = orgDynMap.get(curOrgId);

        String curAdmGrpName = curAdmGrpDyn.getString("name");

        // The group's scheme must equal the enabled scheme. For example, enabled 100 and group 200
        // fail, and a null enabled scheme id also fails because the boxed values never compare
        // equal.
        long curGroupAdminSchemeId = AdmGrpSaveValidator.getAdminschemeId(curAdmGrpDyn);


        // 通过管理员组的管控策略号与当前登录用户的启用管控策略号对比，判断当前管理员是否有权限维护该管理员组的数据并进行保存操作。
        Long curEnableSchemeId = saveCheckParam.getCurEnableSchemeId();
        if ( !Objects.equals(curEnableSchemeId, curGroupAdminSchemeId)) {
            return PermResult.fail(String.format(ResManager.loadKDString("该管理员组“%1$s”不属于当前虚拟管理员控制策略。", "AdmGrpSaveValidator_3", "bos-permission-opplugin"), curAdmGrpName));
        }
        // 再判断被修改的管理员组是否有权维护。

        if (admGrpFromDB && CollectionUtils.isEmpty(canSavePermAdmGroupIdSet)) {
            String info = String.format(ResManager.loadKDString("您无权修改管理员组编码为“%1$s”的分组授权信息。", "AdmGrpFunpermSaveValidator_1", "bos-permission-opplugin"), curAdmGrpName);
            return PermResult.fail(info);
        }
        if (admGrpFromDB && !canSavePermAdmGroupIdSet.contains(String.valueOf(curAdmGrpId))) {
            String info = String.format(ResManager.loadKDString("您无权修改管理员组编码为“%1$s”的分组授权信息。", "AdmGrpFunpermSaveValidator_1", "bos-permission-opplugin"), curAdmGrpName);
            return PermResult.fail(info);
        }

        String curOrgName = (null == curOrg) ? String.valueOf(curOrgId) : curOrg.getString("name");

        // No scope response for the parent means no organization can be granted, so the row fails.
        if (null == admGrpHasPermResp) {
            String info = String.format(ResManager.loadKDString("您在管理员组“%1$s”的业务单元管辖范围中没有“%2$s”的权限。", "AdmGrpBizUnitDelValidator_0", "bos-permission-opplugin"), curAdmGrpName, curOrgName);
            return PermResult.fail(info);
        }

        // When hasAllBizUnit is true the organization test is skipped entirely. Otherwise, with
        // units for orgs {10, 20}, curOrgId 20 gives intersection {20} and passes, while curOrgId
        // 30 gives an empty intersection and fails.
        boolean hasAllBizUnit = admGrpHasPermResp.isHasAllBizUnit();
        Set<AdmGrpBizUnit> bizUnitSet = admGrpHasPermResp.getBizUnitSet();
        if (!hasAllBizUnit) {
            if (null == bizUnitSet || bizUnitSet.isEmpty()) {
                String info = String.format(ResManager.loadKDString("您在管理员组“%1$s”的业务单元管辖范围中没有“%2$s”的权限。", "AdmGrpBizUnitDelValidator_0", "bos-permission-opplugin"), curAdmGrpName, curOrgName);
                return PermResult.fail(info);
            }

            // 获取被维护的管理员组具备权限的业务单元（组织）Id集合。
            Set<Long> hasPermBizUnitIdSet = getAdmGrpHasPermBizUnitIdSet(curAdmGrpId, bizUnitSet);

            Sets.SetView<Long> intersection = Sets.intersection(hasPermBizUnitIdSet, Sets.newHashSet(curOrgId));
            if (null == intersection || intersection.isEmpty()) {
                String info = String.format(ResManager.loadKDString("您在管理员组“%1$s”的业务单元管辖范围中没有“%2$s”的权限。", "AdmGrpBizUnitDelValidator_0", "bos-permission-opplugin"), curAdmGrpName, curOrgName);
                return PermResult.fail(info);
            }
        }

        return PermResult.ok();
    }

    /**
     * Results are cached per thread under a key built from the account id and the id of the group
     * being saved. The first call on a thread for that key fixes the cached set, and later calls
     * with the same key return it whatever bizUnitSet they pass.
     */
    private static Set<Long> getAdmGrpHasPermBizUnitIdSet(Long curAdmGrpId, Set<AdmGrpBizUnit> bizUnitSet) {
        String threadCacheKey = String.format("%s%s%s", "getAdmGrpHasPermBizUnitIdSet_", RequestContext.get().getAccountId(), curAdmGrpId);
        Map<String, Set<Long>> threadCacheMap = (Map<String, Set<Long>>)
                ThreadCache.get(threadCacheKey, () -> {
            Map<String, Set<Long>> map = new HashMap<>(8);

            Set<Long> bizUnitIdSet = bizUnitSet.stream()
                    .map(AdmGrpBizUnit::getOrgId)
                    .collect(Collectors.toSet());
            if (null == bizUnitIdSet) {
                return map;
            }
            // 将权限组织范围内的组织Id集合放入缓存中。
            map.put("getAdmGrpHasPermBizUnitIdSet_", bizUnitIdSet);
            return map;
        });
        // The set sits under a fixed inner key, so every cache entry holds at most this one value.
        return threadCacheMap.get("getAdmGrpHasPermBizUnitIdSet_");
    }

    /**
     * Clearing the buffer first means each message holds only the current row's text rather than
     * piling up earlier rows' messages.
     */
    private void appendErrorInfo(StringBuilder errorInfo, ExtendedDataEntity extendedData, String info) {
        errorInfo.setLength(0);
        errorInfo.append(info);
        this.addErrorMessage(extendedData, errorInfo.toString());
    }

}
