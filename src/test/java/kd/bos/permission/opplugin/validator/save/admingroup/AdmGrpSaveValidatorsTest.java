/*
 * Tests the save validators for an administrator group's apps and orgs, first through save
 * operations, where a row naming a child group may only take what its parent holds, then by
 * calling their static check with a hand-built request; both validators refuse the same cases with
 * the same texts.
 */
package kd.bos.permission.opplugin.validator.save.admingroup;

import static kd.bos.permission.opplugin.HostData.count;
import static kd.bos.permission.opplugin.HostData.insert;
import static kd.bos.permission.opplugin.HostData.option;
import static kd.bos.permission.opplugin.HostData.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.permission.cache.helper.AdminSchemeHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.perm.req.admin.savecheck.SaveCheckAdmGrpReq;
import kd.bos.permission.model.perm.req.common.GetBaseDataDynMapReq;
import kd.bos.permission.model.perm.resp.common.GetBaseDataDynMapResp;
import kd.bos.permission.opplugin.HostData;
import kd.bos.permission.service.AdminGroupService;
import kd.bos.permission.service.admingroup.AdmGrpAppService;
import kd.bos.permission.service.admingroup.AdmGrpBizUnitService;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Administrator 1 is a member of group 10 (top level), whose apps are app1 and orgs org 100; below
 * it are groups 20 and 30 (30 in a disabled scheme); group 40 is top level too, not below his.
 */
class AdmGrpSaveValidatorsTest {

    @BeforeEach
    void seed() {
        HostData.reset();
        // Schemes as id, number, enabled flag: scheme 1 on, scheme 2 off.
        insert("perm_adminscheme", 1, "s1", true, 2, "s2", false);
        // Groups as id, number, name, parent, scheme, parent 0 meaning top level.
        insert("perm_admingroup", 10, "g10", "总部组", 0, 1, 20, "g20", "分部组", 10, 1, 30, "g30", "旧策略组", 10, 2, 40, "g40", "平行组", 0, 1);
        insert("perm_admingroup_user", 10, 1);
        insert("perm_admingroupapp", 1, 10, "app1");
        insert("perm_admingroupbizunit", 1, 10, 100);
    }

    /**
     * Saves the rows with no option variables, the validator class named as the plug-in.
     */
    private static OperationResult save(String entity, Class<?> validator, Object[]... rows) {
        return OperationServiceHelper.executeOperate("save", entity, rows(entity, rows), option(), validator.getName());
    }

    @Test
    void appsOutsideTheParentsRangeAreRefused() {
        // Row 2 takes app1, which parent 10 holds; row 3 takes app2, which it lacks; row 4 names
        // group 99, which does not exist.
        OperationResult refused = save("perm_admingroupapp", AdmGrpAppSaveValidator.class,
            new Object[] {"id", 2L, "usergroup_id", 20L, "app", "app1"}, new Object[] {"id", 3L, "usergroup_id", 20L, "app", "app2"},
            new Object[] {"id", 4L, "usergroup_id", 99L, "app", "app1"});
        // Errors are prefixed by pk and name the group and app by name; row 2 raises none.
        assertEquals(List.of("3: 您在管理员组“分部组”的应用范围中没有“应用二”的权限。", "4: 管理员组不存在。"), refused.getErrors());

        assertTrue(save("perm_admingroupapp", AdmGrpAppSaveValidator.class, new Object[] {"id", 2L, "usergroup_id", 20L, "app", "app1"}).isSuccess());
        assertEquals(1, count("select count(*) from perm_admingroupapp where usergroup_id = ? and app = ?", 20, "app1"));
    }

    @Test
    void orgsOutsideTheParentsRangeAreRefusedUntilTheParentHasThem() {
        Object[] org200 = {"id", 3L, "usergroup_id", 20L, "org_id", 200L};
        OperationResult refused = save("perm_admingroupbizunit", AdmGrpBizUnitSaveValidator.class,
            new Object[] {"id", 2L, "usergroup_id", 20L, "org_id", 100L}, org200, new Object[] {"id", 4L, "usergroup_id", 20L, "org_id", 300L});
        // Row 4's org 300 is not in bos_org; row 2's org 100 passes because group 10 holds it.
        assertEquals(List.of("3: 您在管理员组“分部组”的业务单元管辖范围中没有“华北公司”的权限。", "4: 组织不存在。"), refused.getErrors());

        // Giving parent group 10 org 200 makes row 3 acceptable.
        insert("perm_admingroupbizunit", 4, 10, 200);
        assertTrue(save("perm_admingroupbizunit", AdmGrpBizUnitSaveValidator.class, org200).isSuccess());
        // Only row 3 was saved for group 20; the refused batch stored nothing.
        assertEquals(1, count("select count(*) from perm_admingroupbizunit where usergroup_id = ?", 20));
    }

    /**
     * The request the validators build, for app2 and org 200 in group admGrpId.
     */
    private static SaveCheckAdmGrpReq req(long admGrpId, boolean admin) {
        GetBaseDataDynMapReq baseDataReq = new GetBaseDataDynMapReq();
        baseDataReq.setAdmGrpIdSet(Set.of(admGrpId));
        baseDataReq.setOrgIdSet(Set.of(200L));
        // Loads the group row and the org rows in one call, each keyed by id.
        GetBaseDataDynMapResp baseData = PermCommonUtil.getBaseDataDynMap(baseDataReq);
        SaveCheckAdmGrpReq req = new SaveCheckAdmGrpReq();
        req.setAdmGrpFromDB(true);
        // Groups that administrator 1 may operate on.
        req.setCanOperAdmGroupIdSet(AdminGroupService.getCanOperAdmGroupIdSet(HostData.ADMIN, false, null));
        req.setCurAdmGrpDyn(baseData.getAdmGrpDynMap().get(admGrpId));
        req.setCurAppId("app2");
        req.setOrgDynMap(baseData.getOrgDynMap());
        req.setCurOrgId(200L);
        // False lets a test reach the non-administrator refusal.
        req.setCurUserIsAdmin(admin);
        // Scheme 1 is the enabled one, so group 30 in scheme 2 falls outside it.
        req.setCurEnableSchemeId(AdminSchemeHelper.getCurEnableSchemeId());
        return req;
    }

    private static void assertBothRefuse(String message, SaveCheckAdmGrpReq req) {
        assertEquals(message, AdmGrpAppSaveValidator.check(req).getMsg());
        assertEquals(message, AdmGrpBizUnitSaveValidator.check(req).getMsg());
    }

    @Test
    void checkRefusesNonAdministratorsOtherSchemesAndGroupsNotBelowTheirOwn() {
        // Group 20 is below group 10 and in scheme 1, so only the administrator flag is left to
        // refuse it.
        assertBothRefuse("当前用户不是管理员。", req(20L, false));
        // Group 30 is below group 10 but in disabled scheme 2.
        assertBothRefuse("该管理员组“旧策略组”不属于当前虚拟管理员控制策略。", req(30L, true));
        // Group 40 is top level, not below group 10.
        assertBothRefuse("您无权修改管理员组编码为“平行组”的分组授权信息。", req(40L, true));
        // Group 10 is the administrator's own group and is refused too, so only groups below it
        // pass.
        assertBothRefuse("您无权修改管理员组编码为“总部组”的分组授权信息。", req(10L, true));
    }

    @Test
    void checkLetsAParentThatNamesNoGroupAssignEverything() {
        SaveCheckAdmGrpReq req = req(20L, true);
        // The permission result looked up for id 0, a parent naming no group, lets app2 pass for
        // group 20.
        req.setAdmGrpHasPermResp(AdmGrpAppService.getAssignableAdmGrpHasPerm(Set.of(0L)).get(0L));
        assertTrue(AdmGrpAppSaveValidator.check(req).isOk());
        // The same holds for org 200 with the business unit service's result.
        req.setAdmGrpHasPermResp(AdmGrpBizUnitService.getAssignableAdmGrpHasPerm(Set.of(0L)).get(0L));
        assertTrue(AdmGrpBizUnitSaveValidator.check(req).isOk());
    }
}
