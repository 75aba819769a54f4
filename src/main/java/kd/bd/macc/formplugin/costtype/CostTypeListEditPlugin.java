/*
 * Lists cost types and maintains the links between them. The list is scoped to the current app,
 * and the chosen use-org filter is cached so that later steps can reuse it. The "relation"
 * operation opens the cad_costtypesetting dialog for exactly one non-simulation cost type, passing
 * that record's current links as custom params. When the dialog closes, closedCallBack rewrites
 * the costtypeentry rows of every cost type involved. It clears the old links first, then gives
 * each non-simulation type a row for each of its partners. Finally, each affected simulation type
 * is rebuilt from the records that point at it.
 */
package kd.bd.macc.formplugin.costtype;

import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.macc.common.constant.CommonConstant;
import kd.bd.macc.common.helper.CostTypeHelper;
import kd.bd.macc.common.utils.CadEmptyUtils;
import kd.bd.macc.common.utils.ListViewUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListColumn;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CostTypeListEditPlugin extends AbstractListPlugin {

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// The app-scoped condition comes from CostTypeHelper; under "sca" the record with id
		// CommonConstant.ACA_COST_TYPE_ID is also removed from the list.
		e.getQFilters().add(CostTypeHelper.getCostTypeByAppNum(this.getView()));
		if ("sca".equals(this.getView().getFormShowParameter().getAppId())) {
			e.getQFilters().add(new QFilter("id", "!=", CommonConstant.ACA_COST_TYPE_ID));
		}
	}

	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		super.filterContainerSearchClick(args);
		Object filterValue = args.getFilterValue("useorg.id");
		if (filterValue != null) {
			// This page-cache value is read later by showCostTypeSetting and passed to the dialog
			// as "useorg", where it scopes the F7 pickers. If no search has set it yet, the value
			// sent is whatever the cache returns for a missing key.
			this.getPageCache().put("useorg", String.valueOf(filterValue));
		}
	}

	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		super.beforeCreateListColumns(args);
		// Under "sca" the columns are left exactly as configured; the adjustments below apply to
		// every other app.
		if ("sca".equals(this.getView().getFormShowParameter().getAppId())) {
			return;
		}
		List<IListColumn> listColumns = args.getListColumns();
		listColumns.forEach(e -> {
			String fieldKey = e.getListFieldKey();
			if ("type".equals(fieldKey)) {
				e.setColumnOrderAndFilter(false);
			}
		});
		// 成本体系列表不需要显示的字段：修改状态、关联的成本类型。
		ListViewUtils.hiddenListColumn(args, Sets.newHashSet("isupdate", "costtypeattr", "costtype.name"));
	}

	public void afterCreateNewData(EventObject e) {
		String appNum = this.getView().getFormShowParameter().getAppId();
		if ("aca".equalsIgnoreCase(appNum)) {// 核算成本，隐藏关联按钮
			// The element key "relation" is the same key that beforeDoOperation handles as an
			// operation.
			this.getView().setVisible(Boolean.FALSE, new String[] { "relation" });
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		FormOperate formOperate = (FormOperate) e.getSource();
		String operateKey = formOperate.getOperateKey();
		if ("relation".equals(operateKey)) {
			Set<Long> ids = new HashSet<>(10);
			ListSelectedRowCollection listSelectedData = e.getListSelectedData();
			for (ListSelectedRow listSelectedDatum : listSelectedData) {
				// The keys go into a set, so two selected rows carrying the same primary key count
				// as one.
				ids.add(Long.parseLong(String.valueOf(listSelectedDatum.getPrimaryKeyValue())));
			}
			// Zero rows or several distinct rows both cancel the operation with the same tip.
			if (ids.size() != 1) {
				e.setCancel(true);
				this.getView().showTipNotification(ResManager.loadKDString("仅支持选中一条数据进行关联操作。", "CostTypeListEditPlugin_0",
						"bd-macc-formplugin", new Object[0]));
				return;
			}
			for (Long id : ids) {
				DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "cad_costtype");
				// Type "1" records are refused here. They only get links through
				// dealSimulationCostType when a non-simulation type links to them.
				if ("1".equals(dynamicObject.getString("type"))) { // 模拟成本处理
					e.setCancel(true);
					this.getView().showTipNotification(ResManager.loadKDString(
							"模拟成本不支持关联操作，请选择核算成本关联对应的模拟成本。", "CostTypeListEditPlugin_1", "bd-macc-formplugin", new Object[0]));
					return;
				}
				this.showCostTypeSetting(id);
			}
		}
	}

	/**
	 * 打开成本类型关联设置。
	 * 
	 * @param id costtype id
	 */
	private void showCostTypeSetting(Long id) {
		// Each existing entry is read by its costtypeattr: "0" goes to accountcost, "1" to
		// simulationcost and "2" to plancost. If two entries share an attribute, the later one
		// overwrites the earlier one, and entries with an empty costtype are skipped.
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "cad_costtype");
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("cad_costtypesetting");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		Map<String, Object> map = new HashMap<>();
		map.put("useorg", this.getPageCache().get("useorg"));
		map.put("type", dynamicObject.getString("type"));
		map.put("id", dynamicObject.getLong("id"));
		map.put("currey", dynamicObject.getLong("currency.id"));

		// 关联成本。
		DynamicObjectCollection dynamicObjects = dynamicObject.getDynamicObjectCollection("costtypeentry");
		for (DynamicObject dyn : dynamicObjects) {
			String type = dyn.getString("costtypeattr");
			Long costId = dyn.getLong("costtype.id");
			if (CadEmptyUtils.isEmpty(costId)) {
				continue;
			}
			if ("0".equals(type)) {
				map.put("accountcost", costId);
			}
			if ("1".equals(type)) {
				map.put("simulationcost", costId);
			}
			if ("2".equals(type)) {
				map.put("plancost", costId);
			}
		}
		parameter.setCustomParams(map);
		// The action id must match the string checked in closedCallBack, or the dialog's result is
		// never applied.
		parameter.setCloseCallBack(new CloseCallBack(this, "costTypeRelationBack"));
		this.getView().showForm(parameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		if ("costTypeRelationBack".equals(e.getActionId())) {
			@SuppressWarnings("unchecked")
			Map<String, Long> returnData = (Map<String, Long>) e.getReturnData();
			if (returnData != null) {
				// The set collects every non-empty value in the returned map, including the "id"
				// of the record being edited. For example, {accountCost=A, planCost=P,
				// simulationCost=0, id=A} gives {A, P}.
				Set<Long> idSet = new HashSet<>(5);
				for (Map.Entry<String, Long> entry : returnData.entrySet()) {
					Long value = entry.getValue();
					if (CadEmptyUtils.isEmpty(value)) {
						continue;
					}
					idSet.add(value);
				}
				// 模拟成本-被多个成本类型关联时，循环意义的最后得出的结果准确。
				Set<Long> simulationCostSet = new HashSet<>(2);
				// 被关联的成本类型因为改选后，选择一个类型都会产生 n * (n - 1) 的的效果，所以先处理每个被关联类型已经关联的类型。
				Map<Long, String> attrMap = getAttrMap(idSet);
				for (Long id : idSet) {
					// A simulation cost type may be shared by other relations; it is rebuilt below.
					if (!"1".equals(attrMap.get(id))) {
						// Clearing happens for every id before any rows are added. If it were
						// interleaved, a later clear could wipe rows just written to a partner.
						this.clearRelationType(id, simulationCostSet);
					}
				}
				for (Long id : idSet) {
					Set<Long> ids = new HashSet<>(5);
					for (Long relationId : idSet) {
						if (id.longValue() == relationId.longValue()) {
							continue;
						}
						ids.add(relationId);
					}
					// When only one id is left, nothing is written for it and it is not added to
					// simulationCostSet.
					if (ids.isEmpty()) {
						continue;
					}

					DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "cad_costtype");
					if ("1".equals(dynamicObject.getString("type"))) { // 模拟成本处理
						simulationCostSet.add(id);
						continue;
					}
					DynamicObjectCollection entry = dynamicObject.getDynamicObjectCollection("costtypeentry");
					// Each non-simulation member gets one row for every other member. With {A(0),
					// S(1), P(2)}, A gets rows S/"1" and P/"2", P gets rows A/"0" and S/"1", and S
					// is deferred to simulationCostSet.
					for (Long reId : ids) {
						DynamicObject reObj = entry.addNew();
						reObj.set("costtype", reId);
						reObj.set("costtypeattr", attrMap.get(reId));
					}
					SaveServiceHelper.save(new DynamicObject[] { dynamicObject });

				}
				// 单独处理下模拟成本
				this.dealSimulationCostType(simulationCostSet);
				// The refresh makes the list show the rewritten relations.
				this.getView().invokeOperation("refresh");
			}
		}
	}

	/**
	 * 处理下对应每一个模拟成本产生的参与关联。
	 * 
	 * @param simulationCostSet 参与关联的模拟成本。
	 */
	private void dealSimulationCostType(Set<Long> simulationCostSet) {
		// Each id is reloaded and its entry rows are replaced by one row per cost type whose
		// costtypeentry references it. Each row uses the referencing type as its costtypeattr. The
		// result reflects all saves done before this call, which is why it runs last.
		if (!CadEmptyUtils.isEmpty(simulationCostSet)) {
			for (Long simulationCostId : simulationCostSet) {
				QFilter qFilter = new QFilter("costtypeentry.costtype", "=", simulationCostId);
				DynamicObject simulationCostDy = BusinessDataServiceHelper.loadSingle(simulationCostId, "cad_costtype");
				DynamicObjectCollection entry = simulationCostDy.getDynamicObjectCollection("costtypeentry");
				entry.clear();
				DynamicObjectCollection costTypeDc = QueryServiceHelper.query("cad_costtype", "id,type",
						qFilter.toArray());
				if (!CadEmptyUtils.isEmpty(costTypeDc)) {
					for (DynamicObject reDy : costTypeDc) {
						DynamicObject reObj = entry.addNew();
						reObj.set("costtype", reDy.getLong("id"));
						reObj.set("costtypeattr", reDy.getString("type"));
					}
				}
				SaveServiceHelper.save(new DynamicObject[] { simulationCostDy });
			}
		}
	}

	/**
	 * 查询出属性。
	 * 
	 * @param idSet ids
	 * @return attr map
	 */
	private Map<Long, String> getAttrMap(Set<Long> idSet) {
		// Ids with no matching record are absent from the map, so attrMap.get returns null for
		// them.
		Map<Long, String> map = new HashMap<>(5);
		QFilter filter = new QFilter("id", "in", idSet);
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_costtype", "id,type",
				new QFilter[] { filter });
		for (DynamicObject dynamicObject : dynamicObjects) {
			map.put(dynamicObject.getLong("id"), dynamicObject.getString("type"));
		}
		return map;
	}

	/**
	 * 清空当前成本类型与关联的成本类型的关联关系。
	 * 
	 * @param id 成本类型id
	 */
	private void clearRelationType(Long id, Set<Long> simulationCostSet) {
		// Each linked non-simulation partner has all of its entry rows cleared, not only the row
		// pointing back at this id. Linked simulation partners are only collected, so
		// dealSimulationCostType can rebuild them later.
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "cad_costtype");
		DynamicObjectCollection relationTypes = dynamicObject.getDynamicObjectCollection("costtypeentry");
		for (DynamicObject relationType : relationTypes) {
			long reId = relationType.getLong("costtype.id");
			if (CadEmptyUtils.isEmpty(reId)) {
				continue;
			}

			DynamicObject dyn = BusinessDataServiceHelper.loadSingle(reId, "cad_costtype");
			DynamicObjectCollection entryCol = dyn.getDynamicObjectCollection("costtypeentry");
			// 清空下关联的成本类型的绑定关系。
			if ("1".equals(dyn.getString("type"))) { // 模拟成本处理
				simulationCostSet.add(reId);
				continue;
			}
			entryCol.clear();
			SaveServiceHelper.save(new DynamicObject[] { dyn });
		}
		relationTypes.clear();
		SaveServiceHelper.save(new DynamicObject[] { dynamicObject });
	}

}
