/*
 * Checks that each user-group/role relation row being deleted lies inside the current
 * administrator's managed range and attaches an error to each row that does not. It collects the
 * rows' primary keys, reads each row's control dimension (type and id) from perm_usrgrprole,
 * groups the dimension ids by type, and compares them with the administrator's managed range for
 * that type. Control-type data, the managed ranges per dimension type and a key-to-row-number map
 * may be passed as JSON in the operation's option variables. When the control types or a type's
 * range are absent, they are loaded from IsoDimHelper or PermCtrlTypeService instead. Any
 * exception during the check is logged and rethrown as one business exception.
 */
package kd.bos.permission.opplugin.validator.del.usrgrprole;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.model.perm.Dim;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.req.permctrltype.GetHasPermPermCtrlObjReq;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermPermCtrlObjResp;
import kd.bos.permission.service.permctrltype.PermCtrlTypeService;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 用户组角色关系删除校验器
 **/
public class UsrGrpRoleDelValidator extends AbstractValidator {
    private static final Log log = LogFactory.getLog(UsrGrpRoleDelValidator.class);

    /**
     * 获取参数配置信息
     **/
    private Map<String, String> getOptionVariables() {
        // The variables map may be null. It is replaced with an empty map so callers can call get
        // on it without a null check.
        Map<String, String> variables = getOption().getVariables();
        variables = null == variables ? new HashMap<>(8) : variables;
        return variables;
    }

    @Override
    public void validate() {
        //单据主键与数据行的对应关系：<billPkId, ExtendedDataEntity>
        Map<Long, ExtendedDataEntity> extDataEntityMap = new HashMap<>(8);
        // Maps each row's primary key to its row wrapper. Null rows and rows without a key are
        // skipped, and a later row with the same key replaces the earlier one in the map.
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            if (null == extendedDataEntity) {
                continue;
            }
            Object billPkIdObj = extendedDataEntity.getBillPkId();
            if (null == billPkIdObj) {
                continue;
            }
            // The primary key is expected to be a Long here; a key of another type makes this cast
            // throw before the try block below.
            Long billPkId = (Long) billPkIdObj;
            if (StringUtils.isEmpty(billPkId)) {
                continue;
            }
            extDataEntityMap.put(billPkId, extendedDataEntity);
        }

        // Query, JSON-parsing and service failures all end up here. The stack trace is only
        // logged, and the caller sees a generic message.
        try {
            delPermCheck(extDataEntityMap);
        } catch (Exception e) {
            log.error("UsrGrpRoleDelValidator.validate error.", e);
            throw new KDBizException("UsrGrpRoleDelValidator.validate error.");
        }
    }

    /**
     * 需要删除的用户组角色关系所在管控维度校验,待删除的用户组角色关系所在管控维度需要在管理员管辖范围内
     * @param extDataEntityMap 单据主键与数据行包装实体的对应关系：<billPkId, ExtendedDataEntity>
     */
    private void delPermCheck(Map<Long, ExtendedDataEntity> extDataEntityMap) throws Exception {
        // Copies the keys so the IN filter gets its own set, independent of the map.
        Set<Long> billPkIdSet = new HashSet<>(extDataEntityMap.keySet());
        if (null == billPkIdSet || billPkIdSet.isEmpty()) {
            return;
        }

        //待删除的单据主键与管控维度的对应关系：<billPkId, Dim>
        Map<String, Dim> billPkIdDimMap = new HashMap<>(8);
        // Reads the dimension of every row being deleted in one query. The try-with-resources
        // closes the DataSet even if parsing a row fails.
        try (DataSet ds = QueryServiceHelper.queryDataSet("UsrGrpRoleDelValidator.delPermCheck",
            "perm_usrgrprole", "id,usrgrpid_id, dimtype, dimid_id",
            new QFilter[] {new QFilter("id", "in", billPkIdSet)}, "")) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long id = row.getLong("id");
                ExtendedDataEntity extendedDataEntity = extDataEntityMap.get(id);
                if (null == extendedDataEntity) {
                    continue;
                }
                Object billPkIdObj = extendedDataEntity.getBillPkId();
                if (null == billPkIdObj) {
                    continue;
                }
                // Keys are turned into strings because the row-number map parsed from JSON and the
                // later lookups all use string keys, e.g. 1001 becomes "1001".
                String billPkId = String.valueOf(billPkIdObj);
                if (StringUtils.isEmpty(billPkId)) {
                    continue;
                }

                String dimType = row.getString("dimtype");
                Long dimId = row.getLong("dimid_id");
                // Rows with no dimension type or no positive dimension id get no dimension entry,
                // so they can never receive a range error.
                if (StringUtils.isEmpty(dimType) || null == dimId || dimId <= 0) {
                    continue;
                }
                billPkIdDimMap.put(billPkId, new Dim(dimType, dimId, false));
            }
        }

        //管理员id
        long currUserId = RequestContext.get().getCurrUserId();

        //参数配置信息
        Map<String, String> variables = getOptionVariables();

        //删除交易对应关系：<billPkId, rowNum>
        String permPkRowNumMapStr = variables.get("permPkRowNumMap");
        // Parses JSON such as {"1001":2} into key-to-row-index entries. A missing or empty
        // variable gives an empty map, and rows then show row number 0.
        Map<String, Integer> permPkRowNumMap = StringUtils.isEmpty(permPkRowNumMapStr) ? new HashMap<>(0) : new ObjectMapper().readValue(permPkRowNumMapStr, new TypeReference<HashMap<String, Integer>>(){});

        //管控类型信息：<ctrlType, PermCtrlType>
        String permCtrlTypeMapStr = variables.get("permCtrlTypeMap");

        //管理员对应维度，管理员所有管控维度的管辖范围ID：<dimType, GetHasPermPermCtrlObjResp>
        String dimHasPermDimResultMapStr = variables.get("dimHasPermDimResultMap");

        // The control-type and range variables are passed on as raw strings. They are parsed only
        // after checking that there are dimensions to check.
        checkDimManageRange(billPkIdDimMap, currUserId, permPkRowNumMap, permCtrlTypeMapStr, dimHasPermDimResultMapStr);
    }

    /**
     * 管理员所管控维度下待删除的用户组角色关系所在管控维度需在管理员管辖范围内校验
     *  @param billPkIdDimMap 待删除的单据主键与管控维度的对应关系：<billPkId, Dim>
     * @param currUserId 管理员id
     * @param permPkRowNumMap 删除交易对应关系：<billPkId, rowNum>
     * @param permCtrlTypeMapStr 管控类型信息字符串
     * @param dimHasPermDimResultMapStr 管理员对应维度，管理员所有管控维度的管辖范围ID字符串
     */
    private void checkDimManageRange(Map<String, Dim> billPkIdDimMap, long currUserId, Map<String, Integer> permPkRowNumMap,  String permCtrlTypeMapStr, String dimHasPermDimResultMapStr) throws Exception {
        // No row had a usable dimension, so there is nothing to check.
        if (null == billPkIdDimMap || billPkIdDimMap.isEmpty()) {
            return;
        }

        //待删除的管控维度 和 ID 的对应关系：<dimType, <id>>
        Set<Dim> want2DelDimSet = billPkIdDimMap.values().stream().collect(Collectors.toSet());
        if (null == want2DelDimSet || want2DelDimSet.isEmpty()) {
            return;
        }
        // Groups the distinct dimensions by type, e.g. (org,5), (org,7), (dept,5) become
        // {org:[5,7], dept:[5]}, so each type needs one range lookup.
        Map<String, Set<Long>> want2DelDimTypeIdSetMap = new HashMap<>(8);
        for (Dim dim : want2DelDimSet) {
            String dimType = dim.getDimType();
            Long dimId = dim.getDimId();
            if (StringUtils.isEmpty(dimType) || null == dimId || Objects.equals(0L, dimId)) {
                continue;
            }
            want2DelDimTypeIdSetMap.computeIfAbsent(dim.getDimType(), k -> new HashSet<>(8)).add(dim.getDimId());
        }
        if (null == want2DelDimTypeIdSetMap || want2DelDimTypeIdSetMap.isEmpty()) {
            return;
        }

        //管控维度 和 检查结果 的对应关系：<dimType, <dimId, checkErrorMsg>>
        Map<String, Map<Long, String>> dimErrorMsgMap = new HashMap<>(8);

        //管控类型信息：<ctrlType, PermCtrlType>
        Map<String, PermCtrlType> permCtrlTypeMap = StringUtils.isEmpty(permCtrlTypeMapStr) ? IsoDimHelper.getEntPermCtrlTypeMap(null) : new ObjectMapper().readValue(permCtrlTypeMapStr, new TypeReference<HashMap<String, PermCtrlType>>(){});
        // Guards against a null result from the helper, so the name lookups below can call get
        // safely.
        permCtrlTypeMap = null == permCtrlTypeMap ? new HashMap<>(0) : permCtrlTypeMap;

        //管控维度对应的管控的管辖范围：<dimType, GetHasPermPermCtrlObjResp>
        Map<String, GetHasPermPermCtrlObjResp> dimHasPermDimResultMap = StringUtils.isEmpty(dimHasPermDimResultMapStr) ? new HashMap<>(0) : new ObjectMapper().readValue(dimHasPermDimResultMapStr, new TypeReference<HashMap<String, GetHasPermPermCtrlObjResp>>(){});

        for (Map.Entry<String, Set<Long>> want2DelDimTypeIdSet : want2DelDimTypeIdSetMap.entrySet()) {
            String dimType = want2DelDimTypeIdSet.getKey();
            Set<Long> want2DelDimIdSet = want2DelDimTypeIdSet.getValue();
            if (StringUtils.isEmpty(dimType) || null == want2DelDimIdSet || want2DelDimIdSet.isEmpty()) {
                continue;
            }
            // The request is built for every type but is used only when no precomputed range for
            // this type was passed in the variables.
            GetHasPermPermCtrlObjReq hasPermPermCtrlObjReq = new GetHasPermPermCtrlObjReq(dimType, currUserId, want2DelDimIdSet,null);
            GetHasPermPermCtrlObjResp hasPermDimResult = dimHasPermDimResultMap.get(dimType);
            hasPermDimResult = null == hasPermDimResult
                    ? PermCtrlTypeService.getAdminHasPermPermCtrlObj(hasPermPermCtrlObjReq)
                    : hasPermDimResult;
            // An administrator with rights over every dimension of this type passes the check for
            // all its ids.
            if (hasPermDimResult.isHasAllDimPerm()) {
                continue;
            }

            //管辖范围
            Set<Dim> hasPermDimSet = hasPermDimResult.getHasPermDimSet();
            // A null range set counts as an empty range, so every wanted id of this type is then
            // out of range.
            Set<Long> hasPermDimIdSet = null == hasPermDimSet ? new HashSet<>(0) : hasPermDimSet.stream().map(Dim::getDimId).collect(Collectors.toSet());

            //不在管辖范围的待删除的管控维度ID
            Sets.SetView<Long> noPerm2DelDimIdSet = Sets.difference(want2DelDimIdSet, hasPermDimIdSet);
            // Gets the ids being deleted minus the ids in range, e.g. wanted {5,7} and in range
            // {5,9} leave {7}. An empty difference means this type passes.
            if (null == noPerm2DelDimIdSet || noPerm2DelDimIdSet.isEmpty()) {
                continue;
            }

            //待删除的管控维度id 与 待删除的管控维度对象的 对应关系：<dimId, Dim>
            Map<Long, kd.bos.permission.cache.model.Dim> dimMap = IsoDimHelper.getDimMap(new ArrayList<>(noPerm2DelDimIdSet), dimType);
            for (Long one : noPerm2DelDimIdSet) {
                kd.bos.permission.cache.model.Dim dim = dimMap.get(one);
                if (null == dim) {
                    continue;
                }
                String innerDimType = dim.getDimType();
                Long innerDimId = dim.getDimId();
                if (StringUtils.isEmpty(innerDimType) || null == innerDimId || Objects.equals(0L, innerDimId)) {
                    continue;
                }
                String dimName = null == dim ? "" : dim.getDimName();
                // The type's display name comes from the control-type map and is empty when the
                // type is unknown. The message uses it twice, around the dimension name.
                String dimTypeName = null == permCtrlTypeMap.get(dimType) ? "" : permCtrlTypeMap.get(dimType).getName();
                // Errors are keyed by dimension type and id, not by row, so every row sharing an
                // out-of-range dimension gets the same message below.
                dimErrorMsgMap.computeIfAbsent(innerDimType, k -> new HashMap<>(8))
                        .put(innerDimId, String.format(ResManager.loadKDString("删除失败，%1$s“%2$s”不在管理员“%3$s管辖范围”内。", "UserRoleDelValidator_1", "bos-permission-opplugin", new Object[0]), dimTypeName, dimName, dimTypeName));
            }
        }

        //如果存在不在管理员管辖范围内的待删除的用户组角色关系所在管控维度，不允许删除
        if (null == dimErrorMsgMap || dimErrorMsgMap.isEmpty()) {
            // Every dimension is in range, so no error is added and deletion may proceed.
            return;
        }
        // Goes through the original rows rather than the key map, so each row whose dimension has
        // an error gets its own message.
        for (ExtendedDataEntity value : dataEntities) {
            if (null == value || null == value.getBillPkId() || StringUtils.isEmpty(String.valueOf(value.getBillPkId()))) {
                continue;
            }
            String billPkId = String.valueOf(value.getBillPkId());
            Dim dim = billPkIdDimMap.get(billPkId);
            if (null == dim || StringUtils.isEmpty(dim.getDimType()) || null == dim.getDimId() || Objects.equals(0L, dim.getDimId())) {
                continue;
            }
            String dimType = dim.getDimType();
            Map<Long, String> dimIdErrorMsgMap = dimErrorMsgMap.get(dimType);
            if (null == dimIdErrorMsgMap || dimIdErrorMsgMap.isEmpty()) {
                continue;
            }
            Long dimId = dim.getDimId();
            if (!dimIdErrorMsgMap.containsKey(dimId)) {
                continue;
            }
            String errorMsg = dimIdErrorMsgMap.get(dimId);
            // Replaces the bill number with a row label built from the 0-based row index plus one,
            // e.g. index 2 gives row 3. A key with no index shows row 0.
            value.setBillNo(String.format(ResManager.loadKDString("第%1$s行", "UserRoleDelValidator_4", "bos-permission-opplugin", new Object[0]), null == permPkRowNumMap.get(billPkId) ? 0 : permPkRowNumMap.get(billPkId) + 1));
            this.addErrorMessage(value, errorMsg);
        }
    }

}
