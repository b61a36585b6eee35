/*
 * Seeds users, the administrator's user range and two business role rows directly through DB,
 * makes administrator 1 the current user, then runs a delete of both rows with
 * UserBusiRoleDelValidator as the plug-in and prints the result and each error.
 */
package example;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Administrator 1 holds user 11 but not user 12, and deletes the business role of each through the
 * stand-in host: the row of user 12 is refused, so nothing is deleted.
 */
public class DeleteExample {

    public static void main(String[] args) {
        DB.execute(DBRoute.basedata, "insert into bos_user values (?, ?, ?), (?, ?, ?)", 11L, "u11", "张三", 12L, "u12", "李四");
        DB.execute(DBRoute.basedata, "insert into perm_admin_user values (?, ?)", 1L, 11L);
        // Business role 1 belongs to user 11 and role 2 to user 12; the values follow the table's
        // column order.
        DB.execute(DBRoute.basedata, "insert into perm_userbizrole values (?, ?), (?, ?)", 1L, 11L, 2L, 12L);
        RequestContext.get().setCurrUserId(1L);

        DynamicObject[] rows = new DynamicObject[2];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new DynamicObject(new DynamicObjectType("perm_userbizrole"));
            // Only the pk is set, and i + 1L yields ids 1 and 2 to match the inserted rows.
            rows[i].set("id", i + 1L);
        }
        OperateOption option = OperateOption.create();
        // Maps each pk to a zero-based row index for the error text, so refused role 2 at index 1
        // is reported as 第2行.
        option.setVariableValue("permPkRowNumMap", "{\"1\":0,\"2\":1}");
        OperationResult result = OperationServiceHelper.executeOperate("delete", "perm_userbizrole", rows, option,
            "kd.bos.permission.opplugin.validator.del.userbusirole.UserBusiRoleDelValidator");

        System.out.println("success: " + result.isSuccess() + ", deleted: " + result.getSuccessPkIds());
        result.getErrors().forEach(error -> System.out.println("error: " + error));
    }
}
