// Stand-in for the host platform: a permission control type: its number (the entity of its objects) and name.
package kd.bos.permission.model.perm;

public class PermCtrlType {

    private String number;
    private String name;

    public PermCtrlType() {
    }

    public PermCtrlType(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
