// Stand-in for the host platform: a control object (dim) with its name, as the permission cache holds it.
package kd.bos.permission.cache.model;

public class Dim {

    private String dimType;
    private Long dimId;
    private String dimName;

    public Dim() {
    }

    public Dim(String dimType, Long dimId, String dimName) {
        this.dimType = dimType;
        this.dimId = dimId;
        this.dimName = dimName;
    }

    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public String getDimName() {
        return dimName;
    }

    public void setDimName(String dimName) {
        this.dimName = dimName;
    }
}
