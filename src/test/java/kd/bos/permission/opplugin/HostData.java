package kd.bos.permission.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * The stand-in host's data for a test: every table emptied, then administrator 1 as the current
 * user, holding user 11 (张三) but not 12 (李四), app app1 but not app2, and org 100 of the
 * control type DIM_ORG but not org 200.
 */
public final class HostData {

    public static final long ADMIN = 1L;

    private HostData() {
    }

    /**
     * Empties every table of schema PUBLIC and then seeds the shared rows, so no test sees another
     * test's rows.
     */
    public static void reset() {
        column("select table_name from information_schema.tables where table_schema = ?", "PUBLIC")
            .forEach(table -> DB.execute(DBRoute.basedata, "truncate table " + table));
        insert("bos_user", 1, "admin", "管理员", 11, "u11", "张三", 12, "u12", "李四");
        insert("bos_org", 100, "org100", "华南公司", 200, "org200", "华北公司");
        insert("perm_app", "app1", "app1num", "应用一", "app2", "app2num", "应用二");
        insert("perm_ctrltype", "DIM_ORG", "bos_org", "组织");
        insert("perm_admin_user", 1, 11);
        insert("perm_admin_app", 1, "app1");
        insert("perm_admin_dim", 1, "DIM_ORG", 100);
        // The current user lives per thread, not in a table, so truncation does not reset it; it
        // is set again on every reset.
        RequestContext.get().setCurrUserId(ADMIN);
    }

    /**
     * Inserts rows into the table: the values of all its columns in order, one row after another.
     */
    public static void insert(String table, Object... values) {
        // Counts the table's columns to split values into rows; the name is upper-cased to match
        // the stored name in that query.
        int columns = (int) count("select count(*) from information_schema.columns where table_schema = ? and table_name = ?",
            "PUBLIC", table.toUpperCase());
        List<Object[]> rows = new ArrayList<>();
        // The table must exist, since with 0 columns i never advances. values.length should be a
        // multiple of the column count, because copyOfRange pads a short last row with nulls.
        // Example: perm_admin_user has 2 columns, so 1, 11 makes one row.
        for (int i = 0; i < values.length; i += columns) {
            rows.add(Arrays.copyOfRange(values, i, i + columns));
        }
        DB.executeBatch(DBRoute.basedata, "insert into " + table + " values (" + String.join(", ", Collections.nCopies(columns, "?")) + ")", rows);
    }

    public static long count(String sql, Object... params) {
        // Gives 0 when the query returns no row; only the first column of the first row is read.
        return DB.query(DBRoute.basedata, sql, params, rs -> rs.next() ? rs.getLong(1) : 0L);
    }

    /**
     * The first column of the query's rows, in order.
     */
    public static List<String> column(String sql, Object... params) {
        // The sql must end where an order by can follow; rows come sorted by the first column so
        // tests can compare lists.
        return DB.query(DBRoute.basedata, sql + " order by 1", params, rs -> {
            List<String> values = new ArrayList<>();
            while (rs.next()) {
                // Read as strings, so numeric columns compare as text.
                values.add(rs.getString(1));
            }
            return values;
        });
    }

    public static OperateOption option(String... nameValues) {
        OperateOption option = OperateOption.create();
        // Arguments go in name/value pairs; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < nameValues.length; i += 2) {
            option.setVariableValue(nameValues[i], nameValues[i + 1]);
        }
        return option;
    }

    /**
     * Rows of the entity, one for each array of field / value pairs.
     */
    public static DynamicObject[] rows(String entityNumber, Object[]... fieldValues) {
        DynamicObject[] rows = new DynamicObject[fieldValues.length];
        for (int r = 0; r < rows.length; r++) {
            rows[r] = new DynamicObject(new DynamicObjectType(entityNumber));
            // The same pairing applies per row, and a field that is not named stays unset.
            for (int i = 0; i < fieldValues[r].length; i += 2) {
                rows[r].set((String) fieldValues[r][i], fieldValues[r][i + 1]);
            }
        }
        return rows;
    }

    /**
     * Deletes rows of the entity by id, through the plug-in.
     */
    public static OperationResult delete(String entityNumber, OperateOption option, String plugIn, Object... ids) {
        // Each row carries only its id field.
        Object[][] fieldValues = new Object[ids.length][];
        for (int i = 0; i < ids.length; i++) {
            fieldValues[i] = new Object[] {"id", ids[i]};
        }
        return OperationServiceHelper.executeOperate("delete", entityNumber, rows(entityNumber, fieldValues), option, plugIn);
    }
}
