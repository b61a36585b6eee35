// Stand-in for the host platform: the names of the operation buttons the permission log records.
package kd.bos.permission.cache.helper;

import kd.bos.dataentity.resource.ResManager;

public class ConstantsHelper {

    public static String getDel() {
        return ResManager.loadKDString("删除", "ConstantsHelper_0", "bos-permission-cache");
    }

    public static String getSave() {
        return ResManager.loadKDString("保存", "ConstantsHelper_1", "bos-permission-cache");
    }

    public static String getImportData() {
        return ResManager.loadKDString("引入", "ConstantsHelper_2", "bos-permission-cache");
    }
}
