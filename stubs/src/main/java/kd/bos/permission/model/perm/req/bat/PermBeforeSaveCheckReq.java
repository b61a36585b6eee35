// Stand-in for the host platform: the request to check permission beans before they are saved.
package kd.bos.permission.model.perm.req.bat;

import java.util.List;
import java.util.Map;
import kd.bos.permission.enums.EnumsImportType;

public class PermBeforeSaveCheckReq {

    private EnumsImportType enumsImportType;
    private List<String> keyFieldList;
    private List<?> needCheckBeanList;
    private Map<String, Object> checkNeedParamMap;

    public EnumsImportType getEnumsImportType() {
        return enumsImportType;
    }

    public void setEnumsImportType(EnumsImportType enumsImportType) {
        this.enumsImportType = enumsImportType;
    }

    public List<String> getKeyFieldList() {
        return keyFieldList;
    }

    public void setKeyFieldList(List<String> keyFieldList) {
        this.keyFieldList = keyFieldList;
    }

    public List<?> getNeedCheckBeanList() {
        return needCheckBeanList;
    }

    public void setNeedCheckBeanList(List<?> needCheckBeanList) {
        this.needCheckBeanList = needCheckBeanList;
    }

    public Map<String, Object> getCheckNeedParamMap() {
        return checkNeedParamMap;
    }

    public void setCheckNeedParamMap(Map<String, Object> checkNeedParamMap) {
        this.checkNeedParamMap = checkNeedParamMap;
    }
}
