/*
 * Runs four delete validators, each through a delete operation, over rows that pair a user with a
 * control object and sometimes an app, against the range seeded by HostData.reset; one
 * out-of-range row refuses the whole delete, and range data handed in as option variables takes
 * the place of the tables.
 */
package kd.bos.permission.opplugin.validator.del;

import static kd.bos.permission.opplugin.HostData.count;
import static kd.bos.permission.opplugin.HostData.delete;
import static kd.bos.permission.opplugin.HostData.insert;
import static kd.bos.permission.opplugin.HostData.option;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.permission.opplugin.HostData;
import kd.bos.permission.opplugin.validator.del.userdirect.UserDirectPermDetailDelValidator;
import kd.bos.permission.opplugin.validator.del.userdirect.UserDisPermDetailDelValidator;
import kd.bos.permission.opplugin.validator.del.userrole.UserRoleDelValidator;
import kd.bos.permission.opplugin.validator.del.usrgrprole.UsrGrpRoleDelValidator;

class DelValidatorsTest {

    private static final String USER_ROLE = UserRoleDelValidator.class.getName();
    private static final String USR_GRP_ROLE = UsrGrpRoleDelValidator.class.getName();
    private static final String DIS_PERM = UserDisPermDetailDelValidator.class.getName();
    private static final String DIRECT_PERM = UserDirectPermDetailDelValidator.class.getName();

    /**
     * Expected refusal texts, naming 李四 (user 12), 华北公司 (org 200) and 应用二 (app2), the records
     * outside the administrator's range.
     */
    private static final String USER_OUT = "删除失败，人员“李四”不在管理员“行政组织管辖范围”或“例外人员”内。";
    private static final String ORG_OUT = "删除失败，组织“华北公司”不在管理员“组织管辖范围”内。";
    private static final String APP_OUT = "删除失败，应用“应用二”不在管理员“应用管辖范围”内。";

    @BeforeEach
    void seed() {
        HostData.reset();
        // Role rows as id, user, control type, object: r1 is in range, r2 holds org 200 and r3
        // holds user 12.
        insert("perm_userrole_multype", "r1", 11, "DIM_ORG", 100, "r2", 11, "DIM_ORG", 200, "r3", 12, "DIM_ORG", 100);
        // Both rows are for user group 7; row 2 holds org 200.
        insert("perm_usrgrprole", 1, 7, "DIM_ORG", 100, 2, 7, "DIM_ORG", 200);
        // d1 (user 11, org 100, app1) is wholly in range; d2 is out on user, org and app.
        insert("perm_direct_disperm", "d1", 11, "DIM_ORG", 100, "app1", "d2", 12, "DIM_ORG", 200, "app2");
        insert("t_perm_userpermdetail", "e1", null, 11, "app1", null, null, "DIM_ORG", 100, false);
        insertE2();
    }

    /**
     * Kept apart so a test can put e2 back after deleting it.
     */
    private static void insertE2() {
        insert("t_perm_userpermdetail", "e2", null, 12, "app2", null, null, "DIM_ORG", 200, false);
    }

    @Test
    void userRoleRowsOutsideUserOrObjectRangeAreRefused() {
        // r2 maps to index 1 and r3 to index 2, shown as 第2行 and 第3行; the asserted order lists
        // r3's user error before r2's object error.
        OperationResult refused = delete("perm_userrole_multype", option("permPkRowNumMap", "{\"r2\":1,\"r3\":2}"), USER_ROLE, "r1", "r2", "r3");
        assertEquals(List.of("第3行: " + USER_OUT, "第2行: " + ORG_OUT), refused.getErrors());
        // Nothing is deleted, r1 included.
        assertEquals(3, count("select count(*) from perm_userrole_multype"));

        assertTrue(delete("perm_userrole_multype", option(), USER_ROLE, "r1").isSuccess());
        assertEquals(0, count("select count(*) from perm_userrole_multype where id = ?", "r1"));
    }

    @Test
    void userGroupRoleRowsOutsideObjectRangeAreRefused() {
        // With no permPkRowNumMap the row shows as 第0行; only row 2 is refused, so group 7 itself
        // is not checked against any range.
        assertEquals(List.of("第0行: " + ORG_OUT), delete("perm_usrgrprole", option(), USR_GRP_ROLE, 1L, 2L).getErrors());

        assertTrue(delete("perm_usrgrprole", option(), USR_GRP_ROLE, 1L).isSuccess());
        assertEquals(1, count("select count(*) from perm_usrgrprole"));
    }

    @Test
    void disabledPermRowsOutsideUserObjectOrAppRangeAreRefused() {
        OperationResult refused = delete("perm_direct_disperm", option("permPkRowNumMap", "{\"d2\":0}"), DIS_PERM, "d1", "d2");
        // d2 maps to index 0, shown as 第1行, and gets three errors in the order user, object, app.
        assertEquals(List.of("第1行: " + USER_OUT, "第1行: " + ORG_OUT, "第1行: " + APP_OUT), refused.getErrors());

        assertTrue(delete("perm_direct_disperm", option(), DIS_PERM, "d1").isSuccess());
        assertEquals(1, count("select count(*) from perm_direct_disperm"));
    }

    @Test
    void directPermDetailRowsOutsideRangeAreRefusedByTheirPk() {
        // These errors are prefixed by the pk, e2, not by a row number.
        OperationResult refused = delete("perm_userpermdetail", option("NEED_EXECUTE_PERM_VALIDATOR", "1"), DIRECT_PERM, "e1", "e2");
        assertEquals(List.of("e2: " + USER_OUT, "e2: " + ORG_OUT, "e2: " + APP_OUT), refused.getErrors());

        assertTrue(delete("perm_userpermdetail", option("NEED_EXECUTE_PERM_VALIDATOR", "1"), DIRECT_PERM, "e1").isSuccess());
        assertEquals(1, count("select count(*) from t_perm_userpermdetail"));
    }

    @Test
    void directPermDetailValidatorChecksOnlyWhenAskedAndNotSkipped() {
        // Without NEED_EXECUTE_PERM_VALIDATOR no check runs, so out-of-range e2 is deleted.
        assertTrue(delete("perm_userpermdetail", option(), DIRECT_PERM, "e2").isSuccess());
        insertE2();
        // skipCheckAdminDataRange set to true overrides the request to check.
        OperateOption skipped = option("NEED_EXECUTE_PERM_VALIDATOR", "1", "skipCheckAdminDataRange", "true");
        assertTrue(delete("perm_userpermdetail", skipped, DIRECT_PERM, "e2").isSuccess());
        assertEquals(0, count("select count(*) from t_perm_userpermdetail where fentryid = ?", "e2"));
    }

    @Test
    void rangesHandedInByOptionVariablesAreUsed() {
        // These variables replace the tables: user 12, app2 and org 200 only, with DIM_ORG's
        // display name set to 业务单元; d1 is now refused on all three counts and d2 passes.
        OperateOption option = option("adminChargeUser_userIDs", "[12]", "adminChargeApps", "[\"app2\"]",
            "permCtrlTypeMap", "{\"DIM_ORG\":{\"number\":\"bos_org\",\"name\":\"业务单元\"}}",
            "dimHasPermDimResultMap", "{\"DIM_ORG\":{\"hasAllDimPerm\":false,\"hasPermDimSet\":[{\"dimType\":\"DIM_ORG\",\"dimId\":200}]}}");
        assertEquals(List.of("第0行: 删除失败，人员“张三”不在管理员“行政组织管辖范围”或“例外人员”内。",
            "第0行: 删除失败，业务单元“华南公司”不在管理员“业务单元管辖范围”内。", "第0行: 删除失败，应用“应用一”不在管理员“应用管辖范围”内。"),
            delete("perm_direct_disperm", option, DIS_PERM, "d1", "d2").getErrors());
    }

    @Test
    void holdingAllOfATypeCoversEveryObject() {
        // A range row with a null object grants every object of DIM_ORG, so org 200 is covered.
        insert("perm_admin_dim", 1, "DIM_ORG", null);
        assertTrue(delete("perm_usrgrprole", option(), USR_GRP_ROLE, 1L, 2L).isSuccess());
        assertEquals(0, count("select count(*) from perm_usrgrprole"));
    }
}
