/*
 * Drives the cost BOM list page. It freezes key columns, sorts rows by number and then newest sync
 * time, and turns toolbar clicks into actions: opening the sync rule form, the sync log list and
 * the sync rule list, running a data upgrade, or syncing manufacturing BOMs. A sync first fills
 * blank sync times from creation times. It then checks that the user has a saved rule, gathers
 * production orgs for the accounting org cached under createOrg, takes a per-org distributed lock,
 * and calls a remote service under a progress dialog. That task writes its JSON result to the page
 * cache, and closedCallBack reads it to choose a notification and refresh the list.
 */
package kd.bd.macc.formplugin.bom;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bd.macc.common.helper.AutoUpdateDataService;
import kd.bd.macc.common.helper.PermissionHelper;
import kd.bd.macc.common.helper.ProgressHelper;
import kd.bd.macc.common.utils.CadEmptyUtils;
import kd.bd.macc.common.utils.WriteLogUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * @description: 同步制造BOM插件
 */
public class CadCostBomListPlugin extends BaseManuorgListPlugin {
    private static final Log logger = LogFactory.getLog(CadCostBomListPlugin.class);
    /**
     * 同步制造BOM
     */
    private static final String TBSYNCBOM = "tbsyncbom";
    //过滤条件
    private FilterContainerInitArgs filterContainerInitArgs = null;

    /**
     * Operation log service handed to WriteLogUtils after the org permission transfer and control
     * strategy operations.
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);
    /**
     * Action id that routes the progress dialog's close to the closedCallBack branch that reads
     * the sync result from the page cache.
     */
    private static final String closeBack_doSyncBom = "closeBack_doSyncBom";

    @Override
    public void initialize() {
        super.initialize();
        // Registers the sync toolbar item so its clicks reach itemClick.
        this.addItemClickListeners(TBSYNCBOM);
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        List<IListColumn> listColumns = args.getListColumns();
        // Only columns whose field key equals one of these exactly are frozen; other material
        // fields still scroll.
        List<String> toFixedColList = Lists.newArrayList("number", "material.number", "material.name");
        listColumns.forEach(e -> {
            String fieldKey = e.getListFieldKey();
            if (toFixedColList.contains(fieldKey)) {
                e.setFixed(true);
            }
        });
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Rows are grouped by BOM number ascending, and within one number the most recently synced
        // row comes first.
        e.setOrderBy("number ASC,synctime DESC");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        switch (evt.getItemKey()) {
            //同步制造BOM
            case TBSYNCBOM:
                // Returns silently, with no message, when the current user lacks this permission
                // item on cad_costbom.
                if (!PermissionHelper.isPermItemPermission(RequestContext.get().getCurrUserId(), "cad_costbom", "47156aff000000ac")) {
                    return;
                }
                // Rows without a sync time get their creation time before the sync starts.
                updateData();
                syncBom();
                // The list refreshes whether or not syncBom started a sync; closedCallBack
                // refreshes again once the sync result is shown.
                this.getView().invokeOperation("refresh");
                break;
            //同步制造BOM-规则过滤设置
            case "syncbomrule":
                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId("cad_bomsyncrule");
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                // The bomfilter action id lets closedCallBack confirm the save when the rule form
                // returns data.
                fsp.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "bomfilter"));
                fsp.setCustomParam("user", RequestContext.get().getUserId());
                this.getView().showForm(fsp);
                break;
            //同步制造BOM-同步日志
            case "showsynclog":
                showSyncLog();
                break;
            //同步制造BOM-同步规则
            case "showsyncrule":
                showSyncRule();
                break;
            case "updatedata":
                // The Boolean result picks the success or failure text for the upgrade message;
                // the list is refreshed before the notice either way.
                Boolean flag = AutoUpdateDataService.updateDataResult("costbom");
                this.getView().invokeOperation("refresh");
                String sucTip = ResManager.loadKDString("成功", "CadCostBomListPlugin_13", "bd-macc-formplugin");
                String errTip = ResManager.loadKDString("失败", "CadCostBomListPlugin_14", "bd-macc-formplugin");
                this.getView().showSuccessNotification(
                        String.format(ResManager.loadKDString("数据升级%s。", "CadCostBomListPlugin_1", "bd-macc-formplugin"),
                        flag ? sucTip : errTip));
                break;
            default:
                break;
        }
    }

    /**
     * 同步规则显示
     */
    private void showSyncRule() {
        ListShowParameter fsp = new ListShowParameter();
        fsp.setBillFormId("cad_syncbom_rule");
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Appending the form id to this page's id gives a fixed page id, so repeated clicks reuse
        // the same page id instead of making new ones.
        fsp.setPageId(getPageCache().getPageId() + "cad_syncbom_rule");
        this.getView().showForm(fsp);
    }

    /**
     * 同步日志
     */
    private void showSyncLog() {
        ListShowParameter fsp = new ListShowParameter();
        fsp.setBillFormId("cad_syncbom_log");
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Same fixed page id scheme as showSyncRule, keyed by the log form id.
        fsp.setPageId(getPageCache().getPageId() + "cad_syncbom_log");
        this.getView().showForm(fsp);
    }


    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        // Keeps the args so filterContainerSearchClick can run this method again after a
        // production org filter is chosen.
        this.filterContainerInitArgs = args;
        Iterator<FilterColumn> iterator = commonFilterColumns.iterator();
        while (iterator.hasNext()) {
            FilterColumn filterColumn = iterator.next();
            String fieldName = filterColumn.getFieldName();
            //过滤掉生产组织
            if (fieldName.startsWith("manuorg.")) {
                // Removing through the iterator avoids the ConcurrentModificationException that
                // removing from the list would raise inside this loop.
                iterator.remove();
            }
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // 将新查询条件的值更新到缓存
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
        // Only the custom filter part is read; common filter values are not cached here.
        if (filterValues.containsKey("customfilter")) {
            List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
            if (customfilter == null || customfilter.isEmpty()) {
                return;
            }
            // Each entry holds parallel FieldName and Value lists, where the value at index j
            // belongs to the field at index j. For example, FieldName [org.id, bizdate] with Value
            // [A, B] caches A as accountorg and B as bizdate.
            for (int i = 0; i < customfilter.size(); i++) {
                Map<String, List<Object>> filter = customfilter.get(i);
                List<Object> listValue = filter.get("Value");
                List<Object> listFieldName = filter.get("FieldName");
                for (int j = 0; j < listFieldName.size(); j++) {
                    String fieldName = (String) listFieldName.get(j);
                    switch (fieldName) {
                        case "org.id":
                            this.getPageCache().put("accountorg", (String) listValue.get(j));
                            // A new accounting org drops the cached cost centre; a costcenter.id
                            // later in the same list puts one back.
                            this.getPageCache().remove("costcenter");
                            break;
                        case "costcenter.id":
                            this.getPageCache().put("costcenter", (String) listValue.get(j));
                            break;
                        case "bizdate":
                            //单据日期
                            this.getPageCache().put("bizdate", (String) listValue.get(j));
                            break;
                        case "manuorg.id":
                            this.getPageCache().put("manuorg", (String) listValue.get(j));
                            //设置生产组织过滤标识
                            this.getPageCache().put("filterFlag", "yes");
                            // Runs filter init again on the args kept from the last init, which
                            // strips manuorg columns from that list again.
                            filterContainerInit(filterContainerInitArgs);
                            break;
                        default:
                            break;
                    }
                }

            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        switch (actionId) {
            case "bomfilter":
                // A null return, such as a close without returned data, shows no notice.
                if (event.getReturnData() != null) {
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("同步制造BOM规则-保存成功。", "CadCostBomListPlugin_2", "bd-macc-formplugin"));
                }
                break;
            case closeBack_doSyncBom:
                // Hides the loading mask first, so it is cleared even when the result is empty and
                // the method returns early.
                this.getView().hideLoading();
                String responseInfo = getPageCache().get("responseInfo");
                logger.info("同步制造BOM，同步结果信息：{}", responseInfo);
                if (CadEmptyUtils.isEmpty(responseInfo)) {
                    return;
                }
                // The cached string is the JSON map written by the syncBom progress task.
                Map<String, Object> resultMsgMap = SerializationUtils.fromJsonString(responseInfo, Map.class);
                if (CadEmptyUtils.isEmpty(resultMsgMap)) {
                    return;
                }
                // Keys are checked in a fixed order, so only one notification shows: error first,
                // then status fail with its tip, then msg as a serialized OperationResult, then
                // tip as a success notice. For example, {status: fail, tip: T} shows T as a tip,
                // not as a success.
                if (resultMsgMap.containsKey("error")) {
                    this.getView().showErrorNotification(resultMsgMap.get("error").toString());
                } else if ("fail".equals(resultMsgMap.get("status"))) {
                    this.getView().showTipNotification(resultMsgMap.get("tip").toString());
                } else if (resultMsgMap.containsKey("msg")) {
                    String operateResultStr = (String) resultMsgMap.get("msg");
                    OperationResult operateResult = SerializationUtils.fromJsonString(operateResultStr, OperationResult.class);
                    this.getView().showOperationResult(operateResult);
                } else if (resultMsgMap.containsKey("tip")) {
                    this.getView().showSuccessNotification(resultMsgMap.get("tip").toString());
                }
                // Refresh follows any of the branches above, including when no known key matched,
                // but not the early returns.
                this.getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Only these two operation keys are logged; the operation message, or an empty string when
        // there is no result, is put into the log text.
        if ("orgpermchange".equals(operateKey)) {
            String message = operationResult == null ? "" : operationResult.getMessage();
            String opType = ResManager.loadKDString("管理权转让", "CadCostBomListPlugin_3", "bd-macc-formplugin");
            String checkType = String.format(ResManager.loadKDString("成本bom管理权转让%s", "CadCostBomListPlugin_15", "bd-macc-formplugin"), message);
            WriteLogUtils.writeLog(logService, RequestContext.get(), opType, checkType, "cad_costbom");
        } else if ("bdctrlchange".equals(operateKey)) {
            String message = operationResult == null ? "" : operationResult.getMessage();
            String opType = ResManager.loadKDString("变更控制策略", "CadCostBomListPlugin_5", "bd-macc-formplugin");
            String checkType = String.format(ResManager.loadKDString("成本bom变更控制策略%s", "CadCostBomListPlugin_16", "bd-macc-formplugin"), message);
            WriteLogUtils.writeLog(logService, RequestContext.get(), opType, checkType, "cad_costbom");
        }
    }
	
	
	/**
     * 同步制造BOM
     */
    private void syncBom() {
        //生产组织
        List<Long> orgList = new ArrayList<Long>(10);
        //核算组织
        String useOrg = this.getPageCache().get("createOrg");
        // Stays 0 when no createOrg is cached, and the org lookups and lock id below then use 0.
        long useOrgId = 0;
        if (!CadEmptyUtils.isEmpty(useOrg)) {
            useOrgId = Long.parseLong(useOrg);
        }
        QFilter userFilter;//执行用户
        QFilter saveTypeFilter;//保存类型
        //查询过滤用户
        Long user = Long.valueOf(RequestContext.get().getUserId());
        userFilter = new QFilter("user", "=", user);
        //查询保存类型
        saveTypeFilter = new QFilter("savetype", "=", "A");

        // The rule check is per user: it needs a cad_syncrulesave row for this user with save type
        // A.
        boolean exists = QueryServiceHelper.exists("cad_syncrulesave", new QFilter[]{userFilter, saveTypeFilter});
        if (!exists) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("您还未设置同步制造BOM规则，请先在【更多】->【同步制造BOM规则】中设置后再进行同步。", "CadCostBomListPlugin_4", "bd-macc-formplugin"));
            return;
        }
        //下游的生产组织
        List<Long> productOrgs = OrgUnitServiceHelper.getAllToOrg("10", "04", useOrgId, false);
        // orgList starts empty and is replaced by the lookup result only when that result has
        // entries.
        if (!CadEmptyUtils.isEmpty(productOrgs)) {
            orgList = productOrgs;
        }
        //核算组织是否是生产组织
        List<Long> useProOrg = OrgUnitServiceHelper.filterOrgDuty(Collections.singletonList(useOrgId), "04");
        // The accounting org itself is added when it also carries the 04 duty, so such an org can
        // be synced with no downstream orgs.
        if (!CadEmptyUtils.isEmpty(useProOrg)) {
            orgList.add(useOrgId);
        }
        // With neither downstream orgs nor the duty on the accounting org itself, there is nothing
        // to sync.
        if (orgList.isEmpty()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("当前核算组织未找到委托方生产组织，需要从系统云-基础服务-管控策略-业务单元间协作维护委托受托关系。", "CadCostBomListPlugin_7", "bd-macc-formplugin"));
            return;
        }

        //同一核算组织只允许一个人同时操作 分布式锁
        String lockId = "CostBomOperExecutor" + useOrgId;
        // The lock id contains the accounting org id, so syncs for different orgs can run at the
        // same time, while a second sync for the same org is refused when tryLock fails.
        DLock lock = DLock.create(lockId, ResManager.loadKDString("成本BOM同步锁", "CadCostBomListPlugin_17", "bd-macc-formplugin"));
        boolean isLocked = lock.tryLock();
        if (!isLocked) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("当前核算组织正在进行同步制造BOM，请稍后执行。", "CadCostBomListPlugin_18", "bd-macc-formplugin"));
            return;
        }
        // Copies into locals that are never reassigned, because useOrgId and orgList are
        // reassigned above and the lambda can only capture effectively final variables.
        Long org = useOrgId;
        List<Long> manuOrgList = orgList;
        // The same random id goes to the progress dialog and to the remote call.
        String progressId = UUID.randomUUID().toString();
        ProgressHelper.execute(this.getView(), progressId, ResManager.loadKDString("同步制造BOM", "CadCostBomListPlugin_19", "bd-macc-formplugin"),
                () -> {
                    //初始的返回结果
                    Map<String, String> resultMsgMap = new HashMap<>(16);
                    try {
                        // On success the service's map replaces the empty one. The keys error,
                        // status, tip and msg are read by closedCallBack, and qty by the log line
                        // below.
                        resultMsgMap = (Map<String, String>) DispatchServiceHelper.invokeBizService("macc", "cad",
                                "CadBomRouteSyncService", "doSyncBom", new Object[]{org, manuOrgList, progressId});
                    } catch (Exception e) {
                        logger.error("调用微服务-同步制造BOM报错：", e);
                        resultMsgMap.put("error", ResManager.loadKDString("调用微服务-同步制造BOM失败", "CadCostBomListPlugin_20", "bd-macc-formplugin"));
                    } finally {
                        // The lock is held across the whole remote call and released in finally,
                        // so a failed call does not leave the org locked.
                        if (lock != null) {
                            lock.close();
                        }
                    }
                    logger.info("同步制造BOM，count：{}，resultMsgMap：{}", resultMsgMap.get("qty"), resultMsgMap.size());
                    // The result reaches closedCallBack only through the page cache, under
                    // responseInfo.
                    getPageCache().put("responseInfo", SerializationUtils.toJsonString(resultMsgMap));
                }, new CloseCallBack(this.getClass().getName(), closeBack_doSyncBom));
    }


    /**
     * 没有synctime的更新syncTime
     */
    private void updateData() {
        // Loads only cad_costbom rows with no sync time, reading just the synctime and createtime
        // fields.
        QFilter qFilter = new QFilter("synctime", "is null", null);
        DynamicObject[] boms = BusinessDataServiceHelper.load("cad_costbom", "synctime,createtime",
                new QFilter[]{qFilter});
        // When no rows match, it returns without calling the save.
        if (CadEmptyUtils.isEmpty(boms) || boms.length < 1) {
            return;
        }
        for (DynamicObject bom : boms) {
            // For example, a BOM created at time T with no sync time is saved with sync time T, so
            // the synctime sort has a value for it.
            bom.set("synctime", bom.getDate("createtime"));
        }
        // Saves every changed row in one update call.
        SaveServiceHelper.update(boms);
    }


}
