// Stand-in for the host platform: the request for a permission log row.
package kd.bos.permission.model.perm.req;

public class PermLogReq {

    private String formNum;
    private String busiType;
    private String op;
    private String opBtn;
    private String appId;
    private String interfaceMethod;

    public PermLogReq() {
    }

    public PermLogReq(String formNum, String busiType, String op, String opBtn, String interfaceMethod) {
        this.formNum = formNum;
        this.busiType = busiType;
        this.op = op;
        this.opBtn = opBtn;
        this.interfaceMethod = interfaceMethod;
    }

    public String getFormNum() {
        return formNum;
    }

    public void setFormNum(String formNum) {
        this.formNum = formNum;
    }

    public String getBusiType() {
        return busiType;
    }

    public void setBusiType(String busiType) {
        this.busiType = busiType;
    }

    public String getOp() {
        return op;
    }

    public void setOp(String op) {
        this.op = op;
    }

    public String getOpBtn() {
        return opBtn;
    }

    public void setOpBtn(String opBtn) {
        this.opBtn = opBtn;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getInterfaceMethod() {
        return interfaceMethod;
    }

    public void setInterfaceMethod(String interfaceMethod) {
        this.interfaceMethod = interfaceMethod;
    }
}
