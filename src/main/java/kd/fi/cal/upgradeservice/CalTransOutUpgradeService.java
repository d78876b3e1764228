/*
 * Upgrades cost rule settings for transfer bills in two steps. First it adds a keepertype
 * condition to bill rule SOUT-CAL-002, then it edits the filters of four group settings. Each
 * group method parses the stored filter JSON into a FilterCondition, adds values to one filter
 * row, serializes both filters again and appends a {filter, reverse filter, fid} array to a shared
 * list. CalRuleUpgradeHelper loads the records by number and receives all collected arrays in one
 * write call at the end. A missing record, or filter text that does not end with "}", adds no
 * array, so that record is left as it was.
 */
package kd.fi.cal.upgradeservice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * @Description 调拨单相关单据规则及组配置升级
 **/
public class CalTransOutUpgradeService implements IUpgradeService {

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String version, String id, String dbRoute, String customParam) {
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        // The two steps share no state here; each builds and writes its own parameter list.
        billRuleUpdate();
        groupSettingUpdate();
        return result;
    }

    /**
     * Loads the group settings CZ-YS-001, -002, -005 and -012 by number and lets one method per
     * setting edit its filters. It then writes all collected parameter arrays with a single
     * updateGroup call.
     */
    private void groupSettingUpdate(){
        CalRuleUpgradeHelper ruleHelper = new CalRuleUpgradeHelper();
        // 更新组配置
        List<String> numbers = new ArrayList<>(16);
        numbers.add("CZ-YS-001");
        numbers.add("CZ-YS-002");
        numbers.add("CZ-YS-005");
        numbers.add("CZ-YS-012");
        Map<String, String> invScheNumIdMap = new HashMap<>(16);
        // 初始化存货方案id
        invScheNumIdMap.put("316","1083856826895747072");
        // Maps each inventory scheme number to the base data id that is stored in the filter's
        // baseDataIds list next to that number.
        invScheNumIdMap.put("1221","1563815186807141376");
        invScheNumIdMap.put("3161","1492629060147230720");
        // When a number has no record, the map lookup returns null and that setting's method
        // returns without adding parameters.
        Map<String, DynamicObject> numBillRuleDycMap = ruleHelper.getNumGroupSettingDycMap(numbers);
        List<Object[]> sqlParams = new ArrayList<>(16);
        // The four methods read different keys, so their order only decides the order of the
        // arrays in sqlParams.
        updateYs001GroupSetting(numBillRuleDycMap, sqlParams);
        updateYs002GroupSetting(numBillRuleDycMap, sqlParams, invScheNumIdMap);
        updateYs005GroupSetting(numBillRuleDycMap, sqlParams, invScheNumIdMap);
        updateYs012GroupSetting(numBillRuleDycMap, sqlParams, invScheNumIdMap);
        // Each array is {filter JSON, reverse filter JSON, fid}; skipped group settings contribute
        // nothing.
        ruleHelper.updateGroup(sqlParams);
    }

    /**
     * 更新CZ-YS-002组配置的存货方案过滤条件
     * @param numBillRuleDycMap 规则编码对应的单据规则配置字典
     * @param sqlParams sql参数
     * @param invScheNumIdMap 存货方案对应id字典
     */
    private void updateYs002GroupSetting(Map<String, DynamicObject> numBillRuleDycMap, List<Object[]> sqlParams,
                                         Map<String, String> invScheNumIdMap){
        CalRuleUpgradeHelper ruleHelper = new CalRuleUpgradeHelper();
        DynamicObject ys002GroupDyc = numBillRuleDycMap.get("CZ-YS-002");
        if(ys002GroupDyc == null){
            return;
        }
        Object fid = ys002GroupDyc.get("fid");
        String filterStr = ys002GroupDyc.getString("fbillfilterstr_tag");
        String rfilterStr = ys002GroupDyc.getString("frbillfilterstr_tag");
        // Text that does not end with "}", such as an empty string, is not parsed. The whole group
        // setting is then left unchanged.
        if(!filterStr.endsWith("}") || !rfilterStr.endsWith("}")){
            return;
        }
        FilterCondition filterCondition = SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
        FilterCondition rfilterCondition = SerializationUtils.fromJsonString(rfilterStr,
                FilterCondition.class);

        // The inventory scheme condition is looked up by field name. When it is absent, a NOTIN
        // row with logic "0" and no brackets is created and appended after the existing rows.
        SimpleFilterRow tgtBizObjRow = ruleHelper.getSimpleFilterRow(filterCondition, "invscheme.number");
        if(tgtBizObjRow == null){
            tgtBizObjRow = new SimpleFilterRow();
            tgtBizObjRow.setCompareType(CompareTypeEnum.NOTIN.getId());
            tgtBizObjRow.setFieldName("invscheme.number");
            tgtBizObjRow.setLogic("0");
            tgtBizObjRow.setLeftBracket("");
            tgtBizObjRow.setRightBracket("");
            filterCondition.getFilterRow().add(tgtBizObjRow);
        }
        String numValue316 = "316";
        // Adds 316 only if the row lacks it, so rerunning the upgrade adds no duplicates.
        if(!ruleHelper.isContainValue(tgtBizObjRow.getValue(), numValue316)){
            FilterValue newInValue = new FilterValue();
            newInValue.setValue(numValue316);
            FilterValue newInValueId = new FilterValue();
            newInValueId.setValue(invScheNumIdMap.get(numValue316));
            // The number and its id go in at the same index, so the value list and the baseDataIds
            // list stay aligned position by position.
            tgtBizObjRow.getValue().add(0, newInValue);
            tgtBizObjRow.getBaseDataIds().add(0, newInValueId);
        }

        String numValue3161 = "3161";
        // 3161 is also inserted at index 0, after 316, so it ends up first. An empty row becomes
        // [3161, 316].
        if(!ruleHelper.isContainValue(tgtBizObjRow.getValue(), numValue3161)){
            FilterValue newInValue = new FilterValue();
            newInValue.setValue(numValue3161);
            FilterValue newInValueId = new FilterValue();
            newInValueId.setValue(invScheNumIdMap.get(numValue3161));
            tgtBizObjRow.getValue().add(0, newInValue);
            tgtBizObjRow.getBaseDataIds().add(0, newInValueId);
        }
        filterStr = SerializationUtils.toJsonString(filterCondition);
        // The reverse filter is not edited; it is serialized again so the parameter array carries
        // both columns.
        rfilterStr = SerializationUtils.toJsonString(rfilterCondition);
        sqlParams.add(new Object[]{filterStr, rfilterStr, fid});
    }

    /**
     * 更新CZ-YS-012组配置的存货方案过滤条件
     * @param numBillRuleDycMap 规则编码对应的单据规则配置字典
     * @param sqlParams sql参数
     * @param invScheNumIdMap 存货方案对应id字典
     */
    private void updateYs012GroupSetting(Map<String, DynamicObject> numBillRuleDycMap, List<Object[]> sqlParams,
                                         Map<String, String> invScheNumIdMap){
        CalRuleUpgradeHelper ruleHelper = new CalRuleUpgradeHelper();
        DynamicObject ys012GroupDyc = numBillRuleDycMap.get("CZ-YS-012");
        if(ys012GroupDyc == null){
            return;
        }
        Object fid = ys012GroupDyc.get("fid");
        String filterStr = ys012GroupDyc.getString("fbillfilterstr_tag");
        String rfilterStr = ys012GroupDyc.getString("frbillfilterstr_tag");
        // Same guard as in the CZ-YS-002 method: a filter that is not a JSON object leaves this
        // group setting unchanged.
        if(!filterStr.endsWith("}") || !rfilterStr.endsWith("}")){
            return;
        }
        FilterCondition filterCondition = SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
        FilterCondition rfilterCondition = SerializationUtils.fromJsonString(rfilterStr,
                FilterCondition.class);

        // Creates the NOTIN row when it is missing, in the same shape as for CZ-YS-002.
        SimpleFilterRow tgtBizObjRow = ruleHelper.getSimpleFilterRow(filterCondition, "invscheme.number");
        if(tgtBizObjRow == null){
            tgtBizObjRow = new SimpleFilterRow();
            tgtBizObjRow.setCompareType(CompareTypeEnum.NOTIN.getId());
            tgtBizObjRow.setFieldName("invscheme.number");
            tgtBizObjRow.setLogic("0");
            tgtBizObjRow.setLeftBracket("");
            tgtBizObjRow.setRightBracket("");
            filterCondition.getFilterRow().add(tgtBizObjRow);
        }
        String numValue1221 = "1221";
        // Here 1221 and 3161 are added, each only if absent. An empty row becomes [3161, 1221].
        if(!ruleHelper.isContainValue(tgtBizObjRow.getValue(), numValue1221)){
            FilterValue newInValue = new FilterValue();
            newInValue.setValue(numValue1221);
            FilterValue newInValueId = new FilterValue();
            newInValueId.setValue(invScheNumIdMap.get(numValue1221));
            // Inserting at the same index keeps the numbers and their ids aligned.
            tgtBizObjRow.getValue().add(0, newInValue);
            tgtBizObjRow.getBaseDataIds().add(0, newInValueId);
        }

        String numValue3161 = "3161";
        if(!ruleHelper.isContainValue(tgtBizObjRow.getValue(), numValue3161)){
            FilterValue newInValue = new FilterValue();
            newInValue.setValue(numValue3161);
            FilterValue newInValueId = new FilterValue();
            newInValueId.setValue(invScheNumIdMap.get(numValue3161));
            tgtBizObjRow.getValue().add(0, newInValue);
            tgtBizObjRow.getBaseDataIds().add(0, newInValueId);
        }
        filterStr = SerializationUtils.toJsonString(filterCondition);
        // The reverse filter is written back unchanged.
        rfilterStr = SerializationUtils.toJsonString(rfilterCondition);
        sqlParams.add(new Object[]{filterStr, rfilterStr, fid});
    }

    /**
     * 更新CZ-YS-005组配置的存货方案过滤条件
     * @param numBillRuleDycMap 规则编码对应的单据规则配置字典
     * @param sqlParams sql参数
     * @param invScheNumIdMap 存货方案对应id字典
     */
    private void updateYs005GroupSetting(Map<String, DynamicObject> numBillRuleDycMap, List<Object[]> sqlParams,
                                         Map<String, String> invScheNumIdMap){
        CalRuleUpgradeHelper ruleHelper = new CalRuleUpgradeHelper();
        DynamicObject ys005GroupDyc = numBillRuleDycMap.get("CZ-YS-005");
        if(ys005GroupDyc == null){
            return;
        }
        Object fid = ys005GroupDyc.get("fid");
        String filterStr = ys005GroupDyc.getString("fbillfilterstr_tag");
        String rfilterStr = ys005GroupDyc.getString("frbillfilterstr_tag");
        if(!filterStr.endsWith("}") || !rfilterStr.endsWith("}")){
            return;
        }
        FilterCondition filterCondition = SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
        FilterCondition rfilterCondition = SerializationUtils.fromJsonString(rfilterStr,
                FilterCondition.class);

        // Same lookup-or-create of the NOTIN inventory scheme row as in the other scheme methods.
        SimpleFilterRow tgtBizObjRow = ruleHelper.getSimpleFilterRow(filterCondition, "invscheme.number");
        if(tgtBizObjRow == null){
            tgtBizObjRow = new SimpleFilterRow();
            tgtBizObjRow.setCompareType(CompareTypeEnum.NOTIN.getId());
            tgtBizObjRow.setFieldName("invscheme.number");
            tgtBizObjRow.setLogic("0");
            tgtBizObjRow.setLeftBracket("");
            tgtBizObjRow.setRightBracket("");
            filterCondition.getFilterRow().add(tgtBizObjRow);
        }
        String numValue316 = "316";
        // All three schemes are added here, each only if absent, and each insertion goes to the
        // front. An empty row becomes [3161, 1221, 316]. A row already holding [1221] becomes
        // [3161, 316, 1221].
        if(!ruleHelper.isContainValue(tgtBizObjRow.getValue(), numValue316)){
            FilterValue newInValue = new FilterValue();
            newInValue.setValue(numValue316);
            FilterValue newInValueId = new FilterValue();
            newInValueId.setValue(invScheNumIdMap.get(numValue316));
            tgtBizObjRow.getValue().add(0, newInValue);
            tgtBizObjRow.getBaseDataIds().add(0, newInValueId);
        }
        String numValue1221 = "1221";
        if(!ruleHelper.isContainValue(tgtBizObjRow.getValue(), numValue1221)){
            FilterValue newInValue = new FilterValue();
            newInValue.setValue(numValue1221);
            FilterValue newInValueId = new FilterValue();
            newInValueId.setValue(invScheNumIdMap.get(numValue1221));
            tgtBizObjRow.getValue().add(0, newInValue);
            tgtBizObjRow.getBaseDataIds().add(0, newInValueId);
        }

        String numValue3161 = "3161";
        if(!ruleHelper.isContainValue(tgtBizObjRow.getValue(), numValue3161)){
            FilterValue newInValue = new FilterValue();
            newInValue.setValue(numValue3161);
            FilterValue newInValueId = new FilterValue();
            newInValueId.setValue(invScheNumIdMap.get(numValue3161));
            tgtBizObjRow.getValue().add(0, newInValue);
            tgtBizObjRow.getBaseDataIds().add(0, newInValueId);
        }
        filterStr = SerializationUtils.toJsonString(filterCondition);
        // The reverse filter is written back unchanged.
        rfilterStr = SerializationUtils.toJsonString(rfilterCondition);
        sqlParams.add(new Object[]{filterStr, rfilterStr, fid});
    }

    /**
     * 更新CZ-YS-001组配置，补充调入单、调出单
     * @param numBillRuleDycMap 规则编码对应的单据规则配置字典
     * @param sqlParams sql参数
     */
    private void updateYs001GroupSetting(Map<String, DynamicObject> numBillRuleDycMap, List<Object[]> sqlParams) {
        CalRuleUpgradeHelper ruleHelper = new CalRuleUpgradeHelper();
        DynamicObject ys001GroupDyc = numBillRuleDycMap.get("CZ-YS-001");
        if(ys001GroupDyc == null){
            return;
        }
        Object fid = ys001GroupDyc.get("fid");
        String filterStr = ys001GroupDyc.getString("fbillfilterstr_tag");
        String rfilterStr = ys001GroupDyc.getString("frbillfilterstr_tag");
        // Both the filter text and the reverse filter text must end with "}"; otherwise this group
        // setting is left unchanged.
        if(!filterStr.endsWith("}") || !rfilterStr.endsWith("}")){
            return;
        }
        FilterCondition filterCondition = SerializationUtils.fromJsonString(filterStr,
                FilterCondition.class);
        FilterCondition rfilterCondition = SerializationUtils.fromJsonString(rfilterStr,
                FilterCondition.class);
        //更新
        FilterValue newInValue = new FilterValue();
        // These are bill form numbers, not scheme numbers. The same FilterValue object goes into
        // both the value list and the baseDataIds list, and into both filters.
        newInValue.setValue("im_transinbill");
        FilterValue newOutValue = new FilterValue();
        newOutValue.setValue("im_transoutbill");
        // Target condition on the business entity number field, taken from the forward filter.
        SimpleFilterRow tgtBizObjRow = ruleHelper.getSimpleFilterRow(filterCondition,
                "bizentityobject.number");

        // Source condition on the same field, taken from the reverse filter.
        SimpleFilterRow srcBizObjRow = ruleHelper.getSimpleFilterRow(rfilterCondition,
                "bizentityobject.number");
        // Unlike the scheme methods, a missing row is not created here; that filter is then left
        // as it was.
        if (srcBizObjRow != null) {
            if (!ruleHelper.isContainValue(srcBizObjRow.getValue(), "im_transinbill")) {
                // im_transinbill is inserted first and im_transoutbill then goes in front of it.
                // An empty list becomes [im_transoutbill, im_transinbill].
                srcBizObjRow.getValue().add(0, newInValue);
                srcBizObjRow.getBaseDataIds().add(0, newInValue);
            }
            if (!ruleHelper.isContainValue(srcBizObjRow.getValue(), "im_transoutbill")) {
                srcBizObjRow.getValue().add(0, newOutValue);
                srcBizObjRow.getBaseDataIds().add(0, newOutValue);
            }
        }

        // The forward filter gets the same two values under the same rules.
        if (tgtBizObjRow != null) {
            if (!ruleHelper.isContainValue(tgtBizObjRow.getValue(), "im_transinbill")) {
                tgtBizObjRow.getValue().add(0, newInValue);
                tgtBizObjRow.getBaseDataIds().add(0, newInValue);
            }

            if (!ruleHelper.isContainValue(tgtBizObjRow.getValue(), "im_transoutbill")) {
                tgtBizObjRow.getValue().add(0, newOutValue);
                tgtBizObjRow.getBaseDataIds().add(0, newOutValue);
            }
        }
        filterStr = SerializationUtils.toJsonString(filterCondition);
        rfilterStr = SerializationUtils.toJsonString(rfilterCondition);
        // Parameters are appended even when both bill numbers were already present, so the record
        // is rewritten with the re-serialized JSON.
        sqlParams.add(new Object[]{filterStr, rfilterStr, fid});
    }

    /**
     * Adds a keepertype condition to bill rule SOUT-CAL-002 when its filter has none. The change
     * is written through updateBillRule with {filter JSON, fid} arrays, unlike the three-element
     * arrays of the group settings.
     */
    private void billRuleUpdate(){
        List<Object[]> sqlParams = new ArrayList<>(16);
        CalRuleUpgradeHelper ruleHelper = new CalRuleUpgradeHelper();
        String ruleNum = "SOUT-CAL-002";
        Map<String, DynamicObject> numRuleDycMap = ruleHelper.getNumBillRuleDycMap(Collections.singletonList(ruleNum));
        // 规则过滤条件中缺少keepertype时补充
        DynamicObject ruleDyc = numRuleDycMap.get(ruleNum);
        if(ruleDyc != null){
            String filterStr = ruleDyc.getString("ffilter_tag");
            Object fid = ruleDyc.get("fid");
            // Only one rule is handled, so returning here skips the update entirely when the
            // filter text is not a JSON object.
            if (!filterStr.endsWith("}")) {
                return;
            }
            FilterCondition filterCondition = SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
            SimpleFilterRow filterRow = ruleHelper.getSimpleFilterRow(filterCondition, "keepertype");
            // The condition is only added, never changed: an existing keepertype row is kept
            // whatever its value.
            if (filterRow == null) {
                SimpleFilterRow newRow = new SimpleFilterRow();
                // Checkbox-equal comparison with the single value bd_customer, appended after the
                // existing rows with logic "0".
                newRow.setCompareType(CompareTypeEnum.CHECKBOXEQUAL.getId());
                newRow.setFieldName("keepertype");
                newRow.setLogic("0");
                newRow.setLeftBracket("");
                newRow.setRightBracket("");
                FilterValue newFilterValue = new FilterValue();
                newFilterValue.setValue("bd_customer");
                newRow.getValue().add(newFilterValue);
                filterCondition.getFilterRow().add(newRow);
                filterStr = SerializationUtils.toJsonString(filterCondition);
                sqlParams.add(new Object[]{filterStr, fid});
            }
        }

        // Nothing is written when the rule is missing or already has the condition.
        if(sqlParams.size() > 0){
            ruleHelper.updateBillRule(sqlParams);
        }
    }
}
