// Stand-in for the host platform: one condition of a query, field compare value; "in" takes a
// collection, and an empty one matches nothing.
package kd.bos.orm.query;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.UnaryOperator;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /**
     * The condition as SQL on the columns that column names, its values added to params.
     */
    public String toSql(UnaryOperator<String> column, List<Object> params) {
        if (!(value instanceof Collection)) {
            params.add(value);
            return column.apply(property) + " " + cp + " ?";
        }
        Collection<?> values = (Collection<?>) value;
        if (values.isEmpty()) {
            return "1=0";
        }
        params.addAll(values);
        return column.apply(property) + " " + cp + " (" + String.join(",", Collections.nCopies(values.size(), "?")) + ")";
    }
}
