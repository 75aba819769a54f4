/*
 * Lets a user assign, for each cost account book, an account and a difference account to one
 * sub-element under a cost type, and stores these assignments in cad_subelement_account. The cost
 * type is read from the form's show parameter on every use, so it stays fixed for the form's life.
 * Saved records flow through getAllDbAccountBy into fillAccountInfo, which rebuilds the
 * accountlist entry. On save, getAllAccountId reads the entry back into the same nested map, and
 * save deletes and reinserts the records for the sub-element and cost type in one transaction.
 * Lookups for sub-element, cost account, account and difference account are narrowed by filters
 * built from the cost type and the entry rows.
 */
package kd.bd.macc.formplugin.element;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bd.macc.common.helper.FilterHelper;
import kd.bd.macc.common.utils.CadEmptyUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SubElementAccountEdit extends AbstractFormPlugin {
  /** 分录标识 */
  public static final String ENTITY_ENTRY = "accountlist";
  /** 成本账簿 */
  public static final String COSTACCOUNT = "costaccount";
  /** 科目 */
  public static final String ACCOUNT = "account";
  /** 差异科目 */
  public static final String DIFACCOUNT = "difaccount";

  @Override
  public void initialize() {
    super.initialize();
    // Lets itemClick receive the toolbar's bar_add item.
    addItemClickListeners("advcontoolbarap");
    addListener(); // 新增监听
  }

  /**
   * The sub-element lookup offers only enabled sub-elements found in cad_elementdetail for the
   * element type of the form's cost type. When nothing is found, the code uses an id = -1 filter
   * rather than leaving the list unfiltered.
   */
  protected void addListener() {
    BasedataEdit ele = this.getControl("subelement");
    ele.addBeforeF7SelectListener(
        (evt) -> {
          ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
          ListFilterParameter filterParameter = param.getListFilterParameter();
          List<QFilter> filters = new ArrayList<>();
          List<Object> list = getAllSubElementBy(getCostTypeId());
          if (list != null && !list.isEmpty()) {
            filters.add(new QFilter("id", "in", list));
            filters.add(new QFilter("enable", "=", true));
          } else {
            filters.add(new QFilter("id", "=", -1L));
          }
          // Unlike the other three lookups, which add to the existing filter list, this call sets
          // the list of filters.
          filterParameter.setQFilters(filters);
        });
  }

  private List<Object> getAllSubElementBy(Long costTypeId) {
    // Returns null, not an empty list, for a null or zero cost type, an unloadable cost type, a
    // cost type with no element type, or no detail rows. The caller treats null and empty the same
    // way. For example, a missing costtype parameter gives 0 from getCostTypeId, so this returns
    // at once.
    if (costTypeId == null || costTypeId == 0L) {
      return null;
    }

    DynamicObject costType =
        BusinessDataServiceHelper.loadSingle(costTypeId, "cad_costtype");
    DynamicObjectCollection details = null;
    if (costType != null && costType.getDynamicObject("elementtype") != null) {
      QFilter eleTypeFilter =
          new QFilter(
              "elementtype", "=", costType.getDynamicObject("elementtype").getPkValue());
      details =
          QueryServiceHelper.query(
              "cad_elementdetail", "id,subelement", new QFilter[] {eleTypeFilter});
    }
    if (details == null || details.isEmpty()) {
      return null;
    }
    List<Object> list = new ArrayList<>(details.size());
    // Duplicate sub-element ids from several detail rows are kept, which the "in" filter
    // tolerates.
    details.forEach((s) -> list.add(s.get("subelement")));

    return list;
  }

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    // A click on btn_save reaches click, which calls save.
    this.addClickListeners("btn_save");
    BasedataEdit costAccount = this.getControl(COSTACCOUNT);
    costAccount.addBeforeF7SelectListener(
        new BeforeF7SelectListener() {

          @Override
          public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
            ListShowParameter listShowParameter =
                (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            listShowParameter
                .getListFilterParameter()
                .getQFilters()
                .add(getCostAccountFilter());
          }
        });

    BasedataEdit account = this.getControl(ACCOUNT);
    account.addBeforeF7SelectListener(
        new BeforeF7SelectListener() {
          @Override
          public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
            ListShowParameter listShowParameter =
                (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            listShowParameter
                .getListFilterParameter()
                .getQFilters()
                .add(getAccountFilter(beforeF7SelectEvent));
          }
        });

    BasedataEdit difAccount = this.getControl(DIFACCOUNT);
    difAccount.addBeforeF7SelectListener(
        new BeforeF7SelectListener() {
          @Override
          public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
            ListShowParameter listShowParameter =
                (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            listShowParameter
                .getListFilterParameter()
                .getQFilters()
                .add(getAccountFilter(beforeF7SelectEvent));
          }
        });
  }

  /**
   * Keeps the cost type's cost accounts that are also in the enabled set for "sca", then removes
   * those already used in entry rows, so a lookup never offers a book twice. Example: the type has
   * books 1, 2 and 3, books 1 and 2 are enabled, and a row already holds 2, so the filter becomes
   * id in {1}.
   */
  private QFilter getCostAccountFilter() {
    // 按成本类型过滤已启用的成本账簿,且与分录中已有的成本账簿不重复
    Set<Long> costAccountIds = new HashSet<>(10);
    Set<Long> enabledCostAccount = FilterHelper.getEnabledCostAccount("sca");

    DynamicObject[] costAccounts =
        BusinessDataServiceHelper.load(
            "cal_bd_costaccount",
            "id",
            new QFilter[] {new QFilter("costtype", "=", getCostTypeId())});
    for (DynamicObject costAccount : costAccounts) {
      if (enabledCostAccount.contains(costAccount.getLong("id"))) {
        costAccountIds.add(costAccount.getLong("id"));
      }
    }
    DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTITY_ENTRY);
    Set<Long> existCostAccount = new HashSet<>(10);
    // 去除已存在的 成本账簿
    for (DynamicObject row : rows) {
      existCostAccount.add(row.getLong("costaccount.id"));
    }
    costAccountIds.removeAll(existCostAccount);
    return new QFilter("id", "in", costAccountIds);
  }

  /** 判断科目,差异科目是否有为空的情况 */
  private Boolean notSetAccountOrDifAccount() {
    // Only rows with a cost account are checked. Rows without one pass here and are also skipped
    // by getAllAccountId, so they are not saved.
    DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTITY_ENTRY);
    // 判断是否存在科目,差异科目为空的情况
    for (DynamicObject row : rows) {
      DynamicObject costAccount = row.getDynamicObject(COSTACCOUNT);
      DynamicObject account = row.getDynamicObject(ACCOUNT);
      DynamicObject difAccount = row.getDynamicObject(DIFACCOUNT);
      if (costAccount != null) {
        // 当成本账簿非空,判断科目和差异科目,是否有一个为空
        if (account == null || difAccount == null) {
          return true;
        }
      }
    }
    return false;
  }

  private QFilter getAccountFilter(BeforeF7SelectEvent evt) {

    // evt.getRow() selects the entry row being edited, so each row's lookup depends on its own
    // cost account. The account and difference account lookups share this filter.
    DynamicObject dynamicObject =
        this.getModel().getEntryEntity(ENTITY_ENTRY).get(evt.getRow());
    // 从当前行当中拿出成本账簿
    Long costAccount = dynamicObject.getLong("costaccount.id");
    // 取成本核算策略,核算组织
    DynamicObject calpolicy =
        BusinessDataServiceHelper.loadSingle(
            "cal_bd_costaccount",
            "calorg,calpolicy",
            new QFilter[] {new QFilter("id", "=", costAccount)});

    // A row without a cost account has no chart of accounts, so no account is offered.
    if (calpolicy == null) {
      return new QFilter("id", "=", -1L);
    }
    // Takes two steps: the cost account gives the accounting policy and the accounting org, and
    // the policy gives the chart of accounts.
    QFilter calpolicyFilter = new QFilter("id", "=", calpolicy.getLong("calpolicy.id"));
    Long org = calpolicy.getLong("calorg.id");
    // 取核算策略上的科目表
    DynamicObject accounttable =
        BusinessDataServiceHelper.loadSingle(
            "cal_bd_calpolicy", "accounttable", new QFilter[] {calpolicyFilter});

    QFilter filter = new QFilter("accounttable", "in", accounttable.getLong("accounttable.id"));

    // Restricts account views to those the cost account's accounting org may use, on top of the
    // chart-of-accounts match.
    QFilter orgFilter = BaseDataServiceHelper.getBaseDataIdInFilter("bd_accountview", org);

    DynamicObject[] accountViews =
        BusinessDataServiceHelper.load("bd_accountview", "id", new QFilter[] {filter, orgFilter});
    Set<Long> ids = new HashSet<>(10);

    for (DynamicObject accountView : accountViews) {
      ids.add(accountView.getLong("id"));
    }
    return new QFilter("id", "in", ids);
  }

  /** 将界面上的数据取出 */
  private Map<Long, Map<Long, Long>> getAllAccountId() {
    Map<Long, Map<Long, Long>> map = new HashMap<>(16);
    DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTITY_ENTRY);
    if (CadEmptyUtils.isEmpty(rows)) {
      return map;
    }
    for (DynamicObject row : rows) {
      DynamicObject costAccount = row.getDynamicObject(COSTACCOUNT);
      DynamicObject account = row.getDynamicObject(ACCOUNT);
      DynamicObject difAccount = row.getDynamicObject(DIFACCOUNT);
      if (costAccount == null) {
        continue;
      }
      map.computeIfAbsent(costAccount.getLong("id"), k -> new HashMap<>(16))
          .put(
              account == null ? 0L : account.getLong("id"),
              difAccount == null ? 0L : difAccount.getLong("id"));
    }
    return map;
  }

  /**
   * 根据成本类型和费用项目id去数据库查询一共有多少条数据，构成 map 结构: map<成本账簿,子Map<科目,差异科目>>
   *
   * @param costTypeId 成本类型
   * @param subElementId 费用项目
   * @return map 结构
   */
  private Map<Long, Map<Long, Long>> getAllDbAccountBy(Long costTypeId, Long subElementId) {
    Map<Long, Map<Long, Long>> map = new HashMap<>(16);
    // Only null ids skip the query. getCostTypeId returns 0 rather than null, so a missing cost
    // type still queries with costtype = 0.
    if (subElementId != null && costTypeId != null) {
      QFilter costTypeFilter = new QFilter("costtype", "=", costTypeId);
      QFilter subElementFilter = new QFilter("subelement", "=", subElementId);
      DynamicObjectCollection accounts =
          QueryServiceHelper.query(
              "cad_subelement_account",
              "id,account,difaccount,costaccount",
              new QFilter[] {costTypeFilter, subElementFilter});
      // Guard before iterating, so the caller always gets a map.
      if (accounts == null) {
        return map;
      }
      for (DynamicObject row : accounts) {
        // Rows are grouped the same way as the entry rows, cost account to account to difference
        // account, so fillAccountInfo can rebuild the entry from either source.
        map.computeIfAbsent(row.getLong("costaccount"), (k) -> new HashMap<>(16))
            .put(row.getLong("account"), row.getLong("difaccount"));
      }
      return map;
    } else {
      return map;
    }
  }

  @Override
  public void itemClick(ItemClickEvent evt) {
    super.itemClick(evt);
    // For bar_add only a tip is shown when the cost type is missing or below 1. Nothing in this
    // branch stops the add.
    switch (evt.getItemKey()) {
      case "bar_add":
        Long costTypeId = getCostTypeId();
        if (costTypeId == null || costTypeId < 1L) {
          this.getView()
              .showTipNotification(
                  ResManager.loadKDString("请先填写“成本类型”。", "SubElementAccountEdit_0", "macc-cad-formplugin", new Object[0]),
                  10000);
        }
        break;
      default:
        break;
    }
  }

  @Override
  public void afterBindData(EventObject e) {
    super.afterBindData(e);
    // 应用为 aca 时隐藏成本类型
    if ("aca".equals(getView().getFormShowParameter().getAppId())) {
      this.getView().setVisible(false, "costtype");
    }
  }

  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    super.propertyChanged(e);
    String name = e.getProperty().getName();
    // Only the first change-set entry is read, so when several rows change in one batch, only the
    // first row's index is used.
    Object newValue = e.getChangeSet()[0].getNewValue();
    int rowIndex = e.getChangeSet()[0].getRowIndex();

    // Account lookups depend on the row's cost account through its policy and org, so a changed
    // book clears both account fields on that row.
    if (COSTACCOUNT.equals(name)) {
      // 清空科目,差异科目
      this.getModel().setValue(ACCOUNT, null, rowIndex);
      this.getModel().setValue(DIFACCOUNT, null, rowIndex);
    }

    if (!"subelement".equals(name)) {
      return;
    }
    // Choosing a sub-element replaces the entry with its saved assignments for the cost type.
    // Clearing it empties the entry.
    if (newValue != null) {
      Map<Long, Map<Long, Long>> accountMap =
          getAllDbAccountBy(getCostTypeId(), ((DynamicObject) newValue).getLong("id"));
      this.fillAccountInfo(accountMap);
    } else if (this.getModel().getEntryRowCount(ENTITY_ENTRY) > 0) {
      this.getModel().deleteEntryData(ENTITY_ENTRY);
    }
  }

  public void afterCreateNewData(EventObject e) {
    // A missing subelement parameter gives null, so getAllDbAccountBy returns an empty map and
    // fillAccountInfo leaves the entry empty. The cast expects the parameter to be a Long.
    FormShowParameter fsp = this.getView().getFormShowParameter();

    Long subElementId = (Long) fsp.getCustomParam("subelement");
    // 费用项目分配科目
    Map<Long, Map<Long, Long>> accountMap = getAllDbAccountBy(getCostTypeId(), subElementId);
    fillAccountInfo(accountMap);
    getModel().setValue("subelement", subElementId);
    getModel().setValue("costtype", getCostTypeId());
  }

  /**
   * 按成本账簿重建分录，并填入对应的科目、差异科目
   *
   * @param accountMap map<成本账簿,子Map<科目,差异科目>>
   */
  private void fillAccountInfo(Map<Long, Map<Long, Long>> accountMap) {
    // A null map leaves the entry untouched. An empty map clears it and adds no rows.
    if (accountMap == null) {
      return;
    }
    IDataModel model = this.getModel();
    if (model.getEntryRowCount(ENTITY_ENTRY) > 0) {
      this.getModel().deleteEntryData(ENTITY_ENTRY);
    }

    for (Entry<Long, Map<Long, Long>> costAccountEntry : accountMap.entrySet()) {
      // Creates one row per cost account. Each inner pair is written to that same row, so the row
      // keeps the last pair in HashMap iteration order.
      int rowIndex = model.createNewEntryRow(ENTITY_ENTRY);
      model.setValue(COSTACCOUNT, costAccountEntry.getKey(), rowIndex);
      for (Entry<Long, Long> account : costAccountEntry.getValue().entrySet()) {
        model.setValue(ACCOUNT, account.getKey(), rowIndex);
        model.setValue(DIFACCOUNT, account.getValue(), rowIndex);
      }
    }
  }

  @Override
  public void click(EventObject evt) {
    super.click(evt);
    Button btn = (Button) evt.getSource();
    if ("btn_save".equals(btn.getKey())) {
      save();
    }
  }

  private Long getCostTypeId() {
    FormShowParameter fsp = this.getView().getFormShowParameter();
    // The costtype parameter is expected as a String. Empty or absent gives 0, and non-numeric
    // text makes Long.parseLong throw NumberFormatException.
    String costTypeId = (String) fsp.getCustomParam("costtype");
    if (StringUtils.isEmpty(costTypeId)) {
      return 0L;
    }
    return Long.parseLong(costTypeId);
  }

  /** 0L stands for "no sub-element"; save refuses it. */
  private Long getSubelementId() {
    DynamicObject subelement = (DynamicObject) this.getModel().getValue("subelement");
    if (subelement == null) {
      return 0L;
    }
    return subelement.getLong("id");
  }

  /** 按费用项目和成本类型删除数据库中已有数据,再将界面分录创建为实体保存 */
  private void save() {
    // Stops on the 0L sentinel before anything is deleted.
    if (getSubelementId() == 0L) {
      this.getView()
          .showTipNotification(
              ResManager.loadKDString("请先填写“成本子要素”。", "SubElementAccountEdit_4", "macc-cad-formplugin", new Object[0]));
      return;
    }
    // Checked before getAllAccountId, so 0L account placeholders never reach the saved objects.
    if (notSetAccountOrDifAccount()) {
      this.getView()
          .showTipNotification(
                  ResManager.loadKDString("不能保存，存在未设置的科目或差异科目", "SubElementAccountEdit_1", "macc-cad-formplugin", new Object[0]));
      return;
    }
    // Builds one cad_subelement_account object per cost account. Creator and modifier are the
    // current user, and both dates are the current time.
    Map<Long, Map<Long, Long>> idsMap = getAllAccountId();
    List<DynamicObject> list = new ArrayList<>(10); // 用来保存和覆盖
    if (!CadEmptyUtils.isEmpty(idsMap)) {
      for (Entry<Long, Map<Long, Long>> map : idsMap.entrySet()) {
        DynamicObject item = BusinessDataServiceHelper.newDynamicObject("cad_subelement_account");
        item.set("subelement", getSubelementId());
        item.set("costtype", getCostTypeId());
        item.set(COSTACCOUNT, map.getKey()); // 成本账簿
        item.set("creater", RequestContext.get().getUserId());
        item.set("modifier", RequestContext.get().getUserId());
        item.set("modifydate", new Date());
        item.set("createdate", new Date());
        Map<Long, Long> accounts = map.getValue();
        // As in fillAccountInfo, each pair overwrites the same object's fields, so one account
        // pair is saved per cost account.
        for (Entry<Long, Long> account : accounts.entrySet()) {
          item.set(ACCOUNT, account.getKey()); // 科目
          item.set(DIFACCOUNT, account.getValue()); // 差异科目
        }
        list.add(item);
      }
    }

    // The delete and the insert share one transaction. When either throws, markRollback undoes
    // both and an error tip is shown instead of the exception propagating. With an empty list only
    // the delete runs, which clears every assignment for this sub-element and cost type.
    try (TXHandle txHandle = TX.required()) {
      try {
        // Deletes by sub-element and cost type, so assignments under other cost types for the same
        // sub-element are kept.
        DeleteServiceHelper.delete(
            "cad_subelement_account",
            QFilter.of("subelement = ? and costtype = ?", getSubelementId(), getCostTypeId())
                .toArray());

        if (!CadEmptyUtils.isEmpty(list)) {
          DynamicObjectType type = EntityMetadataCache.getDataEntityType("cad_subelement_account");
          SaveServiceHelper.save(type, list.toArray(new DynamicObject[0]));
        }

        getView()
                .showSuccessNotification(ResManager.loadKDString("保存成功。", "SubElementAccountEdit_2", "macc-cad-formplugin", new Object[0]));
      } catch (Exception e) {
        txHandle.markRollback();
        getView()
                .showErrorNotification(ResManager.loadKDString("保存失败。", "SubElementAccountEdit_3", "macc-cad-formplugin", new Object[0]));
      }
    }
  }
}
