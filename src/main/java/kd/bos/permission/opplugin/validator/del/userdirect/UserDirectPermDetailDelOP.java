/*
 * Operation plugin for deleting user direct-permission detail rows (perm_userpermdetail).
 * onAddValidators registers the delete validator and excludes the detail entity from reference
 * checks. beginOperationTransaction records, in option variables, the function dimensions of the
 * rows being deleted and the ids of the parent user-permission records (t_perm_userperm) they
 * belong to. endOperationTransaction reads those values back. It removes parents that have no
 * detail rows left, then passes the dimensions grouped by user, with an operation-log request, to
 * UserDirectPermService.afterDel. The option variables are the only state carried between the two
 * callbacks, so the begin callback must run first. A failure in either callback is logged and
 * rethrown as a business exception carrying the cause's message.
 */
package kd.bos.permission.opplugin.validator.del.userdirect;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.factory.PermServiceFactory;
import kd.bos.permission.log.helper.PermLogHelper;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.bat.afterdel.UserDirectPermAfterDelReq;
import kd.bos.permission.model.perm.req.user.GetUserFuncDimReq;
import kd.bos.permission.model.perm.user.UserFuncDim;
import kd.bos.permission.service.UserDirectPermService;
import kd.bos.util.StringUtils;

/**
 * <h2>用户直接授权明细删除操作插件</h2>
 */
public class UserDirectPermDetailDelOP extends AbstractOperationServicePlugIn {
    private static final Log log = LogFactory.getLog(UserDirectPermDetailDelOP.class);

    /**
     * The only entity whose references are ignored is the detail entity itself.
     */
    private static final String[] PERM_IGNOREREFENTITYIDS = { "perm_userpermdetail" };

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        // 忽略引用校验的实体
        Set<String> ignorerefentityNumSet = FormHelper.getIgnoreRefEntNumSet(PERM_IGNOREREFENTITYIDS);
        // Stored comma-separated in the "ignorerefentityids" option variable.
        getOption().setVariableValue("ignorerefentityids", String.join(",", ignorerefentityNumSet));
        // 删除校验
        e.getValidators().add(new UserDirectPermDetailDelValidator());

    }

    /**
     * When the option has no variables, the new map returned is detached from the option, so
     * writes to it are lost.
     */
    private Map<String, String> getOptionVariables() {
        Map<String, String> variables = this.getOption().getVariables();
        variables = (null == variables) ? new HashMap<>(8) : variables;
        return variables;
    }

    /**
     * <h1>开启事务时，记录待删除的功能维度和用户权限ID</h1>
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        try {
            super.beginOperationTransaction(e);
            DynamicObject[] dataEntities = e.getDataEntities();
            if (null == dataEntities || Objects.equals(0, dataEntities.length)) {
                return;
            }
            // Detail primary keys as strings; these also key the function-dimension map.
            Set<String> mainIdSet = Arrays.stream(dataEntities).map(x -> String.valueOf(x.getPkValue())).collect(Collectors.toSet());

            Map<String, String> variables = getOptionVariables();
            String delUserFuncDimMapStr = variables.get("delUserFuncDimMap");
            // A caller-supplied delUserFuncDimMap is kept as is. Otherwise it is computed for
            // these ids and stored as compressed JSON.
            if (StringUtils.isEmpty(delUserFuncDimMapStr)) {
                GetUserFuncDimReq req = new GetUserFuncDimReq();
                req.setReturnType(2);
                req.setMainIdSet(mainIdSet);

                Map<String, UserFuncDim> userFuncDimMap = UserDirectPermService.getUserFuncDimMap(req);
                getOption().setVariableValue("delUserFuncDimMap", StrUtil.compress(new ObjectMapper().writeValueAsString(userFuncDimMap)));
            }

            // The parent ids are read in the begin callback and saved as JSON, so the end callback
            // can later check which parents still have details.
            Set<String> upfidSet = getUpfidSet(mainIdSet);
            getOption().setVariableValue("upfidSet", SerializationUtils.toJsonString(upfidSet));

        } catch (Exception ex) {
            log.error("UserDirectPermDelOP.beginOperationTransaction error.", ex);
            throw new KDBizException(String.format(ResManager.loadKDString("删除失败：%1$s", "RoleDelOP_0", "bos-permission-opplugin", new Object[0]), ex.getMessage()));
        }
    }

    /**
     * <h1>结束事务时，清理无明细的用户权限并执行删除后处理</h1>
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        try {
            super.endOperationTransaction(e);
            DynamicObject[] dataEntities = e.getDataEntities();
            if (null == dataEntities || Objects.equals(0, dataEntities.length)) {
                return;
            }

            Map<String, String> variables = getOptionVariables();
            String delUserFuncDimMapStr = variables.get("delUserFuncDimMap");
            // The stored string must be StrUtil-compressed JSON; a caller-supplied value must use
            // the same encoding, or parsing fails and the operation aborts.
            Map<String, UserFuncDim> delUserFuncDimMap = StringUtils.isEmpty(delUserFuncDimMapStr) ? new HashMap<>(1)
                : new ObjectMapper().readValue(StrUtil.uncompress(delUserFuncDimMapStr), new TypeReference<Map<String, UserFuncDim>>() {
                });

            Set<String> mainIdSet = Arrays.stream(dataEntities).map(x -> String.valueOf(x.getPkValue())).collect(Collectors.toSet());
            // Keeps only entries for this operation's entities; for example keys {"10","11"} with
            // entities {"10"} leave only "10".
            Iterator<Map.Entry<String, UserFuncDim>> it = delUserFuncDimMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, UserFuncDim> entry = it.next();
                if (!mainIdSet.contains(entry.getKey())) {
                    it.remove();
                }
            }
            // With nothing left, no parents are deleted and afterDel is not called.
            if (CollectionUtils.isEmpty(delUserFuncDimMap)) {
                return;
            }
            String upfidSetStr = variables.get("upfidSet");
            Set<String> upfidSet = StringUtils.isEmpty(upfidSetStr) ? new HashSet<>(1)
                : new ObjectMapper().readValue(upfidSetStr, new TypeReference<Set<String>>() {});

            // Orphaned parents are removed before afterDel runs.
            this.delUserperm(upfidSet);

            // Groups dimensions by user; two dimensions for user 7 give {7: {a, b}}. Null values
            // are skipped.
            Map<Long, Set<UserFuncDim>> delUserUFDMap = new HashMap<>(8);
            for (Map.Entry<String, UserFuncDim> delUserFuncDim : delUserFuncDimMap.entrySet()) {
                UserFuncDim value = delUserFuncDim.getValue();
                if (null == value) {
                    continue;
                }
                delUserUFDMap.computeIfAbsent(value.getUserId(), k -> new HashSet<>(8)).add(value);
            }

            // 日志请求入参
            String defaultFormNum = dataEntities[0].getDynamicObjectType().getName();
            PermLogReq permLogReq = PermLogHelper.wrapOperPermLogReq(variables, defaultFormNum, "userdirectlist_del", "delete",
                ConstantsHelper.getDel(), "UserDirectPermDetailDelOP.endOperationTransaction");
            // The log request may be null. The app id is set only when it exists, falling back to
            // "secm" when the currbizappid variable is empty.
            if (null != permLogReq) {
                String currAppId = StringUtils.isEmpty(variables.get("currbizappid")) ? "secm" : variables.get("currbizappid");
                permLogReq.setAppId(AppHelper.getCurAppId(defaultFormNum, currAppId));
            }

            // The log request is passed through even when null.
            UserDirectPermAfterDelReq delReq = PermBuilder.of(UserDirectPermAfterDelReq::new)
                .with((req, logReq) -> req.setPermLogReq(logReq), permLogReq).with((req, userUfdMap) -> req.setDelUserUFDMap(userUfdMap), delUserUFDMap)
                .build();

            getUserDirectPermService().afterDel(delReq);

        } catch (Exception ex) {
            log.error("UserDirectPermDelOP.endOperationTransaction error.", ex);
            throw new KDBizException(String.format(ResManager.loadKDString("删除失败：%1$s", "RoleDelOP_0", "bos-permission-opplugin", new Object[0]), ex.getMessage()));
        }
    }

    /**
     * Deletes parents with no remaining detail rows. A parent missing from the count map, or with
     * a count of 0, qualifies. For example, ids {A,B} with counts {A:2} delete only B.
     */
    private void delUserperm(Set<String> upfidSet) {
        if (null == upfidSet || upfidSet.isEmpty()) {
            return;
        }
        Map<String, Long> upfidMap = getUpfidMap(upfidSet);
        Set<String> needDelUpIdSet = new HashSet<>(8);
        for (String upfid : upfidSet) {
            Long count = upfidMap.get(upfid);
            if (null != count && !Objects.equals(0L, count)) {
                continue;
            }
            needDelUpIdSet.add(upfid);
        }
        if (null == needDelUpIdSet || needDelUpIdSet.isEmpty()) {
            return;
        }
        //删除
        StringBuilder sb = new StringBuilder();
        sb.append("delete from t_perm_userperm ");
        sb.append(" where 1=1 ");
        List<Object> paramList = new ArrayList<>(10);
        // wrapInParam returns the placeholder text and appends the bound values to paramList in
        // matching order.
        String inStr = SqlUtil.wrapInParam(needDelUpIdSet.stream().map(x -> x).collect(Collectors.toSet()), paramList);
        if (StringUtils.isNotEmpty(inStr)) {
            sb.append(" and fid in (").append(inStr).append(") ");
        }

        DB.execute(DBRoute.basedata, sb.toString(), paramList.toArray(new Object[paramList.size()]));
    }

    /**
     * A single grouped query counts detail rows per parent id; parents with no detail rows do not
     * appear in the result.
     */
    private static Map<String, Long> getUpfidMap(Set<String> upfidSet) {
        StringBuilder sb = new StringBuilder();
        sb.append("select fid, count(fentryid) num ");
        sb.append(" from t_perm_userpermdetail ");
        sb.append(" where 1=1 ");
        List<Object> paramList = new ArrayList<>(10);
        String inStr = SqlUtil.wrapInParam(upfidSet.stream().map(x -> x).collect(Collectors.toSet()), paramList);
        if (StringUtils.isNotEmpty(inStr)) {
            sb.append(" and fid in (").append(inStr).append(") ");
        }
        sb.append(" group by fid ");

        Map<String, Long> upfidMap = new HashMap<>(8);
        DB.query(DBRoute.basedata, sb.toString(), paramList.toArray(new Object[paramList.size()]), new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                while (rs.next()) {
                    String upFid = rs.getString("fid");
                    Long num = rs.getLong("num");
                    upfidMap.put(upFid, num);
                }
                return null;
            }
        });

        return upfidMap;
    }

    /**
     * Returns the distinct parent fids of detail rows whose fentryid is in mainIdSet. Empty input
     * returns an empty set without querying.
     */
    private static Set<String> getUpfidSet(Set<String> mainIdSet) {
        if (null == mainIdSet || mainIdSet.isEmpty()) {
            return new HashSet<>(0);
        }

        StringBuilder sb = new StringBuilder();
        sb.append("select fid ");
        sb.append(" from t_perm_userpermdetail ");
        sb.append(" where 1=1 ");
        List<Object> paramList = new ArrayList<>(10);
        String inStr = SqlUtil.wrapInParam(mainIdSet.stream().map(x -> x).collect(Collectors.toSet()), paramList);
        if (StringUtils.isNotEmpty(inStr)) {
            sb.append(" and fentryid in (").append(inStr).append(") ");
        }

        Set<String> upfidSet = new HashSet<>(8);
        DB.query(DBRoute.basedata, sb.toString(), paramList.toArray(new Object[paramList.size()]), new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                while (rs.next()) {
                    upfidSet.add(rs.getString("fid"));
                }
                return null;
            }
        });

        return upfidSet;
    }

    /**
     * Looks up the service by name and casts it.
     */
    private static UserDirectPermService getUserDirectPermService() {
        return (UserDirectPermService) PermServiceFactory.getService("UserDirectPermService");
    }
}
