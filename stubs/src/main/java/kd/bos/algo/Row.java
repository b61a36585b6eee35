// Stand-in for the host platform: one row of a query's DataSet, by field name.
package kd.bos.algo;

import java.util.Map;

public class Row {

    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String field) {
        return values.get(field);
    }

    public String getString(String field) {
        Object value = values.get(field);
        return null == value ? null : String.valueOf(value);
    }

    public Long getLong(String field) {
        Object value = values.get(field);
        if (null == value) {
            return null;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
    }
}
