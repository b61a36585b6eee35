// Stand-in for the host platform: the yes / no values of the permission module, by code.
package kd.bos.permission.enums;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

public enum EnumsYesNo {
    YES("1", "是"), NO("0", "否");

    private final String code;
    private final String name;

    EnumsYesNo(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public static Map<String, String> getMap() {
        Map<String, String> map = new LinkedHashMap<>(4);
        for (EnumsYesNo value : values()) {
            map.put(value.code, ResManager.loadKDString(value.name, "EnumsYesNo_" + value.code, "bos-permission-common"));
        }
        return map;
    }
}
