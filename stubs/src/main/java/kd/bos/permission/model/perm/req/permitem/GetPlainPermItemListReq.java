// Stand-in for the host platform: asks for the permission items that exist for a control type.
package kd.bos.permission.model.perm.req.permitem;

import java.util.Set;

public class GetPlainPermItemListReq {

    private String dimType;
    private boolean returnByField;
    private Set<String> returnFieldSet;

    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }

    public boolean isReturnByField() {
        return returnByField;
    }

    public void setReturnByField(boolean returnByField) {
        this.returnByField = returnByField;
    }

    public Set<String> getReturnFieldSet() {
        return returnFieldSet;
    }

    public void setReturnFieldSet(Set<String> returnFieldSet) {
        this.returnFieldSet = returnFieldSet;
    }
}
