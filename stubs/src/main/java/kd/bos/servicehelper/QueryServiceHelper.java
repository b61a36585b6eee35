// Stand-in for the host platform: the host's query, the named fields of an entity's rows that meet
// every filter. An entity is the table of its number, a field the column of its name; the one
// exception is perm_userpermdetail, kept in t_perm_userpermdetail with its id in fentryid.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    private static final String USER_PERM_DETAIL = "perm_userpermdetail";

    public static String table(String entityName) {
        return USER_PERM_DETAIL.equals(entityName) ? "t_perm_userpermdetail" : entityName;
    }

    public static String column(String entityName, String field) {
        return USER_PERM_DETAIL.equals(entityName) && "id".equals(field) ? "fentryid" : field;
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        String[] fields = selectFields.trim().split("\\s*,\\s*");
        List<String> columns = new ArrayList<>(fields.length);
        for (String field : fields) {
            columns.add(column(entityName, field));
        }
        StringBuilder sql = new StringBuilder("select ").append(String.join(", ", columns))
            .append(" from ").append(table(entityName)).append(" where 1=1");
        List<Object> params = new ArrayList<>();
        for (QFilter filter : null == filters ? new QFilter[0] : filters) {
            sql.append(" and ").append(filter.toSql(field -> column(entityName, field), params));
        }
        if (null != orderBys && !orderBys.isEmpty()) {
            sql.append(" order by ").append(orderBys);
        }
        List<Row> rows = DB.query(DBRoute.basedata, sql.toString(), params.toArray(), rs -> {
            List<Row> read = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> values = new HashMap<>(fields.length);
                for (int i = 0; i < fields.length; i++) {
                    values.put(fields[i], rs.getObject(i + 1));
                }
                read.add(new Row(values));
            }
            return read;
        });
        return new DataSet(rows);
    }
}
