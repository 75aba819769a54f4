/*
 * Backs the edit form for cost sub-element records: it checks a save, and once the save succeeds
 * it brings related records and bills into line. On save it rejects a duplicate number and
 * enforces the rules for the "default" flag. After a successful save it submits and audits the
 * record, clears the flag on other defaults of the same type, and adds an element-detail row if
 * none exists. For "002" sub-elements it also rewrites standard-rate and purchase-price bills.
 * That last step runs only when propertyChanged has left the "isDataChange" flag in the page
 * cache, and the flag is removed once the bills are saved.
 */
package kd.bd.macc.formplugin.element;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.macc.common.helper.SubElementHelper;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 成本子要素编辑界面插件
 */
public class SubElementEditPlugin extends AbstractFormPlugin {

    /**
     * Entity keys of the two bill types whose entries reference sub-elements; updateStdSet and
     * updateRate rewrite them after a save.
     */
    public static final String ENTITY_CAD_PURPRICES = "cad_purprices";
    public static final String ENTITY_CAD_STDRATESETTING = "cad_stdratesetting";

    /**
     * Type codes are compared both with this form's "type" field and with each bill entry's
     * "subelement.type".
     */
    private static final String MATTYPE = "001";//物料;
    private static final String MATCOST = "002";//物料费用;

    /**
     * Runs only for a Save operation whose key is "save". The three checks run in order, and the
     * first one that fails cancels the save and returns.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // 保存校验
        if (e.getSource() instanceof Save) {
            Save save = (Save) e.getSource();
            if ("save".equals(save.getOperateKey())) {
                // 编号校验
                String number = (String) this.getModel().getValue("number");
                // Only a non-empty number is trimmed; a null number goes into the filter
                // unchanged.
                if (!StringUtils.isEmpty(number)) {
                    number = number.trim();
                }
                Long subId = (Long) this.getModel().getValue("id");
                QFilter numberQF = new QFilter("number", "=", number);
                // A new record has no id yet, so -1 keeps the "!=" filter valid and any stored
                // record with the same number counts as a duplicate. The same filter is reused
                // below to leave the current record out.
                QFilter idQF = new QFilter("id", "!=", subId != null ? subId.longValue() : -1L);
                DynamicObjectCollection data =
                    QueryServiceHelper.query("cad_subelement", "id", new QFilter[] {numberQF, idQF});
                if (data != null && !data.isEmpty()) {
                    e.setCancel(true);
                    this.getView().showTipNotification(
                        ResManager.loadKDString("“编号”已存在。", "SubElementEditPlugin_0", "bd-macc-formplugin"));
                    return;
                }

                // 校验默认值，只有“使用状态”为可用，并勾选了“同步存货余额表”，才允许勾选默认值。
                Boolean isDefault = (Boolean) this.getModel().getValue("defaultvalue");
                Boolean syncFlag = (Boolean) this.getModel().getValue("syncflag");
                String enable = (String) this.getModel().getValue("enable");
                // The default flag may stay ticked only when syncflag is true and enable equals
                // "1". For example, enable "0" with default ticked cancels the save.
                if (!syncFlag || !enable.equals("1")) {
                    if (isDefault) {
                        this.getView()
                            .showTipNotification(ResManager.loadKDString(
                                "确认失败。需同时满足：使用状态为可用，并勾选了同步存货余额表，才允许勾选默认值。",
                                "SubElementEditPlugin_8", "bd-macc-formplugin"));
                        e.setCancel(true);
                        return;
                    }
                }

                // 校验默认值，必须有一个默认的成本子要素
                // 当前成本要素
                String type = (String)this.getModel().getValue("type");
                QFilter typeFilter = new QFilter("type", "=", type);
                QFilter defFilter = new QFilter("defaultvalue", "=", true);
                // Looks for another record of the same type whose default flag is already set,
                // leaving out the current record through idQF.
                Boolean hasOtherDefault = QueryServiceHelper.exists("cad_subelement", new QFilter[]{typeFilter,defFilter,idQF});
                // A save is cancelled only when this record is not the default and no other record
                // of its type is. If this record is the default, the check passes whatever the
                // others hold.
                if(!isDefault && !hasOtherDefault){
                    this.getView().showTipNotification(ResManager.loadKDString("一个成本要素下，必须有一个默认的成本子要素。",
                            "SubElementEditPlugin_7", "bd-macc-formplugin"));
                    e.setCancel(true);
                    return;
                }
            }
        }
    }

    /**
     * Maps a type code to its localized label; a code outside the five cases returns the initial
     * empty name.
     */
    private String getTypeName(String type) {
        String name = "";
        switch (type) {
            case MATTYPE:
                name = ResManager.loadKDString("物料", "SubElementEditPlugin_2", "bd-macc-formplugin");
                break;
            case MATCOST:
                name = ResManager.loadKDString("物料费用", "SubElementEditPlugin_3", "bd-macc-formplugin");
                break;
            case "003":
                name = ResManager.loadKDString("制造费用", "SubElementEditPlugin_4", "bd-macc-formplugin");
                break;
            case "004":
                name = ResManager.loadKDString("资源", "SubElementEditPlugin_5", "bd-macc-formplugin");
                break;
            case "005":
                name = ResManager.loadKDString("外协加工费", "SubElementEditPlugin_6", "bd-macc-formplugin");
                break;
            default:
        }
        return name;
    }
    /**
     * Any change to one of the five watched fields sets the page-cache flag that afterDoOperation
     * reads, so the bill rewrite runs only after such a change.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String proName = e.getProperty().getName();
        // 成本子要素参数值有变化时，记录数据变更标记，保存后据此更新相关单据
        if ("type".equals(proName) || "costbehavior".equals(proName) || "defaultvalue".equals(proName)
            || "supmaterielcount".equals(proName) || "syncflag".equals(proName)) {
            // The flag lives in the page cache until a save has updated the bills.
            this.getPageCache().put("isDataChange", "true");

        }
    }

    // 保存后审核数据、处理默认值、补充成本要素详情并同步相关单据
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if ("save".equals(e.getOperateKey())) {
            // Only the first successful primary key is handled; an empty list ends the handler
            // before any update.
            List<Object> subIds = e.getOperationResult().getSuccessPkIds();
            if (Utils.isListEmpty(subIds)) {
                return;
            }
            Object pkVal = subIds.get(0);
            // 更新“使用状态”为“已审核”。注：数据修改时，默认是“已保存”。
            DynamicObject subEle = updateStatusToAudit(pkVal);
            // 设置“默认”,当前成本子要素若是默认，则需要将已有的默认成本子要素的默认值置为0.
            if(subEle.getBoolean("defaultvalue")){
                // Runs only when this record is the default, so at most one default per type is
                // left afterwards.
                updateDefault(pkVal);
            }
            // 如果是新增，则还需在成本要素详情单据，增加当前数据。
            DynamicObjectCollection doc =
                QueryServiceHelper.query("cad_elementdetail", "id", new QFilter[] {new QFilter("subelement", "=", pkVal)});
            // The detail row is added only when no detail row references this sub-element yet, so
            // saving again does not create duplicates.
            if (doc == null || doc.isEmpty()) {
                saveElementDetailInfo((Long)pkVal);
            }
            // 更新单据数据 标准费率设置单 采购价设置单
            Object type = this.getModel().getValue("type");
            // Bill updates run only for "002" sub-elements and only when one of the watched fields
            // changed since the last save that updated them.
            if(type != null && MATCOST.equals(type)) {
                String isDataChange = this.getPageCache().get("isDataChange");
                if(isDataChange != null && "true".equals(isDataChange)) {
                    // Entries are removed and saved first; updateRate then reloads the
                    // purchase-price bills from storage and recalculates only the rows that
                    // remain.
                    updateStdSet(ENTITY_CAD_STDRATESETTING);
                    updateStdSet(ENTITY_CAD_PURPRICES);
                    updateRate();
                    // Clearing the flag means a later save with no watched-field change skips the
                    // bill updates.
                    this.getPageCache().remove("isDataChange");
                }

            }

        }
    }
    
    /**
     * 当前成本子要素若是默认，则需要将已有的其他默认成本子要素的默认值重置
     * @param pkVal 当前成本子要素Id
     */
    private void updateDefault(Object pkVal) {
        Long currentSubId = (Long)pkVal;
        DynamicObjectCollection data = getSubElementByType();
        for(DynamicObject subIdObj : data) {
            Long subId = subIdObj.getLong("id");
            DynamicObject subEle = BusinessDataServiceHelper.loadSingle(subId, "cad_subelement");
            // 若是默认值的成本子要素不是当前成本子要素，则将“默认”重置为0.
            if(subEle.getBoolean("defaultvalue") && !currentSubId.equals(subEle.getLong("id"))) {
                subEle.set("defaultvalue", "0");
                SaveServiceHelper.update(new DynamicObject[]{subEle});
            }
        }
    }

    /**
     * Returns the subelement column of the detail rows for the element in the show parameter; a
     * missing parameter gives element id 0.
     */
    private DynamicObjectCollection getSubelementByEleId() {
        Long elementId = getElementId();
        QFilter qf1 = new QFilter("element", "=", elementId);
        return QueryServiceHelper.query("cad_elementdetail", "subelement", new QFilter[] {qf1});
    }
    
    /**
     * 根据成本要素查询所有成本子要素
     */
    private DynamicObjectCollection getSubElementByType() {
        String elementType = getElementType();
        QFilter qf1 = new QFilter("type", "=", elementType);
        return QueryServiceHelper.query("cad_subelement", "id", new QFilter[] {qf1});
    }

    /**
     * 将单据状态更新为“已审核”
     */
    private DynamicObject updateStatusToAudit(Object pkVal) {
        DynamicObject subEle = BusinessDataServiceHelper.loadSingle(pkVal, "cad_subelement");
        if (!"C".equals(subEle.getString("status"))) {
            OperationServiceHelper.executeOperate("submit", "cad_subelement", new Object[] {pkVal},
                OperateOption.create());
            OperationServiceHelper.executeOperate("audit", "cad_subelement", new Object[] {pkVal},
                OperateOption.create());
        }
        return subEle;
    }

    /**
     * A null or zero id marks a new record. Only then are type and syncflag given their initial
     * values.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //新增时设置初始值
        Long subId = (Long)this.getModel().getValue("id");
        if(subId==null || subId == 0) {
            String type = getElementType();
            this.getModel().setValue("type", type);  
            Boolean syncFlag = SubElementHelper.syncFlag();
            Boolean isCalByCostElement = SubElementHelper.isCalByCostElement();
            // syncflag ends up false only when both helper flags are true; if either is false it
            // is true.
            this.getModel().setValue("syncflag", !syncFlag||!isCalByCostElement);
        }
        
        // Resets the changed state after the initial values above, so opening a new record does
        // not count as an edit.
        this.getModel().setDataChanged(false);

        // 控制支持物料数字段是否显示
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String type = (String) fsp.getCustomParam("type");
        if (!MATCOST.equals(type)) {
            // The supported-material-count field is shown only when the form's type parameter is
            // "002".
            this.getView().setVisible(false, new String[] {"supmaterielcount"});
        }
        
        // 成本性态未设置时，制造费用默认为B，其他默认为A
        String costbehavior = (String) this.getModel().getValue("costbehavior");
        // An existing cost behavior is kept. Only a null value is filled: "B" for type "003", "A"
        // for every other type.
        if(costbehavior != null) {
            return;
        }
        if("003".equals(type)) {
            costbehavior = "B";
            this.getModel().setValue("costbehavior", costbehavior);
        } else {
            costbehavior = "A";
            this.getModel().setValue("costbehavior", costbehavior);
        }
        
        
    }

    /**
     * Nothing is written when the element parameter is missing (read as 0) or below 1. The element
     * type comes straight from the show parameter.
     */
    private void saveElementDetailInfo(Long subId) {
        Long elementId = getElementId();
        if (elementId < 1L) {
            return;
        }
        DynamicObject detail = BusinessDataServiceHelper.newDynamicObject("cad_elementdetail");
        detail.set("element", elementId);
        detail.set("elementtype", getElementTypeId());
        detail.set("subelement", subId);
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("cad_elementdetail");
        SaveServiceHelper.save(mainEntityType, new DynamicObject[] {detail});
    }

    /**
     * Returns 0 when the "element" parameter is absent, which saveElementDetailInfo treats as no
     * element.
     */
    private Long getElementId() {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        Long eleId = (Long) fsp.getCustomParam("element");
        if (eleId == null) {
            return 0L;
        }
        return eleId;
    }

    private Long getElementTypeId() {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        return (Long) fsp.getCustomParam("elementtype");
    }
    /**
     * 获取成本要素
     */
    private String getElementType() {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String type = (String) fsp.getCustomParam("type");
        if(StringUtils.isEmpty(type)) {
            type = "";
        }
        return type;
    }

    /**
     * 未勾选支持物料数时，删除引用当前成本子要素的采购价/标准费率单据中的分录
     * @param entityName 单据标识
     */
    private void updateStdSet(String entityName) {
        Long subElementId = (Long)this.getModel().getValue("id");
        if(subElementId==0) {
            return;
        }
        QFilter filter = new QFilter("costtype.type","=","1");
        filter.and("entryentity.subelement", "=", subElementId);
        DynamicObjectCollection billRows = QueryServiceHelper.query(entityName, "id",new QFilter[] {filter});
        if(billRows.isEmpty()) {
            return;
        }
        Set<Long> ids = new HashSet<>();
        // The query may return a bill once per matching entry, so the ids are collected into a set
        // first.
        billRows.forEach(p->ids.add(p.getLong("id")));
        DynamicObject[] bills = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(entityName));
        // 如果支撑物料数未选择，则需要将对于的采购价/标准费率行删除
        Boolean supmaterielcount = (Boolean)this.getModel().getValue("supmaterielcount");
        // Removes at most one matching entry per bill, and only when supported-material-count is
        // unticked. Purchase-price bills also require the entry's sub-element type to be "002".
        for(DynamicObject data : bills) {
            DynamicObjectCollection entry = data.getDynamicObjectCollection("entryentity");
            boolean isRemoveEntry = false;
            for(int i=0; i<entry.size();i++) {
                if(ENTITY_CAD_PURPRICES.equals(entityName) && MATCOST.equals(entry.get(i).getString("subelement.type"))
                    && subElementId.equals(entry.get(i).getLong("subelement.id")) && !supmaterielcount) {
                    entry.remove(i);// 删除分录
                    isRemoveEntry = true;
                    break;
                }
                if(ENTITY_CAD_STDRATESETTING.equals(entityName)
                    && subElementId.equals(entry.get(i).getLong("subelement.id")) && !supmaterielcount) {
                    entry.remove(i);// 删除分录
                    isRemoveEntry = true;
                    break;
                }
            }
            // 删除采购价分录后重新汇总单据头金额
            if(isRemoveEntry && ENTITY_CAD_PURPRICES.equals(entityName)) {
                // The header amount is the sum of the remaining entry prices. For example, prices
                // 10, 5 and 3 with the 5 removed give 13.
                BigDecimal amount = BigDecimal.ZERO;
                for (int i = 0; i < entry.size(); i++) {
                    amount = amount.add(entry.get(i).getBigDecimal("price"));
                }
                data.set("amount", amount);// 单据头金额
            }
        }
        // Every loaded bill is saved, including bills where no entry was removed.
        SaveServiceHelper.save(bills);
    }
    /**
     * 修改“支持物料数”，则对应存在的采购价设置单据都需要更新采购费用率
     * 注1：如果勾选了“支持物料数”且标准费率分录存在，则更新采购费用率为标准费率。 
         注2：如果没有勾选“支持物料数”或者没标准费率，则更新采购费用率为0，且金额为0
     */
    private void updateRate() {
        Long subElementId = (Long)this.getModel().getValue("id");
        if(subElementId==0) {
            return;
        }
        // 本单据存在采购价设置单，才需要更新
        QFilter filter = new QFilter("costtype.type","=","1");
        filter.and("entryentity.subelement", "=", subElementId);
        DynamicObjectCollection purPrice =
            QueryServiceHelper.query(ENTITY_CAD_PURPRICES, "id", new QFilter[] {filter});
        if(purPrice.isEmpty()) {
            return;
        }
        // 计算采购费用的金额，物料的费用为物料金额*标准费率
        Set<Long> ids = new HashSet<>();
        purPrice.forEach(p -> ids.add(p.getLong("id")));
        DynamicObject[] newPurPrice =
            BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(ENTITY_CAD_PURPRICES));
        Map<Long, BigDecimal> idAndSum = new HashMap<>(16);// 单据id和物料汇总信息
        Set<Long> costTypeId = new HashSet<>(16);// 成本类型
        for (DynamicObject pur : newPurPrice) {
            DynamicObjectCollection entry = pur.getDynamicObjectCollection("entryentity");
            BigDecimal sum = BigDecimal.ZERO;
            for (DynamicObject en : entry) {
                // First pass: the material base of a bill is the sum of its "001" entry prices.
                // The cost type ids are collected so the rates can be fetched in one query.
                if (MATTYPE.equals(en.getString("subelement.type"))) {// 物料
                    sum = sum.add(en.getBigDecimal("price"));
                }
            }
            idAndSum.put(pur.getLong("id"), sum);
            costTypeId.add(pur.getLong("costtype.id"));
        }

        // 获取标准费率
        DynamicObjectCollection rateSet = getRateInfo(costTypeId.toArray(new Long[0]));
        // 设置金额和费率
        for (DynamicObject pur : newPurPrice) {
            BigDecimal amount = BigDecimal.ZERO;
            BigDecimal sum = idAndSum.get(pur.getLong("id"));
            Long costType = pur.getLong("costtype.id");
            DynamicObjectCollection entry = pur.getDynamicObjectCollection("entryentity");
            for (DynamicObject en : entry) {
                // Every "002" entry of the bill is recalculated, not just the one for this
                // sub-element. Each one uses the rate for its own sub-element and the bill's cost
                // type.
                if (MATCOST.equals(en.getString("subelement.type"))) {
                    Boolean supmaterielcount = (Boolean) this.getModel().getValue("supmaterielcount");
                    Long subElement = en.getLong("subelement.id");
                    BigDecimal rate = getCurRate(rateSet, costType, subElement);
                    // BigDecimal.equals also compares scale, so a stored rate of 0.00 takes this
                    // branch; it still gives a price of 0. A null rate also takes this branch and
                    // is replaced by zero.
                    if (supmaterielcount && !BigDecimal.ZERO.equals(rate)) {
                        // 勾选了“支持物料数”且标准费率分录存在，则更新采购费用率为标准费率。
                        rate = rate == null ? BigDecimal.ZERO : rate;
                        // The rate is a percentage. For example, a material sum of 200 at rate 5
                        // gives 200 × 5 / 100 = 10.
                        en.set("price", sum.multiply(rate).divide(new BigDecimal(100)));
                        en.set("rate", rate);
                    } else {
                        // 没有勾选“支持物料数”或者没标准费率，则更新采购费用率为0，且金额为0
                        en.set("price", 0);
                        en.set("rate", 0);
                    }
                }
                // The header amount adds up every entry's price, including the rows just
                // recalculated.
                amount = amount.add(en.getBigDecimal("price"));
            }
            pur.set("amount", amount);// 单据头金额
        }
        SaveServiceHelper.save(newPurPrice);

    }
    //获取成本类型对应的标准费率分录
    private static DynamicObjectCollection getRateInfo(Long[] costTypeId) {
        QFilter qfCostType = new QFilter("costtype", "in", costTypeId);
        return QueryServiceHelper.query(ENTITY_CAD_STDRATESETTING, "costtype,entryentity.subelement,entryentity.stdrate",
            new QFilter[] {qfCostType});
    }
    
    /**
     * Returns the rate of the first row matching both cost type and sub-element, or zero when no
     * row matches.
     */
    private static BigDecimal getCurRate(DynamicObjectCollection rateInfo, Long costType, Long subElement) {
        for (DynamicObject rate : rateInfo) {
            if (costType.equals(rate.getLong("costtype")) && subElement.equals(rate.getLong("entryentity.subelement"))) {
                return rate.getBigDecimal("entryentity.stdrate");
            }
        }
        return BigDecimal.ZERO;
    }

}
