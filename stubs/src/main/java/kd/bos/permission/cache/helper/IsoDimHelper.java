// Stand-in for the host platform: the permission control types (perm_ctrltype) and their objects,
// which are the rows of the entity that a type's number names.
package kd.bos.permission.cache.helper;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.perm.Dim;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.servicehelper.QueryServiceHelper;

public class IsoDimHelper {

    private static final String KEY = "IsoDimHelper";

    /**
     * The control types by their dim type, such as DIM_ORG.
     */
    public static Map<String, PermCtrlType> getEntPermCtrlTypeMap(String entityNumber) {
        Map<String, PermCtrlType> permCtrlTypeMap = new HashMap<>(8);
        for (Row row : QueryServiceHelper.queryDataSet(KEY, "perm_ctrltype", "dimtype,number,name", null, null)) {
            permCtrlTypeMap.put(row.getString("dimtype"), new PermCtrlType(row.getString("number"), row.getString("name")));
        }
        return permCtrlTypeMap;
    }

    /**
     * The control types by their number, such as bos_org.
     */
    public static Map<String, PermCtrlType> getBigPermCtrlTypeMap(String entityNumber) {
        Map<String, PermCtrlType> bigPermCtrlTypeMap = new HashMap<>(8);
        getEntPermCtrlTypeMap(entityNumber).values().forEach(type -> bigPermCtrlTypeMap.put(type.getNumber(), type));
        return bigPermCtrlTypeMap;
    }

    /**
     * Each dim type's control type number.
     */
    public static Map<String, String> permCtrlTypeBigMap() {
        Map<String, String> bigMap = new HashMap<>(8);
        getEntPermCtrlTypeMap(null).forEach((dimType, type) -> bigMap.put(dimType, type.getNumber()));
        return bigMap;
    }

    private static DataSet queryDims(String dimType, String fields, String field, Collection<?> values) {
        String entityNumber = permCtrlTypeBigMap().get(dimType);
        if (null == entityNumber) {
            return new DataSet(List.of());
        }
        return QueryServiceHelper.queryDataSet(KEY, entityNumber, fields, new QFilter[] {new QFilter(field, "in", values)}, null);
    }

    public static Map<Long, kd.bos.permission.cache.model.Dim> getDimMap(List<Long> dimIds, String dimType) {
        Map<Long, kd.bos.permission.cache.model.Dim> dimMap = new HashMap<>(8);
        for (Row row : queryDims(dimType, "id,name", "id", dimIds)) {
            dimMap.put(row.getLong("id"), new kd.bos.permission.cache.model.Dim(dimType, row.getLong("id"), row.getString("name")));
        }
        return dimMap;
    }

    /**
     * The objects of the dim type by the value of field, for each value given that names one.
     */
    public static Map<String, Set<Dim>> getDimSetMap(Set<String> values, String field, String dimType) {
        Map<String, Set<Dim>> dimSetMap = new HashMap<>(8);
        for (Row row : queryDims(dimType, "id,number", field, values)) {
            Dim dim = new Dim(dimType, row.getLong("id"), false);
            dim.setDimNumber(row.getString("number"));
            dimSetMap.computeIfAbsent(row.getString(field), k -> new HashSet<>(1)).add(dim);
        }
        return dimSetMap;
    }
}
