// Stand-in for the host platform: a user as the permission cache holds it.
package kd.bos.permission.cache.model;

public class User {

    private Long fid;
    private String fnumber;
    private String ftruename;

    public User() {
    }

    public User(Long fid, String fnumber, String ftruename) {
        this.fid = fid;
        this.fnumber = fnumber;
        this.ftruename = ftruename;
    }

    public Long getFid() {
        return fid;
    }

    public void setFid(Long fid) {
        this.fid = fid;
    }

    public String getFnumber() {
        return fnumber;
    }

    public void setFnumber(String fnumber) {
        this.fnumber = fnumber;
    }

    public String getFtruename() {
        return ftruename;
    }

    public void setFtruename(String ftruename) {
        this.ftruename = ftruename;
    }
}
