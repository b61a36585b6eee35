/*
 * Tests the save operation for direct permission details: each row is checked for required fields
 * and for records that exist, and, when NEED_EXECUTE_PERM_VALIDATOR is set and batchimport is not,
 * for the administrator's range; any refusal saves nothing, and saved rows join a header with
 * their user and org or get a new one, followed by a perm_log row.
 */
package kd.bos.permission.opplugin.validator.save.userdirect;

import static kd.bos.permission.opplugin.HostData.column;
import static kd.bos.permission.opplugin.HostData.count;
import static kd.bos.permission.opplugin.HostData.insert;
import static kd.bos.permission.opplugin.HostData.option;
import static kd.bos.permission.opplugin.HostData.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.permission.opplugin.HostData;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class UserDirectPermDetailSaveOPTest {

    private static final String OP = UserDirectPermDetailSaveOP.class.getName();

    /**
     * Shared by the tests; asks the operation to run its range check.
     */
    private static final OperateOption CHECK = option("NEED_EXECUTE_PERM_VALIDATOR", "1");

    @BeforeEach
    void seed() {
        HostData.reset();
        // Org 300 exists but stays outside the administrator's range.
        insert("bos_org", 300, "org300", "华东公司");
        // Adds org 200 to the range, which already holds org 100.
        insert("perm_admin_dim", 1, "DIM_ORG", 200);
        // Registers entity bd_material with control type DIM_ORG.
        insert("perm_entity", "bd_material", "物料", true, false, "DIM_ORG");
        insert("perm_permitem", "item1", "query", "查询");
        // Ties DIM_ORG, app1's number, bd_material and the query item together.
        insert("perm_ctrltype_item", "DIM_ORG", "app1num", "bd_material", "query");
        // An existing header for user 11 and org 100.
        insert("t_perm_userperm", "h1", 11, 100, "0", "bos_org");
    }

    /**
     * A detail row; a null value leaves its field unset.
     */
    private static Object[] detail(String id, Long userId, String appId, String entity, String permItem, String dimType, Long dimId) {
        Object[] values = {"id", id, "user_id", userId, "bizapp_id", appId, "entitytype_id", entity, "permitem_id", permItem,
            "dimtype", dimType, "dimid_id", dimId, "includesub", false};
        List<Object> set = new ArrayList<>();
        // Skipping null values leaves the field absent from the row rather than set to null.
        for (int i = 0; i < values.length; i += 2) {
            if (null != values[i + 1]) {
                set.add(values[i]);
                set.add(values[i + 1]);
            }
        }
        return set.toArray();
    }

    /**
     * Defaults to entity bd_material, item item1 and type DIM_ORG.
     */
    private static Object[] detail(String id, Long userId, String appId, Long dimId) {
        return detail(id, userId, appId, "bd_material", "item1", "DIM_ORG", dimId);
    }

    private static OperationResult save(OperateOption option, Object[]... details) {
        return OperationServiceHelper.executeOperate("save", "perm_userpermdetail", rows("perm_userpermdetail", details), option, OP);
    }

    @Test
    void savedDetailsAreAttachedToTheirHeaderOrANewOne() {
        OperationResult result = save(CHECK, detail("n1", 11L, "app1", 100L), detail("n2", 11L, "app1", 200L));
        assertTrue(result.isSuccess(), result.getErrors()::toString);
        // n1 has user 11 and org 100, so it joins h1.
        assertEquals(List.of("h1"), column("select fid from t_perm_userpermdetail where fentryid = ?", "n1"));
        // n2's org 200 has no header for user 11, so a new one is made with include-sub 0 and type
        // bos_org.
        assertEquals(List.of("11|200|0|bos_org"), column("select concat_ws('|', h.fuserid, h.forgid, h.fisincludesuborg, h.fdimtype)"
            + " from t_perm_userperm h join t_perm_userpermdetail d on d.fid = h.fid where d.fentryid = ?", "n2"));
        // Both rows are for user 11, which the users column lists once.
        assertEquals(List.of("perm_userpermdetail|userdirect_save|save|保存|secm|UserDirectPermDetailSaveOP.endOperationTransaction|11"),
            column("select concat_ws('|', formnum, busitype, op, opbtn, appid, interfacemethod, users) from perm_log"));
    }

    @Test
    void rowsMissingAFieldOrNamingNothingAreRefused() {
        // Each m row lacks one field, m6 its object; each x row names a user, app, entity or item
        // that does not exist.
        OperationResult result = save(CHECK, detail("m1", null, "app1", 100L), detail("m2", 11L, null, 100L),
            detail("m3", 11L, "app1", null, "item1", "DIM_ORG", 100L), detail("m4", 11L, "app1", "bd_material", null, "DIM_ORG", 100L),
            detail("m5", 11L, "app1", "bd_material", "item1", null, 100L), detail("m6", 11L, "app1", null),
            detail("x1", 99L, "app1", 100L), detail("x2", 11L, "nope", 100L),
            detail("x3", 11L, "app1", "nope", "item1", "DIM_ORG", 100L), detail("x4", 11L, "app1", "bd_material", "nope", "DIM_ORG", 100L));
        // One error per row, in row order.
        assertEquals(List.of("m1: 用户不能为空。", "m2: 应用不能为空。", "m3: 业务对象不能为空。", "m4: 权限项不能为空。", "m5: 权限控制类型不能为空。",
            "m6: 权限控制对象不能为空。", "x1: 用户不存在。", "x2: 应用不存在。", "x3: 业务对象不存在。", "x4: 权限项不存在。"), result.getErrors());
        assertEquals(0, count("select count(*) from t_perm_userpermdetail"));
    }

    @Test
    void beanOutsideTheAdministratorsRangeIsRefused() {
        OperationResult result = save(CHECK, detail("n1", 11L, "app1", 100L), detail("n2", 12L, "app2", 300L));
        // Only n2 is refused, on app, org and user in that order, each named by number rather than
        // name; n1 is not saved either.
        assertEquals(List.of("n2: 应用“app2num”不在管理员“应用管辖范围”内。", "n2: 组织“org300”不在管理员“组织管辖范围”内。",
            "n2: 人员“u12”不在管理员“行政组织管辖范围”或“例外人员”内。"), result.getErrors());
        assertEquals(0, count("select count(*) from t_perm_userpermdetail"));
    }

    @Test
    void batchImportSkipsTheCheckAndIsLoggedAsAnImport() {
        // batchimport lets n2 save although app2, org 300 and user 12 lie outside the range.
        OperateOption option = option("NEED_EXECUTE_PERM_VALIDATOR", "1", "batchimport", "true");
        assertTrue(save(option, detail("n2", 12L, "app2", 300L)).isSuccess());
        assertEquals(List.of("userdirectlist_import|importdata|引入|UserDirectPermDetailImportPlugin.save|12"),
            column("select concat_ws('|', busitype, op, opbtn, interfacemethod, users) from perm_log"));
    }
}
