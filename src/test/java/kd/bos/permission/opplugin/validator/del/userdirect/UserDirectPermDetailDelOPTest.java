/*
 * Tests the delete operation for direct permission details, whose rows in t_perm_userpermdetail
 * point by fid to header rows in t_perm_userperm: headers left without details are deleted too,
 * the range check runs when NEED_EXECUTE_PERM_VALIDATOR is set, and a successful delete writes a
 * perm_log row listing the users.
 */
package kd.bos.permission.opplugin.validator.del.userdirect;

import static kd.bos.permission.opplugin.HostData.column;
import static kd.bos.permission.opplugin.HostData.count;
import static kd.bos.permission.opplugin.HostData.delete;
import static kd.bos.permission.opplugin.HostData.insert;
import static kd.bos.permission.opplugin.HostData.option;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.permission.opplugin.HostData;

class UserDirectPermDetailDelOPTest {

    private static final String OP = UserDirectPermDetailDelOP.class.getName();

    @BeforeEach
    void seed() {
        HostData.reset();
        // Headers as fid, user, org, include-sub flag, type: h1 for user 11 and org 100, h2 for
        // user 12 and org 200.
        insert("t_perm_userperm", "h1", 11, 100, "0", "bos_org", "h2", 12, 200, "1", "bos_org");
        // e1 and e2 sit under h1, e3 under h2.
        insert("t_perm_userpermdetail", "e1", "h1", 11, "app1", null, null, "DIM_ORG", 100, false,
            "e2", "h1", 11, "app1", null, null, "DIM_ORG", 100, false, "e3", "h2", 12, "app2", null, null, "DIM_ORG", 200, true);
    }

    @Test
    void deletingDetailsRemovesHeadersLeftWithoutDetails() {
        // h1 keeps e2 and stays; h2 loses its only detail and goes.
        assertTrue(delete("perm_userpermdetail", option(), OP, "e1", "e3").isSuccess());
        assertEquals(List.of("e2"), column("select fentryid from t_perm_userpermdetail"));
        assertEquals(List.of("h1"), column("select fid from t_perm_userperm"));
    }

    @Test
    void runsItsValidatorAndLogsTheRemovedUsers() {
        OperationResult refused = delete("perm_userpermdetail", option("NEED_EXECUTE_PERM_VALIDATOR", "1"), OP, "e2", "e3");
        assertTrue(refused.getErrors().contains("e3: 删除失败，人员“李四”不在管理员“行政组织管辖范围”或“例外人员”内。"));
        assertEquals(3, count("select count(*) from t_perm_userpermdetail"));
        // A refused delete writes no log.
        assertEquals(0, count("select count(*) from perm_log"));

        // The users column joins e2's user 11 and e3's user 12 with a comma.
        assertTrue(delete("perm_userpermdetail", option(), OP, "e2", "e3").isSuccess());
        assertEquals(List.of("perm_userpermdetail|userdirectlist_del|delete|删除|secm|UserDirectPermDetailDelOP.endOperationTransaction|11,12"),
            column("select concat_ws('|', formnum, busitype, op, opbtn, appid, interfacemethod, users) from perm_log"));
    }
}
