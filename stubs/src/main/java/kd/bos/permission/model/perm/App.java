// Stand-in for the host platform: an app of the permission model.
package kd.bos.permission.model.perm;

public class App {

    private String id;
    private String appNumber;
    private String appName;

    public App() {
    }

    public App(String id, String appNumber, String appName) {
        this.id = id;
        this.appNumber = appNumber;
        this.appName = appName;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }
}
