/*
 * Blocks saving a cost element whose number is already used by another cad_element record. After a
 * successful save, it reloads the saved record, links it to the element type whose number is
 * ET001, sets its status and saves it a second time. The duplicate check runs first in
 * beforeDoOperation and can cancel the save, so the post-save update in afterDoOperation runs only
 * for records that passed it.
 */
package kd.bd.macc.formplugin.element;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 成本要素-编辑界面插件
 */
public class ElementEditPlugin extends AbstractFormPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        if ("save".equals(opKey)) {

            // Only the first successful primary key is used. An empty list means nothing was
            // saved, so no reload or second save takes place.
            List<Object> eIds = args.getOperationResult().getSuccessPkIds();
            if (Utils.isListEmpty(eIds)) {
                return;
            }

            Object pkVal = eIds.get(0);
            // The record is reloaded from the database rather than taken from the form model, so
            // the second save writes onto the stored data.
            DynamicObject ele = BusinessDataServiceHelper.loadSingle(pkVal, "cad_element");

            // 更新要素类别
            QFilter qf = new QFilter("number", "=", "ET001");
            DynamicObject eleType = QueryServiceHelper.queryOne("cad_elementtype", "id", new QFilter[] {qf});
            // If no element type has that number, elementtype keeps its saved value and only the
            // status changes.
            if (eleType != null) {
                ele.set("elementtype", eleType.get("id"));
            }

            // 状态：已审核
            ele.set("status", "C");
            // 更新
            SaveServiceHelper.save(new DynamicObject[] {ele});
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof Save) {
            Save save = (Save) args.getSource();
            if ("save".equals(save.getOperateKey())) {
                String number = (String) this.getModel().getValue("number");
                Long eleId = (Long) this.getModel().getDataEntity().getPkValue();
                // Excluding the form's own id lets an existing element be saved again under its
                // unchanged number without counting as a duplicate.
                QFilter idQF = new QFilter("id", "!=", eleId);

                QFilter numberQF = new QFilter("number", "=", number);
                DynamicObjectCollection data =
                    QueryServiceHelper.query("cad_element", "id", new QFilter[] {numberQF, idQF});
                // Any other row with the same number cancels the save before it runs and shows the
                // localized tip.
                if (data != null && !data.isEmpty()) {
                    // 编码重复
                    args.setCancel(true);
                    this.getView().showTipNotification(
                        ResManager.loadKDString("“编号”已存在。", "ElementEditPlugin_0", "bd-macc-formplugin", new Object[0]));
                }
            }
        }
    }
}
