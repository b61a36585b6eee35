// Stand-in for the host platform: an app as the host's metadata describes it.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class AppInfo {

    private String id;
    private String number;
    private LocaleString name;

    public AppInfo() {
    }

    public AppInfo(String id, String number, LocaleString name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }
}
