// Stand-in for the host platform: a data row of an entity, its values by field name; the pk is "id".
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> properties = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public Object get(String name) {
        return properties.get(name);
    }

    public void set(String name, Object value) {
        properties.put(name, value);
    }

    public String getString(String name) {
        Object value = properties.get(name);
        return null == value ? null : String.valueOf(value);
    }

    /**
     * The value as a long, 0 when it has none.
     */
    public long getLong(String name) {
        Object value = properties.get(name);
        if (null == value) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }

    public Object getPkValue() {
        return properties.get("id");
    }
}
