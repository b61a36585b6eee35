// Stand-in for the host platform: how a business object controls permissions, and by which control type.
package kd.bos.entity;

public class PermissionControlType {

    private boolean controlFunction;
    private boolean emptyObject;
    private String dimension;

    public PermissionControlType() {
    }

    public PermissionControlType(boolean controlFunction, boolean emptyObject, String dimension) {
        this.controlFunction = controlFunction;
        this.emptyObject = emptyObject;
        this.dimension = dimension;
    }

    public boolean isControlFunction() {
        return controlFunction;
    }

    public void setControlFunction(boolean controlFunction) {
        this.controlFunction = controlFunction;
    }

    public boolean isEmptyObject() {
        return emptyObject;
    }

    public void setEmptyObject(boolean emptyObject) {
        this.emptyObject = emptyObject;
    }

    public String getDimension() {
        return dimension;
    }

    public void setDimension(String dimension) {
        this.dimension = dimension;
    }
}
