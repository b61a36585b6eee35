// Stand-in for the host platform: the errors of a check before saving, by bean number.
package kd.bos.permission.model.perm.resp.bat;

import java.util.List;
import java.util.Map;

public class PermCheckResp {

    private Map<String, List<String>> numFailedErrorMap;

    public Map<String, List<String>> getNumFailedErrorMap() {
        return numFailedErrorMap;
    }

    public void setNumFailedErrorMap(Map<String, List<String>> numFailedErrorMap) {
        this.numFailedErrorMap = numFailedErrorMap;
    }
}
