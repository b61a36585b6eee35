// Stand-in for the host platform: the outcome of a permission check, ok or failed with a message.
package kd.bos.permission.model;

public class PermResult {

    private final boolean ok;
    private final String msg;

    private PermResult(boolean ok, String msg) {
        this.ok = ok;
        this.msg = msg;
    }

    public static PermResult ok() {
        return new PermResult(true, null);
    }

    public static PermResult fail(String msg) {
        return new PermResult(false, msg);
    }

    public boolean isOk() {
        return ok;
    }

    public String getMsg() {
        return msg;
    }
}
