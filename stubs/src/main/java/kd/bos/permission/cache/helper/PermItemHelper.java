// Stand-in for the host platform: looks permission items up in perm_permitem, and the items that
// exist for a control type in perm_ctrltype_item.
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.perm.PermItem;
import kd.bos.permission.model.perm.req.permitem.GetPlainPermItemListReq;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermItemHelper {

    private static final String KEY = "PermItemHelper";

    /**
     * Permission items by the value of field ("id" or "number"), for each value given that names one.
     */
    public static Map<String, Set<PermItem>> getPermItemMap(Set<String> values, String field) {
        Map<String, Set<PermItem>> permItemMap = new HashMap<>(8);
        for (Row row : QueryServiceHelper.queryDataSet(KEY, "perm_permitem", "id,number,name",
            new QFilter[] {new QFilter(field, "in", values)}, null)) {
            PermItem permItem = new PermItem();
            permItem.setId(row.getString("id"));
            permItem.setPermItemNumber(row.getString("number"));
            permItem.setPermItemName(row.getString("name"));
            permItemMap.computeIfAbsent(row.getString(field), k -> new HashSet<>(1)).add(permItem);
        }
        return permItemMap;
    }

    public static Map<String, PermItem> getPermItemMap(Set<String> permItemIds) {
        Map<String, PermItem> permItemMap = new HashMap<>(8);
        getPermItemMap(permItemIds, "id").forEach((id, permItems) -> permItemMap.put(id, permItems.iterator().next()));
        return permItemMap;
    }

    public static Map<String, String> getAllPermItemNumberIdMap() {
        Map<String, String> numberIdMap = new HashMap<>(8);
        for (Row row : QueryServiceHelper.queryDataSet(KEY, "perm_permitem", "id,number", null, null)) {
            numberIdMap.put(row.getString("number"), row.getString("id"));
        }
        return numberIdMap;
    }

    /**
     * The app / business object / permission item combinations that exist for the request's control type.
     */
    public static List<PermItem> getPlainPermItemList(GetPlainPermItemListReq req) {
        List<PermItem> permItems = new ArrayList<>(8);
        for (Row row : QueryServiceHelper.queryDataSet(KEY, "perm_ctrltype_item", "appnumber,entitynumber,permitemnumber",
            new QFilter[] {new QFilter("dimtype", "=", req.getDimType())}, null)) {
            PermItem permItem = new PermItem();
            permItem.setAppNumber(row.getString("appnumber"));
            permItem.setEntityNumber(row.getString("entitynumber"));
            permItem.setPermItemNumber(row.getString("permitemnumber"));
            permItems.add(permItem);
        }
        return permItems;
    }
}
