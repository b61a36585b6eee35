// Stand-in for the host platform: the objects of a control type a user holds, or that he holds all of them.
package kd.bos.permission.model.perm.resp.permctrltype;

import java.util.Set;
import kd.bos.permission.model.perm.Dim;

public class GetHasPermPermCtrlObjResp {

    private boolean hasAllDimPerm;
    private Set<Dim> hasPermDimSet;

    public boolean isHasAllDimPerm() {
        return hasAllDimPerm;
    }

    public void setHasAllDimPerm(boolean hasAllDimPerm) {
        this.hasAllDimPerm = hasAllDimPerm;
    }

    public Set<Dim> getHasPermDimSet() {
        return hasPermDimSet;
    }

    public void setHasPermDimSet(Set<Dim> hasPermDimSet) {
        this.hasPermDimSet = hasPermDimSet;
    }
}
