// Stand-in for the host platform: a permission item, and the app and business object it is granted on.
package kd.bos.permission.model.perm;

public class PermItem {

    private String id;
    private String permItemNumber;
    private String permItemName;
    private String appNumber;
    private String entityNumber;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPermItemNumber() {
        return permItemNumber;
    }

    public void setPermItemNumber(String permItemNumber) {
        this.permItemNumber = permItemNumber;
    }

    public String getPermItemName() {
        return permItemName;
    }

    public void setPermItemName(String permItemName) {
        this.permItemName = permItemName;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }
}
