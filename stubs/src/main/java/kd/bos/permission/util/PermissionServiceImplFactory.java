// Stand-in for the host platform: hands out the permission service.
package kd.bos.permission.util;

import kd.bos.permission.service.AbstractPermissionServiceImpl;

public class PermissionServiceImplFactory {

    public static AbstractPermissionServiceImpl getImpl(String name) {
        return new AbstractPermissionServiceImpl() {
        };
    }
}
