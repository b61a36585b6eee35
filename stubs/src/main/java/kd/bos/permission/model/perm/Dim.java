// Stand-in for the host platform: a control object (dim) of a control type, by id and number; equal by type and id.
package kd.bos.permission.model.perm;

import java.util.Objects;

public class Dim {

    private String dimType;
    private Long dimId;
    private String dimNumber;
    private boolean includeSub;

    public Dim() {
    }

    public Dim(String dimType, Long dimId, boolean includeSub) {
        this.dimType = dimType;
        this.dimId = dimId;
        this.includeSub = includeSub;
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

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public boolean isIncludeSub() {
        return includeSub;
    }

    public void setIncludeSub(boolean includeSub) {
        this.includeSub = includeSub;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Dim)) {
            return false;
        }
        Dim dim = (Dim) o;
        return Objects.equals(dimType, dim.dimType) && Objects.equals(dimId, dim.dimId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dimType, dimId);
    }
}
