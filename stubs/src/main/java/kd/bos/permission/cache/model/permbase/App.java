// Stand-in for the host platform: an app with its name, as the permission cache holds it.
package kd.bos.permission.cache.model.permbase;

public class App {

    private String appId;
    private String appName;

    public App() {
    }

    public App(String appId, String appName) {
        this.appId = appId;
        this.appName = appName;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }
}
