/*
 * Runs after user direct-permission detail entities are saved: it collects the saved entity ids,
 * groups their detail rows by user, dimension type, dimension id and include-sub flag, and points
 * each group at a header row in t_perm_userperm. An existing header is reused when one matches,
 * and a new one is inserted when none does. It then builds a permission-log request from the
 * option variables, filling in defaults, and passes it to UserDirectPermService together with the
 * users' dimension details. fullUserperm runs before afterMainEntitySave. Any exception is logged
 * and rethrown as a KDBizException carrying the original message.
 */
package kd.bos.permission.opplugin.validator.save.userdirect;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.factory.PermServiceFactory;
import kd.bos.permission.log.helper.PermLogHelper;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.bat.aftersave.UserDirectPermAfterSaveReq;
import kd.bos.permission.model.perm.req.user.GetUserFuncDimReq;
import kd.bos.permission.model.perm.user.UserFuncDim;
import kd.bos.permission.service.UserDirectPermService;
import kd.bos.util.StringUtils;

public class UserDirectPermDetailSaveOP  extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(UserDirectPermDetailSaveOP.class);
    
    /**
     * 获取可选参数
     */
    private Map<String, String> getOptionVariables() {
        // A null variables map is replaced by a new mutable map, because endOperationTransaction
        // later calls put on the result.
        Map<String, String> variables = getOption().getVariables();
        variables = null == variables ? new HashMap<>(8) : variables;
        return variables;
    }
    
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Adds the detail save validator after whatever validators the base class registers.
        e.getValidators().add(new UserDirectPermDetailSaveValidator());
    }
    
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        try {
            super.endOperationTransaction(e);
            DynamicObject[] dataEntities = e.getDataEntities();
            // An empty or null batch returns before any database work or logging.
            if (null == dataEntities || Objects.equals(0, dataEntities.length)) {
                return;
            }
            Set<String> mainIdSet = new HashSet<>(8);
            for (DynamicObject dyn : dataEntities) {
                if (null == dyn) {
                  continue;
                }
                // Ids are kept as strings, and the set drops duplicates, so an entity saved twice
                // in one batch is processed once.
                mainIdSet.add(dyn.getString("id"));
            }
            // If every entity was null, the set is empty and the method returns here, before any
            // header or detail row is touched.
            if (null == mainIdSet || mainIdSet.isEmpty()) {
              return;
            }
            // 全量重新合并直接授权权限
            fullUserperm(mainIdSet);
            Map<String, String> variables = getOptionVariables();
            // Each log field uses the caller's variable when it is non-empty; otherwise it uses a
            // default. The form flag falls back to the type name of the first entity.
            String defaultFormFlag = StringUtils.isEmpty(variables.get("permlog_formnum"))
                ? dataEntities[0].getDynamicObjectType().getName() : variables.get("permlog_formnum");
            // 默认保存
            String defaultPermlogBusitype = StringUtils.isEmpty(variables.get("permlog_busitype"))
                ? "userdirect_save" : variables.get("permlog_busitype");
            String defaultOp = StringUtils.isEmpty(variables.get("permlog_op"))
                ? "save" : variables.get("permlog_op");
            String defaultOpbtn = StringUtils.isEmpty(variables.get("permlog_opbtn"))
                ? ConstantsHelper.getSave() : variables.get("permlog_opbtn");
            String defaultPermlogInterfacemethod =  StringUtils.isEmpty(variables.get("permlog_interfacemethod"))
                ? "UserDirectPermDetailSaveOP.endOperationTransaction" : variables.get("permlog_interfacemethod");
            String batchimport = variables.get("batchimport");
            // For a batch import, the operation, button, business type and interface method are
            // overwritten even if the variables supplied them. The form flag keeps its earlier
            // value.
            if (Objects.equals("true", batchimport)) {
                defaultOp = "importdata";
                defaultOpbtn = ConstantsHelper.getImportData();
                defaultPermlogBusitype = "userdirectlist_import";
                defaultPermlogInterfacemethod = "UserDirectPermDetailImportPlugin.save";
            }
            String currbizappNum = variables.get("currbizappid");
            // The default app number is written back into the variables, so wrapOperPermLogReq
            // receives it along with the other variables.
            if (StringUtils.isEmpty(currbizappNum)) {
                currbizappNum = "secm";
                variables.put("currbizappid", currbizappNum);
            }
            PermLogReq permLogReq = PermLogHelper.wrapOperPermLogReq(
                variables, defaultFormFlag, defaultPermlogBusitype, defaultOp, defaultOpbtn, defaultPermlogInterfacemethod);
            // wrapOperPermLogReq may return null; the after-save request is then built with a null
            // log request.
            if (null != permLogReq) {
                permLogReq.setAppId(AppHelper.getCurAppId(defaultFormFlag, currbizappNum));
            }
            // The add map is filled by a separate query in getAddUserUFDMap, which runs after
            // fullUserperm has written its rows.
            UserDirectPermAfterSaveReq afterSaveReq = PermBuilder.of(UserDirectPermAfterSaveReq::new)
                .with(PermOperationReq::setPermLogReq, permLogReq)
                .with(UserDirectPermAfterSaveReq::setAddUserUFDMap, getAddUserUFDMap(mainIdSet))
                .build();
            // 用户直接授权实体保存后处理            
            UserDirectPermService service = (UserDirectPermService)PermServiceFactory.getService("UserDirectPermService");
            service.afterMainEntitySave(afterSaveReq);
        } catch (Exception ex) {
            log.error("UserDirectPermDetailSaveOP.endOperationTransaction error.", ex);
            throw new KDBizException(String.format(ResManager.loadKDString("保存失败：%1$s", "RoleSaveOP_0", "bos-permission-opplugin", new Object[0]), ex.getMessage()));
        }
    }
    
    /**
     * Uses the same request as fullUserperm (return type 2, the saved main ids) and groups the
     * non-null results by user id. For example, three dimensions for user 100 and one for user 200
     * give a map with two keys, holding sets of size 3 and 1.
     */
    private static Map<Long, Set<UserFuncDim>> getAddUserUFDMap(Set<String> mainIdSet) {
        // 新增的UserFuncDim明细map
        Map<Long, Set<UserFuncDim>> addUserUFDMap = new HashMap<>(8);
        // 获取新增用户权限维度信息
        GetUserFuncDimReq userFuncDimReq = new GetUserFuncDimReq();
        userFuncDimReq.setReturnType(2);
        userFuncDimReq.setMainIdSet(mainIdSet);
        Map<String, UserFuncDim> userFuncDimMap = UserDirectPermService.getUserFuncDimMap(userFuncDimReq);
        for (Map.Entry<String, UserFuncDim> userFuncDim : userFuncDimMap.entrySet()) {
            UserFuncDim value = userFuncDim.getValue();
            if (null == value) {
                continue;
            }
            addUserUFDMap.computeIfAbsent(value.getUserId(), k -> new HashSet<>(8)).add(value);
        }
        return addUserUFDMap;
    }

    /**
     *  全量重新合并直接授权权限
     */
    private void fullUserperm(Set<String> mainIdSet) {
        // 获取权限维度信息
        GetUserFuncDimReq userFuncDimReq = new GetUserFuncDimReq();
        userFuncDimReq.setReturnType(2);
        userFuncDimReq.setMainIdSet(mainIdSet);
        // An empty result means there are no detail rows to regroup, so no insert or update is
        // issued.
        Map<String, UserFuncDim> userFuncDimMap = UserDirectPermService.getUserFuncDimMap(userFuncDimReq);
        if (null == userFuncDimMap || userFuncDimMap.isEmpty()) {
            return;
        }
        // Maps each key of the form userId|dimTypeNumber|dimId|1-or-0 to the ids of the detail
        // rows that share it. For example, two rows for user 100 on dimension 5 with sub-items
        // included both land under "100|T|5|1", where T is the mapped type number.
        Map<String, Set<String>> upermdetaildimFidSetMap = new HashMap<>(8);
        Map<String, String> permCtrlTypeBigMap = IsoDimHelper.permCtrlTypeBigMap();
        Set<Long> userIdSet = new HashSet<>(8);
        Set<String> dimTypeBigSet = new HashSet<>(8);
        Set<Long> dimIdSet = new HashSet<>(8);
        for (Map.Entry<String, UserFuncDim> userFuncDim : userFuncDimMap.entrySet()) {
            UserFuncDim value = userFuncDim.getValue();
            if (null == value) {
                continue;
            }
            Long userId = value.getUserId();
            userIdSet.add(userId);
            // The raw dimension type is translated through permCtrlTypeBigMap. An unmapped type
            // gives null, which the StringBuilder writes into the key as the text "null".
            String permCtrlTypeNum = permCtrlTypeBigMap.get(value.getDimType());
            dimTypeBigSet.add(permCtrlTypeNum);
            Long dimId = value.getDimId();
            dimIdSet.add(dimId);
            upermdetaildimFidSetMap.computeIfAbsent(
                    new StringBuilder().append(userId).append("|").append(permCtrlTypeNum).append("|").append(dimId)
                        .append("|").append(value.getIncludeSub() ? "1" : "0").toString(),
                    k -> new HashSet<>(8)).add(value.getId());
        }
        // The three sets filter the existing headers. The lookup returns any header whose user,
        // type and dimension each fall in their set, and only exact key matches are used below.
        Map<String, String> udimFidMap = getUserPermDimFidMap(userIdSet, dimTypeBigSet, dimIdSet);
        Map<String, Integer> upermNewFidIdxMap = new HashMap<>(8);
        // Each key without a header gets the next index, and that index later selects its
        // generated id.
        int needGenUserpermFidCount = 0;
        List<Object[]> updateUserpermDetail = new ArrayList<>(10);
        for (Map.Entry<String, Set<String>> upermdetaildimFidSet : upermdetaildimFidSetMap.entrySet()) {
            String key = upermdetaildimFidSet.getKey();
            Set<String> valueSet = upermdetaildimFidSet.getValue();
            if (StringUtils.isEmpty(key) || null == valueSet || valueSet.isEmpty()) {
                continue;
            }
            // Example: if key A has header F1 with entries e1 and e2, and keys B and C have no
            // header, this loop adds updates (F1,e1) and (F1,e2), maps B to 0 and C to 1, and
            // leaves the count at 2.
            String userPermFid = udimFidMap.get(key);
            if (StringUtils.isEmpty(userPermFid)) {
                upermNewFidIdxMap.put(key, needGenUserpermFidCount++);
                continue;
            }
            for (String value : valueSet) {
                updateUserpermDetail.add(new Object[] {userPermFid, value});
            }
        }
        // userid|okdimtypenum|dimid|isincludesuborg
        List<Object[]> insertUserperm = new ArrayList<>(10);
        if (needGenUserpermFidCount > 0) {
            // All new header ids are generated in one call, and each key's stored index picks its
            // own id from the array.
            String[] newUserpermFidArr = ID.genStringIds(needGenUserpermFidCount);
            for (Map.Entry<String, Integer> upermNewFidIdx : upermNewFidIdxMap.entrySet()) {
                String key = upermNewFidIdx.getKey();
                Integer value = upermNewFidIdx.getValue();
                if (StringUtils.isEmpty(key) || null == value) {
                    continue;
                }
                // userid|okdimtypenum|dimid|isincludesuborg
                String[] split = key.split("\\|", 4);
                if (null == split || !Objects.equals(4, split.length)) {
                    continue;
                }
                Long userId = Long.valueOf(split[0]);
                String permCtrlTypeNum = split[1];
                Long dimId = Long.valueOf(split[2]);
                String includeSub = split[3];
                String newFid = newUserpermFidArr[value];
                // The array order matches the INSERT columns: fid, fuserid, forgid (the dimension
                // id), fisincludesuborg, fdimtype.
                insertUserperm.add(new Object[] {newFid, userId, dimId, includeSub, permCtrlTypeNum});
                Set<String> fentryIdSet = upermdetaildimFidSetMap.get(key);
                if (null == fentryIdSet || fentryIdSet.isEmpty()) {
                    continue;
                }
                for (String fentryId : fentryIdSet) {
                    // Every detail row under a newly created header is repointed to that header's
                    // generated fid.
                    updateUserpermDetail.add(new Object[] {newFid, fentryId});
                }
            }
        }
        if (null != insertUserperm && !insertUserperm.isEmpty()) {
            // Headers are inserted before the detail update, so the detail rows are repointed to
            // header fids that exist by then.
            DB.executeBatch(DBRoute.basedata, "INSERT INTO t_perm_userperm (fid, fuserid, forgid, fisincludesuborg, fdimtype) VALUES(?, ?, ?, ?, ?)", insertUserperm);
        }
        if (null != updateUserpermDetail && !updateUserpermDetail.isEmpty()) {
            // Each pair is (header fid, detail entry id); the update changes only the header fid
            // of each listed detail row.
            DB.executeBatch(DBRoute.basedata, "update t_perm_userpermdetail set fid =? where fentryid = ?", updateUserpermDetail);
        }
    }
    
    private static Map<String, String> getUserPermDimFidMap(Set<Long> userIdSet, Set<String> dimTypeBigSet,
        Set<Long> dimIdSet) {
        // Builds one query whose filters are added only for non-empty sets. If all three sets are
        // empty, the query reads every row of t_perm_userperm.
        Map<String, String> udimFidMap = new HashMap<>(8);
        List<Object> paramList = new ArrayList<>(10);
        StringBuilder sb = new StringBuilder();
        sb.append("select fuserid, fdimtype, forgid, fisincludesuborg, fid");
        sb.append(" from t_perm_userperm where 1=1 ");
        if (null != userIdSet && !userIdSet.isEmpty()) {
            // wrapInParam appends its values to paramList. The filters are appended in the same
            // order as their placeholders appear in the SQL, so the bound parameters line up.
            String inStr = SqlUtil
                .wrapInParam(userIdSet.stream().map(x -> x).collect(Collectors.toSet()), paramList);
            if (StringUtils.isNotEmpty(inStr)) {
                sb.append(" and fuserid in (").append(inStr).append(") ");
            }
        }
        if (null != dimTypeBigSet && !dimTypeBigSet.isEmpty()) {
            String inStr = SqlUtil
                .wrapInParam(dimTypeBigSet.stream().map(x -> x).collect(Collectors.toSet()), paramList);
            if (StringUtils.isNotEmpty(inStr)) {
                sb.append(" and fdimtype in (").append(inStr).append(") ");
            }
        }
        if (null != dimIdSet && !dimIdSet.isEmpty()) {
            String inStr = SqlUtil
                .wrapInParam(dimIdSet.stream().map(x -> x).collect(Collectors.toSet()), paramList);
            if (StringUtils.isNotEmpty(inStr)) {
                sb.append(" and forgid in (").append(inStr).append(") ");
            }
        }
        DB.query(DBRoute.basedata, sb.toString(), paramList.toArray(new Object[paramList.size()]),
            new ResultSetHandler<Void>() {
                @Override
                public Void handle(ResultSet rs) throws SQLException {
                    while (rs.next()) {
                        // The key is built in the same user|type|dim|flag format as in
                        // fullUserperm. It matches only if the columns read back as the same text,
                        // for example fisincludesuborg as "1" or "0". When keys repeat, a later
                        // row's fid replaces an earlier one.
                        udimFidMap.put(new StringBuilder(rs.getString("fuserid")).append("|")
                            .append(rs.getString("fdimtype")).append("|").append(rs.getString("forgid")).append("|")
                            .append(rs.getString("fisincludesuborg")).toString(), rs.getString("fid"));
                    }
                    return null;
                }
            });
        return udimFidMap;
    }


}
