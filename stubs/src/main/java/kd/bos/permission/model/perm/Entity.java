// Stand-in for the host platform: a business object of the permission model.
package kd.bos.permission.model.perm;

public class Entity {

    private String entityNumber;
    private String entityName;

    public Entity() {
    }

    public Entity(String entityNumber, String entityName) {
        this.entityNumber = entityNumber;
        this.entityName = entityName;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }
}
