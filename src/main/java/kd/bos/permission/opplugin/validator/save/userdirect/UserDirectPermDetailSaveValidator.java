/*
 * Checks user direct permission detail rows before they are saved and attaches error messages to
 * the rows that fail. Option variables can switch the check off. The first pass collects ids from
 * complete rows, and a second pass resolves them to users, apps, entities and permission items and
 * turns each resolved row into an import bean keyed by a composite business key. Lookup results
 * are then gathered into one parameter map and passed with the beans to the user direct permission
 * service's before-save check. Errors it returns are mapped back to rows by that key, and any
 * exception aborts the whole check as a KDBizException.
 */
package kd.bos.permission.opplugin.validator.save.userdirect;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.PermissionControlType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.AdminPermCache;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.PermItemHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.PermVerifyUtil;
import kd.bos.permission.enums.EnumsImportType;
import kd.bos.permission.enums.EnumsYesNo;
import kd.bos.permission.factory.PermServiceFactory;
import kd.bos.permission.model.perm.App;
import kd.bos.permission.model.perm.Dim;
import kd.bos.permission.model.perm.Entity;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.PermItem;
import kd.bos.permission.model.perm.imp.UserDirectPermImportBean;
import kd.bos.permission.model.perm.req.bat.PermBeforeSaveCheckReq;
import kd.bos.permission.model.perm.req.permctrltype.GetHasPermPermCtrlObjReq;
import kd.bos.permission.model.perm.req.permctrltype.GetHasPermUserReq;
import kd.bos.permission.model.perm.req.permitem.GetPlainPermItemListReq;
import kd.bos.permission.model.perm.req.user.GetUserFuncDimReq;
import kd.bos.permission.model.perm.resp.bat.PermCheckResp;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermPermCtrlObjResp;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermUserResp;
import kd.bos.permission.model.perm.user.UserFuncDim;
import kd.bos.permission.service.UserDirectPermService;
import kd.bos.permission.service.permctrltype.PermCtrlTypeService;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

public class UserDirectPermDetailSaveValidator extends AbstractValidator{
	
	private static final Log log = LogFactory.getLog(UserDirectPermDetailSaveValidator.class);
	
	/**
	 * Returns the operation option's variables, or an empty map when there are none, so callers
	 * can call get without a null check; with no variables every lookup is null and every skip
	 * switch stays off.
	 */
	private Map<String,String> getOptionVariables(){
		Map<String,String> variables = getOption().getVariables();
		variables = null == variables ? new HashMap<String, String>(8) : variables;
		return variables;
	}
	
	@Override
	public void validate() {
		try{
			
			Map<String,String> variables = getOptionVariables();
			String skipCheckAdminDataRange = variables.get("skipCheckAdminDataRange");
			// The match is exact and case-sensitive, so only the literal "true" skips the check
			// and a value such as "TRUE" does not.
			if("true".equals(skipCheckAdminDataRange)) return;

			// The check is opt-in: when this variable is absent or anything other than "1",
			// validation does nothing.
			String need_execute_perm_validator = getOptionVariables().get("NEED_EXECUTE_PERM_VALIDATOR");
			// 如果这个值不是1，不校验
			if(!Objects.equals("1", need_execute_perm_validator)){
				return;
			}
	
			//如果是批量导入，不进行校验
			String batchimport = variables.get("batchimport");
			if(Objects.equals("true", batchimport)) return;
			
			//判断save操作的数据实体为空，不进行校验
			if(null == dataEntities || 0 == dataEntities.length) return;
			
			// The sets remove duplicate ids so each kind of record is fetched once in a batch;
			// list keeps only rows that have all six fields.
			Set<String> userIdSet = new HashSet<String>(8);
			Set<String> appIdSet = new HashSet<String>(8);
			Set<String> entNumSet = new HashSet<String>(8);
			Set<String> permItemIdSet = new HashSet<String>(8);
			Map<String,Set<String>> dimTypeSmallDimIdSetMap = new HashMap<String,Set<String>>(8);
			List<ExtendedDataEntity> list = new ArrayList<>(10);
			for(ExtendedDataEntity extendedData : this.dataEntities){
				// Each missing field records one error and skips the row, so a row with several
				// empty fields reports only the first one in this order.
				Object userIdObj = extendedData.getValue("user_id");
				if(null == userIdObj){
					String info = ResManager.loadKDString("用户不能为空。","UserDirectPermDetailSaveValidator_0","bos-permission-opplugin",new Object[0]);
					addErrorMessage(extendedData, info);
					continue;
				}
				Object appIdObj = extendedData.getValue("bizapp_id");
				if(null == appIdObj){
					String info = ResManager.loadKDString("应用不能为空。","UserDirectPermDetailSaveValidator_1","bos-permission-opplugin",new Object[0]);
					addErrorMessage(extendedData, info);
					continue;
				}
				Object entNumObj = extendedData.getValue("entitytype_id");
				if(null == entNumObj){
					String info = ResManager.loadKDString("业务对象不能为空。","UserDirectPermDetailSaveValidator_2","bos-permission-opplugin",new Object[0]);
					addErrorMessage(extendedData, info);
					continue;
				}
				Object permItemIdObj = extendedData.getValue("permitem_id");
				if(null == permItemIdObj){
					String info = ResManager.loadKDString("权限项不能为空。","UserDirectPermDetailSaveValidator_3","bos-permission-opplugin",new Object[0]);
					addErrorMessage(extendedData, info);
					continue;
				}
				Object dimTypeObj = extendedData.getValue("dimtype");
				if(null == dimTypeObj){
					String info = ResManager.loadKDString("权限控制类型不能为空。","UserDirectPermDetailSaveValidator_4","bos-permission-opplugin",new Object[0]);
					addErrorMessage(extendedData, info);
					continue;
				}
				Object dimIdObj = extendedData.getValue("dimid_id");
				if(null == dimIdObj){
					String info = ResManager.loadKDString("权限控制对象不能为空。","UserDirectPermDetailSaveValidator_5","bos-permission-opplugin",new Object[0]);
					addErrorMessage(extendedData, info);
					continue;
				}
				// The value must be boxed as a Long; any other type throws ClassCastException,
				// which the outer catch turns into a KDBizException for the whole batch.
				userIdSet.add(String.valueOf((long)userIdObj));
				appIdSet.add((String)appIdObj);
				entNumSet.add((String)entNumObj);
				permItemIdSet.add((String)permItemIdObj);
				// Groups dim ids by small dim type, e.g. rows with dimtype T and dim ids 5 and 7
				// give {T: {"5", "7"}}, so each type is looked up with one call.
				dimTypeSmallDimIdSetMap.computeIfAbsent((String)dimTypeObj, k ->new HashSet<String>(8)).add(String.valueOf((long)dimIdObj));
				list.add(extendedData);
			}
			
			//维度类型-维度id-维度编码
			Map<String,Map<String,String>> dimTypeDimIdNumMap = new HashMap<String,Map<String,String>>(8);
			// Builds dim type → (dim id → dim number) to fill each bean's dim number; types or ids
			// that resolve to nothing are skipped, and those rows later get an empty dim number.
			for(Entry<String,Set<String>> dimTypeSmallDimIdSet : dimTypeSmallDimIdSetMap.entrySet()){
				String dimTypeSmall = dimTypeSmallDimIdSet.getKey();
				Set<String> dimIdSet = dimTypeSmallDimIdSet.getValue();
				if(StringUtils.isEmpty( dimTypeSmall ) || CollectionUtils.isEmpty( dimIdSet )) continue;
				Map<String,Set<Dim>> dimIdDimSetMap = IsoDimHelper.getDimSetMap(dimIdSet, "id", dimTypeSmall);
				if(null == dimIdDimSetMap || dimIdDimSetMap.isEmpty()) continue;
				for(Entry<String,Set<Dim>> dimIdDimSet : dimIdDimSetMap.entrySet()){
					String dimId = dimIdDimSet.getKey();
					Set<Dim> value = dimIdDimSet.getValue();
					if(StringUtils.isNotEmpty(dimId) && null != value && !value.isEmpty()){
						for(Dim dim : value){
							// If several Dim records share an id, the last one iterated decides
							// the stored number.
							dimTypeDimIdNumMap.computeIfAbsent(dimTypeSmall, k ->new HashMap<String,String>(8)).put(String.valueOf(dim.getDimId()), dim.getDimNumber());
						}
					}
				}
			}
			
			//维度类型-权限控制类型Map
			String permCtrlTypeMapStr = variables.get("permCtrlTypeMap");
			// A JSON value passed in the variables takes precedence over the cached map; malformed
			// JSON throws and aborts the check through the outer catch.
			Map<String,PermCtrlType> permCtrlTypeMap = 
					StringUtils.isEmpty(permCtrlTypeMapStr) ? IsoDimHelper.getEntPermCtrlTypeMap(null) 
									: new ObjectMapper().readValue(permCtrlTypeMapStr, new TypeReference<HashMap<String,PermCtrlType>>(){});
			// Falls back to an empty map so the per-row get below never runs on null.
			permCtrlTypeMap = null == permCtrlTypeMap ? new HashMap<String,PermCtrlType>(0) : permCtrlTypeMap;

			//用户id集合-用户集合Map		id
			Map<String, Set<User>> userMap = UserHelper.getUserMap(userIdSet, "id");
			//应用id集合-应用集合Map		id
			Map<String, Set<App>> appMap = AppHelper.getAppMap(appIdSet, "id");
			//业务对象编码集合-业务对象集合Map		编码
			Map<String, Set<Entity>> entMap = FormHelper.getEntMap(entNumSet, "number");
			//权限项id集合-权限项集合Map		id
			Map<String, Set<PermItem>> permItemMap = PermItemHelper.getPermItemMap(permItemIdSet, "id");
			
			
			Set<String> userNumSet = new HashSet<String>(8);
			Set<String> appNumSet = new HashSet<String>(8);
			// The set is refilled in the second pass with numbers from resolved entities only, so
			// the later queries see only rows that passed the existence checks.
			entNumSet.clear();
			Set<String> permItemNumSet = new HashSet<String>(8);
			
			List<UserDirectPermImportBean> importBeanList = new ArrayList<UserDirectPermImportBean>(dataEntities.length);
			Map<String, ExtendedDataEntity> uniqueExtendedDataEntityMap = new HashMap<String, ExtendedDataEntity>(8);
			UserDirectPermImportBean importBean = null;			
			// Second pass over complete rows: a row whose user, app, entity or permission item is
			// not found gets one error and no bean, so only fully resolved rows reach the service
			// check.
			for(ExtendedDataEntity extendedData : list){
				String userId = String.valueOf((long)extendedData.getValue("user_id"));
				Set<User> users = userMap.get(userId);
				if(null == users){
					String info = ResManager.loadKDString("用户不存在。","UserDirectPermDetailSaveValidator_6","bos-permission-opplugin",new Object[0]);
					addErrorMessage(extendedData, info);
					continue;
				}
				
				String appId = (String)extendedData.getValue("bizapp_id");
				Set<App> apps = appMap.get(appId);
				if(null == apps){
					String info = ResManager.loadKDString("应用不存在。","UserDirectPermDetailSaveValidator_7","bos-permission-opplugin",new Object[0]);
					addErrorMessage(extendedData, info);
					continue;
				}
				
				String entNum = (String)extendedData.getValue("entitytype_id");
				Set<Entity> ents = entMap.get(entNum);
				if(null == ents){
					String info = ResManager.loadKDString("业务对象不存在。","UserDirectPermDetailSaveValidator_8","bos-permission-opplugin",new Object[0]);
					addErrorMessage(extendedData, info);
					continue;
				}
				
				String permItemId = (String)extendedData.getValue("permitem_id");
				Set<PermItem> permItems = permItemMap.get(permItemId);
				if(null == permItems){
					String info = ResManager.loadKDString("权限项不存在。","UserDirectPermDetailSaveValidator_9","bos-permission-opplugin",new Object[0]);
					addErrorMessage(extendedData, info);
					continue;
				}
				
				importBean = new UserDirectPermImportBean();
				
				// The first element of the lookup set stands for the record; its number, not its
				// id, is what the bean and the later lookup sets carry.
				User user = users.stream().findFirst().get();
				String userNum = user.getFnumber();
				userNumSet.add(userNum);
				
				App app = apps.stream().findFirst().get();
				String appNumber = app.getAppNumber();
				appNumSet.add(appNumber);
				
				Entity entity = ents.stream().findFirst().get();
				String entityNumber = entity.getEntityNumber();
				entNumSet.add(entityNumber);
				
				PermItem permItem = permItems.stream().findFirst().get();
				String permItemNumber = permItem.getPermItemNumber();
				permItemNumSet.add(permItemNumber);
				
				importBean.setAppNumber(appNumber);
				importBean.setEntityNumber(entityNumber);
				importBean.setPermItemNumber(permItemNumber);
				importBean.setUserNumber(userNum);
			
				String dimTypeSmall = (String)extendedData.getValue("dimtype");
                importBean.setDimType(dimTypeSmall);
				// The big type number is set only when the small type is known in the map;
				// otherwise the bean leaves it unset.
				PermCtrlType permCtrlType = permCtrlTypeMap.get(dimTypeSmall);
				if(null != permCtrlType){
					importBean.setDimTypeBig(permCtrlType.getNumber());
				}
				
				Long dimId = (Long)extendedData.getValue("dimid_id");
				Map<String, String> dimIdNumMap = null == dimTypeDimIdNumMap.get(dimTypeSmall) ?
							new HashMap<String,String>(0) :dimTypeDimIdNumMap.get(dimTypeSmall);
				// An unresolved dim id yields an empty dim number rather than null.
				String dimNum = null == dimIdNumMap.get(String.valueOf(dimId)) ? "" : dimIdNumMap.get(String.valueOf(dimId));
				importBean.setDimNum(dimNum);
				
				// A missing includesub value is treated as false.
				Boolean includesuborg = null == extendedData.getValue("includesub") ? Boolean.FALSE : (Boolean)extendedData.getValue("includesub");
	            importBean.setIncludeSub(includesuborg); 
				
				// Example: user 100, app a1, entity e1, item p1, type T, dim 200 give
				// "100_a1_e1_p1_T_200". Two rows with the same key both produce beans, but the map
				// keeps only the later row, so errors for that key attach to it.
				String busiUniqueKey = userId + "_" + appId + "_" +  entNum + "_" + permItemId + "_" + dimTypeSmall + "_" + dimId;
				importBean.setNumber(busiUniqueKey );
				
				importBeanList.add(importBean);
				uniqueExtendedDataEntityMap.put(busiUniqueKey, extendedData);
			}
			
			//维度类型集合-维度编码集合-维度集合
			Map<String,Map<String,Set<Dim>>> dimTypeDimNumDimMap = new HashMap<String,Map<String,Set<Dim>>>(0);
			//维度类型集合-管理员的权限控制对象授权对象
			Map<String,GetHasPermPermCtrlObjResp> dimTypeAdminHasPermPermCtrlObjMap = new HashMap<String,GetHasPermPermCtrlObjResp>(0);
			//管理员维度类型-维度编码-存在性映射
			Map<String,Map<String, Boolean>> dimTypeDimNumExistMap = new HashMap<String,Map<String, Boolean>>(0);
			//维度类型集合-管理员的被授权用户
			Map<String,GetHasPermUserResp> dimTypeAdminHasPermUserMap = new HashMap<String,GetHasPermUserResp>(0);
			// Stays null when there are no dim types, and is passed as null to the function-dim
			// request.
			Set<Long> dimIdSet = null;
			// The current user is the administrator whose grantable objects and users the service
			// checks against.
			long currUserId = RequestContext.get().getCurrUserId();
			//构造保存前校验所需的参数
			if(null != dimTypeSmallDimIdSetMap && !dimTypeSmallDimIdSetMap.isEmpty()){
				int size = dimTypeSmallDimIdSetMap.size();
				dimTypeDimNumDimMap = new HashMap<String,Map<String,Set<Dim>>>(size);
				dimTypeAdminHasPermPermCtrlObjMap = new HashMap<String,GetHasPermPermCtrlObjResp>(size);
				dimTypeDimNumExistMap = new HashMap<String,Map<String, Boolean>>(size);
				dimTypeAdminHasPermUserMap = new HashMap<String,GetHasPermUserResp>(size);
				dimIdSet = new HashSet<Long>(8);
				for(Entry<String,Set<String>> dimTypeSmallDimIdSet : dimTypeSmallDimIdSetMap.entrySet()){
					String dimTypeSmall = dimTypeSmallDimIdSet.getKey();
					Set<String> dimIdStrSet = dimTypeSmallDimIdSet.getValue();
					if(StringUtils.isEmpty( dimTypeSmall ) || CollectionUtils.isEmpty( dimIdStrSet )) continue;

					Set<String> dimNumSet = new HashSet<String>(8);
					// The dims are looked up again per type, this time keyed by dim number, which
					// is how the check parameters are organised.
					Map<String, Set<Dim>> dimIdDimSetMap = IsoDimHelper.getDimSetMap(dimIdStrSet, "id", dimTypeSmall);
					for(Entry<String,Set<Dim>> dimIdDimSet : dimIdDimSetMap.entrySet()){
						String dimId = dimIdDimSet.getKey();
						Set<Dim> value = dimIdDimSet.getValue();
						if(StringUtils.isNotEmpty(dimId) && null != value && !value.isEmpty()){
							for(Dim dim : value){
								// Builds dim type → dim number → set of Dim records.
								dimTypeDimNumDimMap.computeIfAbsent(dimTypeSmall, k ->new HashMap<String,Set<Dim>>(8)).
														computeIfAbsent(dim.getDimNumber(), k ->new HashSet<Dim>(8)).add(dim);
								dimNumSet.add(dim.getDimNumber());
							}
						}
					}

					// Collects every resolved dim id of this type so the admin-permission query is
					// limited to them.
					Set<Long> oneDimIdSet = dimIdDimSetMap.values().stream().flatMap(Set::stream).map(Dim::getDimId).collect(Collectors.toSet());
					//管理员的权限控制对象授权对象
					GetHasPermPermCtrlObjResp adminHasPermPermCtrlObj = 
							PermCtrlTypeService.getAdminHasPermPermCtrlObj(new GetHasPermPermCtrlObjReq(dimTypeSmall, currUserId, oneDimIdSet, dimNumSet));
					dimTypeAdminHasPermPermCtrlObjMap.put(dimTypeSmall, adminHasPermPermCtrlObj);

					// Records per dim number whether a record of this type exists.
					Map<String, Boolean> dimNumExistMap = PermVerifyUtil.getExistMapByNum(dimTypeSmall, dimNumSet);
					dimTypeDimNumExistMap.put(dimTypeSmall, dimNumExistMap);

					//管理员的被授权用户
					GetHasPermUserResp adminHasPermUser = 
								PermCtrlTypeService.getAdminHasPermUser(new GetHasPermUserReq(dimTypeSmall, currUserId, null, userNumSet));
					dimTypeAdminHasPermUserMap.put(dimTypeSmall, adminHasPermUser );
					
					// Gathers dim ids across all types for the function-dim query below.
					dimIdSet.addAll(oneDimIdSet);
				}
			}
			// Lookup results are handed to the service by these key names.
			Map<String,Object> importCheckParamMap = new HashMap<String,Object>(8);
			importCheckParamMap.put("dimTypeDimNumDimMap", dimTypeDimNumDimMap);
			importCheckParamMap.put("dimTypeAdminHasPermPermCtrlObjMap", dimTypeAdminHasPermPermCtrlObjMap);
			importCheckParamMap.put("dimTypeDimNumExistMap", dimTypeDimNumExistMap);
			importCheckParamMap.put("dimTypeAdminHasPermUserMap", dimTypeAdminHasPermUserMap);
			

			// userIdSet still holds ids of rows that failed the existence checks, while entNumSet
			// holds only resolved entity numbers; the dim types passed are only those with
			// resolved dims.
			Map<String,UserFuncDim> userFuncDimMap = UserDirectPermService.getUserFuncDimMap(new GetUserFuncDimReq(1, null,//
							userIdSet.stream().map(Long::valueOf).collect(Collectors.toSet()), null, appIdSet, null,//
									entNumSet,permItemIdSet,permItemNumSet, dimTypeDimNumDimMap.keySet(), dimIdSet, null));
			importCheckParamMap.put("userFuncDimMap", userFuncDimMap);

			// Stays null when no app resolved, and is put into the parameter map as a null value.
			Map<String,Set<App>> numAppSetMap = null;
			if(CollectionUtils.isNotEmpty(appNumSet)) {
				numAppSetMap = AppHelper.getAppMap(appNumSet, "number");
			}
			importCheckParamMap.put("appMap", numAppSetMap);
			
			Map<String,Set<Entity>> numEntSetMap = null;
			Map<String, String> formCtrlTypeMap = null;
			// formCtrlTypeMap gets entity number → dimension only for entities whose control type
			// controls function, is not an empty object and names a dimension; all other entities
			// are left out.
			if(CollectionUtils.isNotEmpty(entNumSet) ) {
				numEntSetMap = FormHelper.getEntMap(entNumSet, "number");

				Map<String, PermissionControlType> permControlTypeMap = PermCommonUtil.getPermControlType(entNumSet);
				if(null != permControlTypeMap && !permControlTypeMap.isEmpty()) {
					formCtrlTypeMap = new HashMap<String, String>(permControlTypeMap.size());
					for (Entry<String, PermissionControlType> permControlType : permControlTypeMap.entrySet()) {
						String key = permControlType.getKey();
						PermissionControlType value = permControlType.getValue();
						if (StringUtils.isEmpty(key) || null == value) {
							continue;
						}
						boolean controlFunction = value.isControlFunction();
						if (!controlFunction) {
							continue;
						}
						boolean emptyObject = value.isEmptyObject();
						if (emptyObject) {
							continue;
						}
						String dimension = value.getDimension();
						if (StringUtils.isEmpty(dimension)) {
							continue;
						}
						formCtrlTypeMap.put(key, dimension);
					}
				}
			}
			importCheckParamMap.put("entMap", numEntSetMap);			
			importCheckParamMap.put("formCtrlTypeMap", formCtrlTypeMap);			
			
			// Permission items are fetched twice, by number for the number map and by id for the
			// existence map; each stays null when its source set is empty.
			Map<String, Set<PermItem>> numPermItemMap = null;
			Map<String, PermItem> permItemExistMap = null;
			if(CollectionUtils.isNotEmpty(permItemNumSet)) {
				numPermItemMap = PermItemHelper.getPermItemMap(permItemNumSet,"number");
			}
			if(CollectionUtils.isNotEmpty(permItemIdSet)) {
				permItemExistMap = PermItemHelper.getPermItemMap(permItemIdSet);
			}
			importCheckParamMap.put("permItemMap", numPermItemMap);
			importCheckParamMap.put("permItemExistMap", permItemExistMap);
			
			// These default to empty maps, so they are never null even when no user resolved.
			Map<String, Set<User>> userNumMap = new HashMap<String, Set<User>>(1);
			Map<String, Boolean> userNumExistMap = new HashMap<String, Boolean>(1);
			if(CollectionUtils.isNotEmpty(userNumSet)) {
				userNumMap = UserHelper.getUserMap(userNumSet, "number");
				userNumExistMap = PermVerifyUtil.getExistMapByNum("bos_user", userNumSet);
			}
			importCheckParamMap.put("userNumMap", userNumMap);
			importCheckParamMap.put("userNumExistMap", userNumExistMap);
			
			
			// Falls back to the enum's yes/no map when no JSON is supplied; malformed JSON aborts
			// the check.
			String yesNoMapStr = variables.get("yesNoMap");
			Map<String, String> enumsYesNoMap = 
					StringUtils.isEmpty( yesNoMapStr ) ? EnumsYesNo.getMap() : 
						new ObjectMapper().readValue(yesNoMapStr, new TypeReference<HashMap<String,String>>(){});
			importCheckParamMap.put("yesNoMap", enumsYesNoMap);
			
			
			
			// As with the small-type map, a supplied JSON value wins over the cached map, and null
			// becomes an empty map.
			String bigPermCtrlTypeMapStr = variables.get("bigPermCtrlTypeMap");
			Map<String,PermCtrlType> bigPermCtrlTypeMap = 
					StringUtils.isEmpty(bigPermCtrlTypeMapStr) ? IsoDimHelper.getBigPermCtrlTypeMap(null) : 
						new ObjectMapper().readValue(bigPermCtrlTypeMapStr, new TypeReference<HashMap<String,PermCtrlType>>(){});
			bigPermCtrlTypeMap = null == bigPermCtrlTypeMap ? new HashMap<String,PermCtrlType>(0) : bigPermCtrlTypeMap;
			importCheckParamMap.put("bigPermCtrlTypeMap", bigPermCtrlTypeMap);
			
			
			// Without a supplied value, fetches the plain permission items for DIM_ORG, returning
			// only app, entity and item numbers.
			Set<PermItem> plainPermItemSet = null;
			String plainPermItemSetStr = variables.get("plainPermItemSet");
			if(StringUtils.isEmpty(plainPermItemSetStr)) {
				GetPlainPermItemListReq getPlainPermItemListRequest = new GetPlainPermItemListReq();
				getPlainPermItemListRequest.setDimType("DIM_ORG");
				getPlainPermItemListRequest.setReturnByField(true);
				getPlainPermItemListRequest.setReturnFieldSet(ListUtil.newHashSet("appNumber", "entityNumber", "permItemNumber"));
				List<PermItem> plainPermItemList = PermItemHelper.getPlainPermItemList(getPlainPermItemListRequest);
				plainPermItemSet = new HashSet<PermItem>(plainPermItemList);
			}else {
				plainPermItemSet = new ObjectMapper().readValue(plainPermItemSetStr, new TypeReference<HashSet<PermItem>>(){});
			}
			// Guards against a JSON value of null, which would otherwise leave the set null for
			// the loop below.
			plainPermItemSet = null == plainPermItemSet ? new HashSet<PermItem>(0) : plainPermItemSet;
			importCheckParamMap.put("plainPermItemSet", plainPermItemSet);
			
			Map<String,Set<String>> appNumEntNumSetMap = new HashMap<String,Set<String>>(8);
			Map<String,Set<String>> entNumPermItemNumSetMap = new HashMap<String,Set<String>>(8);
			// Example: item (app A, entity E, item P) adds E to A's entity set and P to E's item
			// set. The entity map is keyed by entity number alone, so items of one entity under
			// different apps merge.
			for(PermItem permItem : plainPermItemSet){
				appNumEntNumSetMap.computeIfAbsent(permItem.getAppNumber(), k ->new HashSet<String>(8)).add(permItem.getEntityNumber());
				entNumPermItemNumSetMap.computeIfAbsent(permItem.getEntityNumber(), k ->new HashSet<String>(8)).add(permItem.getPermItemNumber());
			}
			importCheckParamMap.put("appNumEntNumSetMap", appNumEntNumSetMap);
			importCheckParamMap.put("entNumPermItemNumSetMap",entNumPermItemNumSetMap);
			
			// Without a supplied value, reads the apps the current administrator is in charge of
			// from the admin cache.
			String adminChargeAppSetStr = variables.get("adminChargeAppSet");
			Set<String> adminChargeAppSet = StringUtils.isEmpty(adminChargeAppSetStr)
					? new HashSet<String>(AdminPermCache.getAdminChargeApps(currUserId, null))
					: new ObjectMapper().readValue(adminChargeAppSetStr, new TypeReference<HashSet<String>>(){});
			adminChargeAppSet = null == adminChargeAppSet ? new HashSet<String>(0) : adminChargeAppSet;
			importCheckParamMap.put("adminChargeAppSet", adminChargeAppSet);
			
			Map<String,AppInfo> allAppInfo = AppMetadataCache.getAllAppInfo();
			importCheckParamMap.put("allAppInfo", allAppInfo);
			
			// Maps permission item number to id, taken from the variables when present or from the
			// helper otherwise, and never null.
			String allPermItemNumberIdMapStr = variables.get("allPermItemNumberIdMap");
			Map<String,String> allPermItemNumberIdMap = 
					StringUtils.isEmpty(allPermItemNumberIdMapStr) 
						? PermItemHelper.getAllPermItemNumberIdMap() 
						: new ObjectMapper().readValue(allPermItemNumberIdMapStr, new TypeReference<HashMap<String,String>>(){});
			allPermItemNumberIdMap = null == allPermItemNumberIdMap ? new HashMap<String,String>(0) : allPermItemNumberIdMap;
			importCheckParamMap.put("allPermItemNumberIdMap", allPermItemNumberIdMap);
			
			// The beans are checked as new imports with no key fields.
			PermBeforeSaveCheckReq req = new PermBeforeSaveCheckReq();
			req.setEnumsImportType(EnumsImportType.NEW);
			req.setKeyFieldList(new ArrayList<String>(0));
			req.setNeedCheckBeanList(importBeanList);
			req.setCheckNeedParamMap(importCheckParamMap);
			
			// The service is obtained by name and cast to the concrete type.
			UserDirectPermService service = (UserDirectPermService)PermServiceFactory.getService("UserDirectPermService");
			PermCheckResp resp = service.beforeSaveCheck(req);
			// Errors come back keyed by the business key built above; an empty or missing result
			// means every row passed.
			Map<String, List<String>> numFailedErrorMap = resp.getNumFailedErrorMap();
			if(null == numFailedErrorMap || numFailedErrorMap.isEmpty()) return;
			for(Entry<String,List<String>> numFailedError : numFailedErrorMap.entrySet()){
				String key = numFailedError.getKey();
				List<String> value = numFailedError.getValue();
				ExtendedDataEntity extendedDataEntity = uniqueExtendedDataEntityMap.get(key);
				// Keys that match no row, and empty message lists, are ignored; each message for a
				// matched row becomes a separate error.
				if(StringUtils.isNotEmpty(key) && null != value && !value.isEmpty() && null != extendedDataEntity) {
					for(String errorMsg : value){
						addErrorMessage(extendedDataEntity, errorMsg);
					}
				}
			}
		} catch (Exception e) {
			// Any failure, including JSON parsing, type casts or service errors, is logged with
			// its cause and rethrown as one generic KDBizException, so the whole save stops rather
			// than marking single rows.
			log.error("UserDirectPermDetailSaveValidator_validate_error.", e);
			throw new KDBizException("UserDirectPermDetailSaveValidator_validate_error.");
		}
	}
}
