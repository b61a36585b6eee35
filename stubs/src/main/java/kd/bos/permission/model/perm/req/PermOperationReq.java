// Stand-in for the host platform: the base of a permission operation's request, with its log request.
package kd.bos.permission.model.perm.req;

public class PermOperationReq {

    private PermLogReq permLogReq;

    public PermLogReq getPermLogReq() {
        return permLogReq;
    }

    public void setPermLogReq(PermLogReq permLogReq) {
        this.permLogReq = permLogReq;
    }
}
