// Stand-in for the host platform: the request after user direct permission details were saved: the added details by user.
package kd.bos.permission.model.perm.req.bat.aftersave;

import java.util.Map;
import java.util.Set;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.user.UserFuncDim;

public class UserDirectPermAfterSaveReq extends PermOperationReq {

    private Map<Long, Set<UserFuncDim>> addUserUFDMap;

    public Map<Long, Set<UserFuncDim>> getAddUserUFDMap() {
        return addUserUFDMap;
    }

    public void setAddUserUFDMap(Map<Long, Set<UserFuncDim>> addUserUFDMap) {
        this.addUserUFDMap = addUserUFDMap;
    }
}
