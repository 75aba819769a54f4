/*
 * Backs the modal dialog that edits one cost type's links to an accounting ("0"), simulation ("1")
 * and plan ("2") cost type. The dialog reads the custom params built by the list plugin. It
 * prefills the three pickers and locks the picker that matches the edited record's own type.
 * Pickers are also locked when their value already has calculation data. Each picker's F7 list is
 * limited to its type, the caller's currency and the org's visible base data. On OK, a uniqueness
 * check must pass before the chosen ids are returned to the parent and the dialog closes.
 */
package kd.bd.macc.formplugin.costtype;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.macc.common.utils.CadEmptyUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 成本类型关联「设置」动态表单插件。
 */
public class CostTypeSettingEditPlugin extends AbstractFormPlugin implements ClickListener {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		Button confirm = this.getView().getControl("btnok");
		confirm.addClickListener(this);
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		// Without custom params, no F7 filters are attached; only the OK listener remains
		// registered.
		if (params != null) {
			BasedataEdit accountCost = this.getControl("accountcost");
			accountCost.addBeforeF7SelectListener(evt -> {
				ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
				ListFilterParameter filterParameter = param.getListFilterParameter();
				List<QFilter> qFilters = filterParameter.getQFilters();
				qFilters.add(new QFilter("type", "=", "0"));
				// "currey" carries the currency id of the record being edited, so only cost types
				// in the same currency can be picked.
				qFilters.add(new QFilter("currency", "=", params.get("currey")));
				QFilter baseDataFilter = getCtrlBaseDataFilter(params);
				if (baseDataFilter != null) {
					qFilters.add(baseDataFilter);
				}
			});

			BasedataEdit planCost = this.getControl("plancost");
			planCost.addBeforeF7SelectListener(evt -> {
				ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
				ListFilterParameter filterParameter = param.getListFilterParameter();
				List<QFilter> qFilters = filterParameter.getQFilters();
				qFilters.add(new QFilter("type", "=", "2"));
				qFilters.add(new QFilter("currency", "=", params.get("currey")));
				QFilter baseDataFilter = getCtrlBaseDataFilter(params);
				if (baseDataFilter != null) {
					qFilters.add(baseDataFilter);
				}
			});

			BasedataEdit simulationCost = this.getControl("simulationcost");
			simulationCost.addBeforeF7SelectListener(evt -> {
				ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
				ListFilterParameter filterParameter = param.getListFilterParameter();
				List<QFilter> qFilters = filterParameter.getQFilters();
				qFilters.add(new QFilter("type", "=", "1"));
				qFilters.add(new QFilter("currency", "=", params.get("currey")));
				QFilter baseDataFilter = getCtrlBaseDataFilter(params);
				if (baseDataFilter != null) {
					qFilters.add(baseDataFilter);
				}
			});
		}
	}

	/**
	 * 成本类型过滤。
	 * 
	 * @param params 传递参数。
	 * @return QF
	 */
	private static QFilter getCtrlBaseDataFilter(Map<String, Object> params) {
		Object useOrg = params.get("useorg");
		Long currAcctOrg;
		// The page-cache value arrives as a string, so for example "100" is parsed to 100L.
		// Without it, the org of the current request is used.
		if (useOrg != null) {
			currAcctOrg = Long.parseLong(String.valueOf(useOrg));
		} else {
			currAcctOrg = RequestContext.getOrCreate().getOrgId();
		}
		return BaseDataServiceHelper.getBaseDataFilter("cad_costtype", currAcctOrg);
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		if (params != null) {
			IDataModel model = this.getModel();
			String type = params.get("type").toString();
			Object id = params.get("id");
			Object accountCost = params.get("accountcost");
			if (accountCost != null) {
				model.setValue("accountcost", accountCost);
				// Once the linked accounting cost type has rows in cad_calceffectiveresult, its
				// picker is locked and the link cannot be changed.
				this.getView().setEnable(!this.costTypeHasUsed(Long.parseLong(accountCost.toString()), "0"),
						"accountcost");
			}
			Object simulationCost = params.get("simulationcost");
			if (simulationCost != null) {
				model.setValue("simulationcost", simulationCost);
			}
			Object planCost = params.get("plancost");
			if (planCost != null) {
				model.setValue("plancost", planCost);
				// Passing "1" takes the non-"0" branch of costTypeHasUsed, which checks
				// sca_plancostcalclog for the plan cost type.
				this.getView().setEnable(!this.costTypeHasUsed(Long.parseLong(planCost.toString()), "1"), "plancost");
			}
			// 类型-只读
			if ("0".equals(type)) {
				model.setValue("accountcost", id);
				this.getView().setEnable(false, "accountcost");
			} else if ("1".equals(type)) {
				model.setValue("simulationcost", id);
				this.getView().setEnable(false, "simulationcost");
			} else {
				model.setValue("plancost", id);
				this.getView().setEnable(false, "plancost");
			}
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		if (key.equals("btnok")) {
			IDataModel model = this.getModel();
			Map<String, Long> returnMap = new HashMap<>(5);
			Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
			Long id = (Long) params.get("id");
			// These key names are the ones closedCallBack iterates; it uses only the values, so
			// the keys just have to be distinct.
			returnMap.put("accountCost", model.getDataEntity().getLong("accountcost.id"));
			returnMap.put("planCost", model.getDataEntity().getLong("plancost.id"));
			returnMap.put("simulationCost", model.getDataEntity().getLong("simulationcost.id"));
			returnMap.put("id", id);
			// If the check fails, nothing is returned and the dialog stays open with the tip
			// shown.
			if (uniquenessCheck(params)) {
				this.getView().returnDataToParent(returnMap);
				this.getView().close();
			}
		}
	}

	/**
	 * 检查关联的核算成本、计划成本是否已被其他成本类型绑定。
	 * 
	 * @param params 传递的参数。
	 * @return yes-通过、no-不通过。
	 */
	private boolean uniquenessCheck(Map<String, Object> params) {
		IDataModel model = this.getModel();
		Long accountId = model.getDataEntity().getLong("accountcost.id");
		Long planId = model.getDataEntity().getLong("plancost.id");
		String type = params.get("type").toString();
		Set<Long> ids = new HashSet<>(5);
		ids.add(planId);
		ids.add(accountId);
		boolean checkPass = true; // 校验默认通过。
		// The check only runs when both an accounting and a plan cost type are chosen; otherwise
		// it passes.
		if (CadEmptyUtils.isEmpty(accountId) || CadEmptyUtils.isEmpty(planId)) {
			return checkPass;
		}
		QFilter filter = null;
		// 核算成本-已经被模拟成本-计划成本 关联：排除
		// 计划成本-已经被模拟成本-核算成本 关联：排除
		// 模拟成本-已经被计划成本-核算成本 关联：排除
		if ("0".equals(type)) {// 核算成本。
			// The query finds other non-simulation cost types already linked to the chosen
			// partner. For example, editing accounting A with plan P fails if accounting B has a
			// costtypeentry row pointing to P. A and P themselves are excluded by the "not in"
			// condition.
			filter = new QFilter("costtypeentry.costtype", "=", planId);
		} else if ("1".equals(type)) {// 模拟成本
			filter = new QFilter("costtypeentry.costtype", "in", ids);
		} else {// 计划成本
			filter = new QFilter("costtypeentry.costtype", "=", accountId);
		}
		filter.and("id", "not in", ids);
		filter.and("type", "!=", "1");
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_costtype",
				"id,number,name,type,costtypeentry.costtype.name costTypeName", new QFilter[] { filter });
		if (!CadEmptyUtils.isEmpty(dynamicObjects)) {
			checkPass = false;
			StringBuilder sb = new StringBuilder();
			for (DynamicObject dynamicObject : dynamicObjects) {
				// One message is built per offending record and joined into a single tip.
				sb.append(String.format(
						ResManager.loadKDString("%1$s已被【%2$s/%3$s】成本类型绑定，请选择其他成本类型。",
								"CostTypeSettingEditPlugin_0", "bd-macc-formplugin", new Object[0]),
						dynamicObject.getString("costTypeName"), dynamicObject.getString("number"),
						dynamicObject.getString("name")));
			}
			this.getView().showTipNotification(ResManager.loadKDString(sb.toString(), "uniquenessCheck",
					"CostTypeSettingEditPlugin_1", new Object[0]));
		}
		return checkPass;
	}

	/**
	 * 该成本类型是否已被使用，已使用则不可修改其关联。
	 * 
	 * @param costType 成本类型。
	 * @param type     成本类型种类。
	 * @return yes - 是，no - 否。
	 */
	private boolean costTypeHasUsed(long costType, String type) {
		String entityNum = "";
		QFilter filter = null;
		// Type "0" checks accounting results by the costtype field; every other type checks plan
		// calculation logs by plancosttype.
		if ("0".equals(type)) {
			entityNum = "cad_calceffectiveresult";
			filter = new QFilter("costtype", "=", costType);
		} else {
			entityNum = "sca_plancostcalclog";
			filter = new QFilter("plancosttype", "=", costType);
		}
		return QueryServiceHelper.exists(entityNum, new QFilter[] { filter });
	}
}
