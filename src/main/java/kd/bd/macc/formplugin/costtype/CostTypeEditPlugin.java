/*
 * Edit plugin for a cost type record. After data is bound, it fills the element entry with the
 * elements of element type ET001. On new records it defaults the currency from the create org's
 * accounting-system base currency. It also locks fields on records in status A that other cost
 * data refers to, on system records, and when the form is opened from app "aca". Toolbar handlers
 * run the element fill and lock check again around save, submit, unsubmit and unaudit.
 * beforeItemClick stops save or submit when type "0" has "allow update" unchecked, and
 * propertyChanged keeps isupdate and currency in step with type and create org.
 */
package kd.bd.macc.formplugin.costtype;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @desc 成本类型Plugin
 */
public class CostTypeEditPlugin extends AbstractBasePlugIn {
    /** 根据成本属性类型进行可更新设置。 */
    private static final String COLUMN_TYPE = "type";
    /** 根据要素类型设置要素列表。 */
    private static final String COLUMN_ELEMENTTYPE = "elementtype";
    /** 要素类型单据标识。 */
    private static final String TABLE_CAD_ELEMENTTYPE = "cad_elementtype";
    /** 要素单据标识。 */
    private static final String TABLE_CAD_ELEMENT = "cad_element";
    /** 保存；事件监听。 */
    private static final String BAR_SAVE = "bar_save";
    /** 保存并新增；事件监听。 */
    private static final String BAR_SAVEANDNEW = "bar_saveandnew";
    /** 编码。 */
    private static final String COLUMN_NUMBER = "number";
    /** 是否更新。 */
    private static final String COLUMN_ISUPDATE = "isupdate";
    /** 提交时效验更新属性，保存时效验更新属性 */
    private static final String BAR_SUBMIT = "bar_submit";
    /** 反审核。 */
    private static final String BAR_UNAUDIT  = "bar_unaudit";
    /** 撤销提交。 */
    private static final String BAR_UNSUBMIT = "bar_unsubmit";

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public void afterBindData(EventObject e)
    {
        super.afterBindData(e);
        // The element entry is filled before the locking steps. The dirty flag is cleared at the
        // end, so these defaults alone never count as user changes.
        this.initData();
        // 设置默认币别。
        this.defaultCurrency();
        // 若为已使用数据，则根据需求禁用字段。
        this.setEnableByUsed();
        // 若为系统数据，则逻辑禁用字段。
        this.setEnableBySysData();
        // 根据APPNum判断启用字段
        this.setEnableByAppNum();
        // 根据APPNum判断显示字段
        this.setVisibleByAppNum();

        // Without this reset, the values set during binding would make the form look modified and
        // prompt on close.
        this.getModel().setDataChanged(false);
    }

    /**
     * 根据APPNum判断启用字段
     */
    private void setEnableByAppNum()
    {
        // Only the "aca" app id triggers this; forms opened from any other app leave type
        // editable.
        if ("aca".equals(this.getView().getFormShowParameter().getAppId()))
        {
            this.getView().setEnable(Boolean.FALSE, new String[]
                { "type" });
        }
    }

    /**
     * 根据APPNum判断显示字段
     */
    private void setVisibleByAppNum()
    {
        if ("aca".equals(this.getView().getFormShowParameter().getAppId()))
        {
            this.getView().setVisible(Boolean.FALSE, new String[]
                { "relation" });
        }
    }

    /**
     * 若为已使用数据，则根据需求禁用字段。
     */
    private void setEnableByUsed() {
        // Only records in status A are checked. Records in other statuses keep whatever enable
        // state the form already has.
        String status = (String) this.getModel().getValue("status");
        if ("A".equals(status)) {
            if (this.isUsed()) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"currency"});
                this.getView().setEnable(Boolean.FALSE, new String[]{COLUMN_TYPE});
                this.getView().setEnable(Boolean.FALSE, new String[]{COLUMN_ISUPDATE});
                this.getView().setEnable(Boolean.FALSE, new String[]{"isuseversion"});
            }
        }
    }

    /**
     * 是否已使用。
     */
    private boolean isUsed() {
        // Id 0 means the record has not been saved yet, so nothing can refer to it and the queries
        // are skipped.
        long costTypeId = (Long) this.getModel().getValue("id");
        if (costTypeId == 0L) {
            return false;
        }
        QFilter qfCostType = new QFilter("costtype", QCP.equals, costTypeId);
        // Seven entities are probed in order and the chain stops at the first one holding a row
        // with this cost type; for example, a match in cad_matcostinfo returns true without
        // querying the other six.
        if (QueryServiceHelper.exists("cad_matcostinfo", new QFilter[]{qfCostType})) {
            return true;
        } else if (QueryServiceHelper.exists("cad_subelement_material", new QFilter[]{qfCostType})) {
            return true;
        } else if (QueryServiceHelper.exists("cad_outsourceprice", new QFilter[]{qfCostType})) {
            return true;
        } else if (QueryServiceHelper.exists("cad_purprices", new QFilter[]{qfCostType})) {
            return true;
        } else if (QueryServiceHelper.exists("cad_resourcerate", new QFilter[]{qfCostType})) {
            return true;
        } else if (QueryServiceHelper.exists("cad_bomsetting", new QFilter[]{qfCostType})) {
            return true;
        } else {
            return QueryServiceHelper.exists("cad_routersetting", new QFilter[]{qfCostType});
        }
    }

    /**
     * 若为系统数据，则逻辑禁用字段。
     */
    private void setEnableBySysData() {
        // The value is unboxed directly, so issystem is expected to be non-null.
        Boolean issystem = (Boolean) this.getModel().getValue("issystem");
        if (issystem) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"currency"});
            this.getView().setEnable(Boolean.FALSE, new String[]{COLUMN_TYPE});
            this.getView().setEnable(Boolean.FALSE, new String[]{COLUMN_ISUPDATE});
        }
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        this.addListener();
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first change set is read, so for a multi-row change only the first row's new
        // value is used.
        Object newValue = e.getChangeSet()[0].getNewValue();

        switch (name) {
            case "createorg":
                // Currency is only defaulted on new records; changing create org while editing an
                // existing record leaves its currency alone.
                OperationStatus os = this.getView().getFormShowParameter().getStatus();
                if (OperationStatus.ADDNEW.equals(os)) {// 默认币别。
                    Object currencyId = null;
                    // Clearing create org, or picking one with no accounting-system base record,
                    // sets currency to null.
                    if (newValue != null) {
                        DynamicObject object = (DynamicObject) newValue;
                        QFilter filter = new QFilter("baseacctorg", QCP.equals, object.getPkValue());
                        DynamicObject acctBaseOrg = QueryServiceHelper.queryOne("bd_accountingsys_base", "basecurrrency", new QFilter[]{filter});
                        if (acctBaseOrg != null) {
                            currencyId = acctBaseOrg.get("basecurrrency");
                        }
                    }
                    this.getModel().setValue("currency", currencyId);
                }
                break;
            case "type":
                Object typeValue = this.getModel().getValue(COLUMN_TYPE);
                // Type "0" forces isupdate to true and any other type forces it to false, which
                // keeps beforeItemClick's rule (type "0" needs isupdate) met by default.
                if (typeValue.equals("0")) {// 成本属性类型为核算
                    this.getModel().setValue(COLUMN_ISUPDATE, Boolean.TRUE);
                } else {
                    this.getModel().setValue(COLUMN_ISUPDATE, Boolean.FALSE);
                }
                break;

            default:
        }
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        switch (key) {
            case BAR_SAVEANDNEW:
            case BAR_SAVE:
                // The element fill runs again before saving. On a new record, "isFirstSave" = "1"
                // is put in the page cache to mark that this save is the record's first.
                this.initData();
                OperationStatus os = this.getView().getFormShowParameter().getStatus();
                if (OperationStatus.ADDNEW.equals(os)) {
                    this.getPageCache().put("isFirstSave", "1");
                }
                break;
            case BAR_SUBMIT:
                {
                    // The lock check runs before the element fill on submit.
                    this.setEnableByUsed();
                    this.initData();
                break;
                }
            case BAR_UNSUBMIT:
                this.setEnableByUsed();
                break;
            case BAR_UNAUDIT:
                this.setEnableByUsed();
                break;
            default:
        }
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // This check runs before submit, save and save-and-new; cancelling the event stops the
        // operation after the tip is shown.
        String key = evt.getItemKey();
        switch (key) {
            case BAR_SUBMIT:
            case BAR_SAVE:
            case BAR_SAVEANDNEW:
                Object typeId = this.getModel().getValue(COLUMN_TYPE);
                if("0".equals(typeId)) {
                    Boolean isupdate = (Boolean) this.getModel().getValue(COLUMN_ISUPDATE);
                    if (!isupdate) {
                        this.getView().showTipNotification(ResManager.loadKDString("核算成本属性下必须勾选“允许更新”。", "CostTypeEditPlugin_0", "macc-cad-formplugin", new Object[0]));
                        evt.setCancel(true);
                        return;
                    }
                }
                break;
            default:
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs)
    {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Back in status A, the fields of a used cost type are locked again.
        if (("unsubmit".equals(afterDoOperationEventArgs.getOperateKey()) || "unaudit".equals(afterDoOperationEventArgs.getOperateKey()))
            && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            this.setEnableByUsed();
        }
        // A successful audit refreshes the form so the reloaded record's status and fields are
        // shown.
        if(afterDoOperationEventArgs.getOperateKey().equals("audit")) {
            if(afterDoOperationEventArgs.getOperationResult().isSuccess())
            {
                this.getView().invokeOperation("refresh");
            }
        }
    }

    /**
     * 增加事件监听
     */
    protected void addListener() {
        // Listening on toolbar "tbmain" is what makes itemClick and beforeItemClick receive the
        // bar_* keys.
        this.addItemClickListeners(new String[]{"tbmain"});
    }

    /**
     * 初始化要素明细数据；若分录已有数据，则删除新增行并停止。
     */
    private void initData() {
        // queryOne looks up element type ET001 by number, and its id is written to the header
        // before the entries are built.
        final QFilter elementTypeFilter = new QFilter(COLUMN_NUMBER, QCP.equals, "ET001");
        final DynamicObject elementType = QueryServiceHelper.queryOne(TABLE_CAD_ELEMENTTYPE, "id", new QFilter[]{elementTypeFilter});
        final long elementTypeId = elementType.getLong("id");
        this.getModel().setValue(COLUMN_ELEMENTTYPE, elementTypeId);

        final QFilter elementFilter = new QFilter(COLUMN_ELEMENTTYPE, QCP.equals, elementTypeId);
        // Elements are ordered by number, so entry rows follow element number order.
        final DynamicObjectCollection elements = QueryServiceHelper.query(TABLE_CAD_ELEMENT, "id", new QFilter[]{elementFilter}, COLUMN_NUMBER);
        Boolean isFirst = Boolean.TRUE;
        for (DynamicObject ele : elements) {
            // createNewEntryRow returns the new row's index. An empty entry gives index 0 for the
            // first element, and rows 0, 1, 2 are filled for three elements. If the entry already
            // has 3 rows, the first new row lands at index 3; it is deleted and the loop stops.
            // This keeps repeated calls from adding rows twice.
            int index = this.getModel().createNewEntryRow("elemententry");
            if(index != 0 && isFirst)
            {
                this.getModel().deleteEntryRow("elemententry", index);
                break;
            }
            // After the first row, non-zero indexes are expected, so the check only applies to the
            // first new row.
            isFirst = Boolean.FALSE;
            this.getModel().setValue("element", ele.getLong("id"), index);
        }
        // The automatic entry fill is not counted as a user edit.
        this.getModel().setDataChanged(false);
    }

    /**
     * 设置默认币别。
     */
    private void defaultCurrency()
    {
        // The same create-org-to-base-currency lookup as the createorg branch of propertyChanged,
        // run once at bind time for new records.
        OperationStatus os = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.ADDNEW.equals(os))
        {
            Object corg = this.getModel().getValue("createorg");
            Object currencyId = null;
            if (corg != null)
            {
                DynamicObject object = (DynamicObject)corg;
                QFilter filter = new QFilter("baseacctorg", QCP.equals, object.getPkValue());
                DynamicObject acctBaseOrg =
                    QueryServiceHelper.queryOne("bd_accountingsys_base", "basecurrrency", new QFilter[]
                        {filter});
                if (acctBaseOrg != null)
                {
                    currencyId = acctBaseOrg.get("basecurrrency");
                }
            }
            this.getModel().setValue("currency", currencyId);
        }
    }

}
