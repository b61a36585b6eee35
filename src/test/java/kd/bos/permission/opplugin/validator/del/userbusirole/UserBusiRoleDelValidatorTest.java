/*
 * Checks the business role delete validator: a perm_userbizrole row is refused when its user lies
 * outside the current administrator's user range, whether that range comes from the tables or from
 * option variables, and any refusal keeps every row.
 */
package kd.bos.permission.opplugin.validator.del.userbusirole;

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

class UserBusiRoleDelValidatorTest {

    private static final String VALIDATOR = UserBusiRoleDelValidator.class.getName();

    @BeforeEach
    void seed() {
        HostData.reset();
        // Role 1 is for user 11 and role 2 for user 12.
        insert("perm_userbizrole", 1, 11, 2, 12);
    }

    @Test
    void refusesUserOutsideAdminRangeAndDeletesRowsInside() {
        // Index 4 for pk 2 is shown as 第5行.
        OperationResult refused = delete("perm_userbizrole", option("permPkRowNumMap", "{\"2\":4}"), VALIDATOR, 1L, 2L);
        assertEquals(List.of("第5行: 删除失败，人员“李四”不在管理员“行政组织管辖范围”或“例外人员”内。"), refused.getErrors());
        assertEquals(2, count("select count(*) from perm_userbizrole"));

        OperationResult deleted = delete("perm_userbizrole", option(), VALIDATOR, 1L);
        assertTrue(deleted.isSuccess());
        assertEquals(List.of(1L), deleted.getSuccessPkIds());
        assertEquals(0, count("select count(*) from perm_userbizrole where id = ?", 1));
    }

    @Test
    void usesRangeHandedInByOptionVariables() {
        // This list replaces the table range, so user 11's role is now the one refused, at 第0行
        // since no row map is given.
        OperationResult refused = delete("perm_userbizrole", option("adminChargeUser_userIDs", "[12]"), VALIDATOR, 1L, 2L);
        assertEquals(List.of("第0行: 删除失败，人员“张三”不在管理员“行政组织管辖范围”或“例外人员”内。"), refused.getErrors());

        // adminChargeUser_allUser set to 1 covers every user.
        assertTrue(delete("perm_userbizrole", option("adminChargeUser_allUser", "1"), VALIDATOR, 1L, 2L).isSuccess());
        assertEquals(0, count("select count(*) from perm_userbizrole"));
    }
}
