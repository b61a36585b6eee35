/*
 * Static readers of an administrator group row's parent group id and control scheme id;
 * getParentId boxes the primitive long from getLong, so it never returns null.
 */
package kd.bos.permission.opplugin.validator.save.admingroup;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 管理员组保存校验的公共方法
 */
public class AdmGrpSaveValidator {

    /**
     * 上级管理员组ID，顶级管理员组为0
     */
    public static Long getParentId(DynamicObject admGrpDyn) {
        return admGrpDyn.getLong("parent");
    }

    /**
     * 管理员组所属控制策略ID，没有时为0
     */
    public static long getAdminschemeId(DynamicObject admGrpDyn) {
        return admGrpDyn.getLong("adminscheme");
    }
}
