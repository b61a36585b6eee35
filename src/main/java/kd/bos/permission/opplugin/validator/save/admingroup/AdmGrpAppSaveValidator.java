/*
 * Validates saves that assign an application to an administrator group, adding an error message to
 * each data entity the current user may not save. validate reads each entity's group id and app id
 * and loads the group base data in one batch. For each entity it then builds a SaveCheckAdmGrpReq
 * and passes it to the static check, which runs ordered checks and returns the first failure. The
 * user's admin flag, the enabled control scheme and the set of groups the user may operate on are
 * fetched once and shared by all entities. Because check is public and static, callers can also
 * run it on a request built elsewhere; its admGrpFromDB flag decides whether the id and
 * operable-group checks apply.
 */
package kd.bos.permission.opplugin.validator.save.admingroup;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.permission.cache.helper.AdminSchemeHelper;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.admingroup.AdmGrpApp;
import kd.bos.permission.model.perm.req.admin.savecheck.SaveCheckAdmGrpReq;
import kd.bos.permission.model.perm.req.common.GetBaseDataDynMapReq;
import kd.bos.permission.model.perm.resp.admin.AdmGrpHasPermResp;
import kd.bos.permission.model.perm.resp.common.GetBaseDataDynMapResp;
import kd.bos.permission.service.AdminGroupService;
import kd.bos.permission.service.admingroup.AdmGrpAppService;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class AdmGrpAppSaveValidator extends AbstractValidator {

    /**
     * Used only in the catch block of validate, to log the exception before it is rethrown.
     */
    private static final Log log = LogFactory.getLog(AdmGrpAppSaveValidator.class);

    /**
     * Returns the operation's variables, or an empty map when there are none, so later get calls
     * never run on null.
     */
    private Map<String, String> getOptionVariables() {
        Map<String, String> variables = getOption().getVariables();
        variables = null == variables ? new HashMap<>(8) : variables;
        return variables;
    }

    @Override
    public void validate() {

        Map<String, String> optionVariables = getOptionVariables();
        // 是否已校验过业务校验参数
        String alreadyCheckBusiParam = optionVariables.get("ALREADY_CHECKBUSIPARAM");
        // A caller that already ran these checks sets this variable to "1", and the whole
        // validation is then skipped; any other value, or no value, lets it run.
        if (!StringUtils.isEmpty(alreadyCheckBusiParam) && Objects.equals("1", alreadyCheckBusiParam)) {
            return;
        }

        // These lookups do not depend on any entity, so they run once and every check below reuses
        // them.
        long currUserId = RequestContext.get().getCurrUserId();

        boolean curUserIsAdmin = PermissionServiceHelper.isAdminUser(currUserId);
        // 当前启用控制策略
        Long curEnableSchemeId = AdminSchemeHelper.getCurEnableSchemeId();

        // 当前用户可操作的管理员组
        Set<String> canSavePermAdmGroupIdSet = AdminGroupService.getCanOperAdmGroupIdSet(currUserId, false,
                optionVariables.get("canSavePermAdmGroupIdSet_useThreadCache"));

        // Gathers the distinct group ids first so the base data for all of them is fetched in one
        // request rather than once per entity.
        Set<Long> admGrpIdSet = new HashSet<>(8);
        Arrays.stream(dataEntities).forEach(extendedData -> {
            Object grpIdObj = extendedData.getValue("usergroup_id");
            if (null != grpIdObj) {
                admGrpIdSet.add((Long) grpIdObj);
            }
        });

        // 管理员组基础资料
        GetBaseDataDynMapReq getBaseDataReq = PermBuilder.of(GetBaseDataDynMapReq::new)
                .with(GetBaseDataDynMapReq::setAdmGrpIdSet, admGrpIdSet)
                .build();
        // The map is keyed by group id; a group id with no entry here is reported below as a group
        // that does not exist.
        GetBaseDataDynMapResp baseDataDynMap = PermCommonUtil.getBaseDataDynMap(getBaseDataReq);
        Map<Object, DynamicObject> admGrpDynMap = baseDataDynMap.getAdmGrpDynMap();

        // One builder is shared by all entities; appendErrorInfo clears it before each use, so no
        // message carries over to the next entity.
        StringBuilder errorInfo = new StringBuilder();
        for (ExtendedDataEntity extendedData : dataEntities) {
            try {
                Object grpIdObj = extendedData.getValue("usergroup_id");
                if (null == grpIdObj) {
                    final String info = ResManager.loadKDString("管理员组不存在。", "AdmGrpFunpermSaveValidator_0", "bos-permission-opplugin");
                    appendErrorInfo(errorInfo, extendedData, info);
                    // Continuing here goes on to the next entity, so every failing entity gets
                    // its own error message.
                    continue;
                }
                Long adminGroupId = (Long) grpIdObj;
                DynamicObject admGrpDyn = admGrpDynMap.get(adminGroupId);
                if (null == admGrpDyn) { // 管理员组不存在
                    final String info = ResManager.loadKDString("管理员组不存在。", "AdmGrpFunpermSaveValidator_0", "bos-permission-opplugin");
                    appendErrorInfo(errorInfo, extendedData, info);
                    continue;
                }
                Object appIdObj = extendedData.getValue("app");
                if (null == appIdObj) { // 应用不存在
                    final String info = ResManager.loadKDString("应用不存在。", "AdmGrpFunpermSaveValidator_4", "bos-permission-opplugin");
                    appendErrorInfo(errorInfo, extendedData, info);
                    continue;
                }
                String appId = (String) appIdObj;
                // The assignable permissions are looked up for the parent group, not the group
                // being saved, so the app must lie in the parent's app range.
                Long parentId = AdmGrpSaveValidator.getParentId(admGrpDyn);

                // Called once per entity with a one-element set, so a batch of n entities makes n
                // service calls.
                Map<Long, AdmGrpHasPermResp> hasPermMap = AdmGrpAppService.getAssignableAdmGrpHasPerm(Sets.newHashSet(parentId));

                AdmGrpHasPermResp admGrpHasPermResp = hasPermMap.get(parentId);

                SaveCheckAdmGrpReq saveCheckParam = PermBuilder.of(SaveCheckAdmGrpReq::new)
                        .with(SaveCheckAdmGrpReq::setAdmGrpFromDB, true)
                        .with(SaveCheckAdmGrpReq::setCanOperAdmGroupIdSet, canSavePermAdmGroupIdSet)
                        .with(SaveCheckAdmGrpReq::setAdmGrpHasPermResp, admGrpHasPermResp)
                        .with(SaveCheckAdmGrpReq::setCurAdmGrpDyn, admGrpDyn)
                        .with(SaveCheckAdmGrpReq::setCurAppId, appId)
                        .with(SaveCheckAdmGrpReq::setCurUserIsAdmin, curUserIsAdmin)
                        .with(SaveCheckAdmGrpReq::setCurEnableSchemeId, curEnableSchemeId)
                        .build();

                // A passing entity adds no message; a failing one gets only the first failed
                // check's message.
                PermResult checkRes = AdmGrpAppSaveValidator.check(saveCheckParam);
                if (checkRes.isOk()) {
                    continue;
                }

                final String info = checkRes.getMsg();
                appendErrorInfo(errorInfo, extendedData, info);
            } catch (Exception e) {
                // Element 1 of the stack trace names the running method, so the log reads like
                // "AdmGrpAppSaveValidator.validate error.".
                log.error("{}.{} error.", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[1]
                        .getMethodName(), e);
                // The error is recorded on the entity and then rethrown as a business exception,
                // so the first exception stops every remaining entity from being checked.
                addErrorMessage(extendedData, e.getMessage());
                throw new KDBizException(String.format(ResManager.loadKDString("保存失败：%1$s", "RoleSaveOP_0", "bos-permission-opplugin"),
                        e.getMessage()));
            }
        }
    }

    /**
     * 数据校验
     *
     * @param saveCheckParam 保存权限分组参数
     * @return 操作结果
     */
    public static PermResult check(SaveCheckAdmGrpReq saveCheckParam) {

        // The checks run in a fixed order (admin user, group present, group id, app, control
        // scheme, operable groups, app range) and the first failure is returned.
        boolean admGrpFromDB = saveCheckParam.isAdmGrpFromDB();
        Set<String> canSavePermAdmGroupIdSet = saveCheckParam.getCanOperAdmGroupIdSet();
        AdmGrpHasPermResp admGrpHasPermResp = saveCheckParam.getAdmGrpHasPermResp();
        DynamicObject curAdmGrpDyn = saveCheckParam.getCurAdmGrpDyn();
        String curAppId = saveCheckParam.getCurAppId();
        boolean curUserIsAdmin = saveCheckParam.isCurUserIsAdmin();

        if (!curUserIsAdmin) {
            final String info = ResManager.loadKDString("当前用户不是管理员。", "AdmGrpSaveValidator_1", "bos-permission-opplugin");
            return PermResult.fail(info);
        }
        if (null == curAdmGrpDyn) {
            final String info = ResManager.loadKDString("管理员组不存在。", "AdmGrpFunpermSaveValidator_0", "bos-permission-opplugin");
            return PermResult.fail(info);
        }
        Long curAdmGrpId = curAdmGrpDyn.getLong("id");
        // A null or zero id counts as a missing group only when the group is expected to come from
        // the database; otherwise a group with no id yet passes this step.
        if (admGrpFromDB && (null == curAdmGrpId || Objects.equals(0L, curAdmGrpId))) {
            final String info = ResManager.loadKDString("管理员组不存在。", "AdmGrpFunpermSaveValidator_0", "bos-permission-opplugin");
            return PermResult.fail(info);
        }
        AppInfo curApp = AppHelper.getMetaAppInfo(curAppId);
        if (null == curApp) {
            final String info = ResManager.loadKDString("应用不存在。", "AdmGrpFunpermSaveValidator_4", "bos-permission-opplugin");
            return PermResult.fail(info);
        }

        String curAdmGrpName = curAdmGrpDyn.getString("name");
        long curGroupAdminSchemeId = AdmGrpSaveValidator.getAdminschemeId(curAdmGrpDyn);
        Long curEnableSchemeId = saveCheckParam.getCurEnableSchemeId();
        // The long is boxed, so this compares values: with scheme 5 enabled and the group on
        // scheme 7 it fails, and a null enabled scheme id always fails.
        if (!Objects.equals(curEnableSchemeId, curGroupAdminSchemeId)) {
            // 不属于当前启用策略，不能操作
            return PermResult.fail(String.format(ResManager.loadKDString("该管理员组“%1$s”不属于当前虚拟管理员控制策略。"
                    , "AdmGrpSaveValidator_3"
                    , "bos-permission-opplugin")
                    , curAdmGrpName));
        }

        // This and the next check apply only to groups from the database; an empty operable set
        // rejects every such group.
        if (admGrpFromDB && CollectionUtils.isEmpty(canSavePermAdmGroupIdSet)) {
            final String info = String.format(ResManager.loadKDString("您无权修改管理员组编码为“%1$s”的分组授权信息。", "AdmGrpFunpermSaveValidator_1", "bos-permission-opplugin"), curAdmGrpName);
            return PermResult.fail(info);
        }
        // Ids in the set are strings, so group id 123 passes only if "123" is present.
        if (admGrpFromDB && !canSavePermAdmGroupIdSet.contains(String.valueOf(curAdmGrpId))) {
            final String info = String.format(ResManager.loadKDString("您无权修改管理员组编码为“%1$s”的分组授权信息。", "AdmGrpFunpermSaveValidator_1", "bos-permission-opplugin"), curAdmGrpName);
            return PermResult.fail(info);
        }

        String appId = curApp.getId();
        String appName = null == curApp ? appId : curApp.getName().getLocaleValue();
        // With no permission data for the parent group there is no app range to match, so the save
        // is refused.
        if (null == admGrpHasPermResp) {
            final String info = String.format(ResManager.loadKDString("您在管理员组“%1$s”的应用范围中没有“%2$s”的权限。", "AdmGrpAppSaveValidator_0", "bos-permission-opplugin"),
                    curAdmGrpName,
                    appName
            );
            return PermResult.fail(info);
        }
        boolean hasAllApp = admGrpHasPermResp.isHasAllApp();
        Set<AdmGrpApp> appSet = admGrpHasPermResp.getAppSet();
        // A group allowed all apps skips the app-range match entirely.
        if (!hasAllApp) {
            if (null == appSet || appSet.isEmpty()) {
                final String info = String.format(ResManager.loadKDString("您在管理员组“%1$s”的应用范围中没有“%2$s”的权限。", "AdmGrpAppSaveValidator_0", "bos-permission-opplugin"),
                        curAdmGrpName,
                        appName
                );
                return PermResult.fail(info);
            }
            // Matches on app id only; for example, if the range holds apps A and B and the save
            // targets app C, no entry is found and the save fails.
            AdmGrpApp findOne = appSet.stream()
                    .filter(x -> Objects.equals(appId, x.getAppId()))
                    .findFirst()
                    .orElse(null);
            if (null == findOne) {
                final String info = String.format(ResManager.loadKDString("您在管理员组“%1$s”的应用范围中没有“%2$s”的权限。", "AdmGrpAppSaveValidator_0", "bos-permission-opplugin"),
                        curAdmGrpName,
                        appName
                );
                return PermResult.fail(info);
            }
        }

        return PermResult.ok();
    }

    /**
     * Clears the builder before appending, so exactly one message is added to the entity per call.
     */
    private void appendErrorInfo(StringBuilder errorInfo, ExtendedDataEntity dyn, String info) {
        errorInfo.setLength(0);
        errorInfo.append(info);

        addErrorMessage(dyn, errorInfo.toString());
    }
}
