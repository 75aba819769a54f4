/*
 * Drives the cost routing list page (entity cad_router): it strips manuorg filter columns, pins
 * and hides columns, orders rows and handles the toolbar items. The route sync item checks a
 * permission item, backfills missing synctime values from createtime, and checks that the user has
 * a saved sync rule and that the use org maps to manufacturing orgs. It then takes a per-org
 * distributed lock and calls a remote sync service inside a progress task. The task leaves its
 * result map as JSON in the page cache under responseInfo, and closedCallBack turns that into a
 * notification. The rule item opens cad_routersyncrule modally. Management transfer and
 * control-policy changes are written to the operation log.
 */
package kd.bd.macc.formplugin.bom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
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
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 成本工艺路线
 */
public class CadRouterListPlugin extends BaseManuorgListPlugin {

    private static final Log logger = LogFactory.getLog(CadRouterListPlugin.class);
    public static final String BAR_SYNCROUTE = "syncpdmprocessroute";
    public static final String BAR_SYNCROUTERULE = "syncpdmprocessrouterule";
    /**
     * Args from the latest filterContainerInit, kept so filterContainerSearchClick can run the
     * column stripping again. It is null until the filter container has been initialised.
     */
    private FilterContainerInitArgs filterContainerInitArgs = null;
    /**
     * Action id of the progress task's close callback, which carries the sync result back to
     * closedCallBack.
     */
    private static final String closeBack_doSyncRoute = "closeBack_doSyncRoute";

    /**
     * Log service handed to WriteLogUtils for the operation log entries written in
     * afterDoOperation.
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[]{BAR_SYNCROUTE, BAR_SYNCROUTERULE});
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        // Stored before stripping so a later manuorg search can replay this method with the same
        // args.
        filterContainerInitArgs = args;
        Iterator<FilterColumn> iterator = commonFilterColumns.iterator();
        while (iterator.hasNext()) {
            FilterColumn filterColumn = iterator.next();
            String fieldName = filterColumn.getFieldName();
            // Any common filter column under manuorg (for example manuorg.id) is dropped. Removal
            // goes through the iterator so the list can change during the loop without a
            // ConcurrentModificationException.
            if (fieldName.startsWith("manuorg.")) {
                iterator.remove();
            }
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
        if (filterValues.containsKey("customfilter")) {
            List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
            if (customfilter == null || customfilter.isEmpty()) {
                return;
            }
            for (int i = 0; i < customfilter.size(); i++) {
                Map<String, List<Object>> filter = customfilter.get(i);
                // Each customfilter entry holds parallel FieldName and Value lists, so index j in
                // one pairs with index j in the other.
                List<Object> listValue = filter.get("Value");
                List<Object> listFieldName = filter.get("FieldName");
                for (int j = 0; j < listFieldName.size(); j++) {
                    String fieldName = (String) listFieldName.get(j);
                    switch (fieldName) {
                        case "manuorg.id":
                            // A manuorg.id value is kept in the page cache under manuorg with
                            // filterFlag yes, then filterContainerInit runs again with the stored
                            // args so manuorg columns stay hidden.
                            getPageCache().put("manuorg", (String) listValue.get(j));
                            getPageCache().put("filterFlag", "yes");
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
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case BAR_SYNCROUTERULE:
                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId("cad_routersyncrule");
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                fsp.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "routefilter"));
                // The current user id goes to the rule form as custom param user.
                // CadRouterSyncRulePlugin.getUser reads it there to find the user's rule row, and
                // the routefilter callback fires when that form closes.
                fsp.setCustomParam("user", RequestContext.get().getUserId());
                getView().showForm(fsp);
                break;
            case BAR_SYNCROUTE:
                // Users without this permission item on cad_router are turned away silently, with
                // no message.
                if (!PermissionHelper.isPermItemPermission(RequestContext.get().getCurrUserId(), "cad_router", "47156aff000000ac")) {
                    return;
                }
                // Runs before the sync so routes with no synctime get one from createtime first.
                // The refresh below runs at once, while the sync itself finishes later in the
                // progress task.
                updateData();
                syncPdmProcessRoute();
                getView().invokeOperation("refresh");
                break;
            case "showsynclog":
                showSyncLog();
                break;
            case "showsyncrule":
                showSyncRule();
                break;
            case "updatedata":
                // The Boolean result only selects the success or failure word in one notification;
                // the list is refreshed either way.
                Boolean flag = AutoUpdateDataService.updateDataResult("router");
                getView().invokeOperation("refresh");
                String sucTip = ResManager.loadKDString("成功", "CadRouterListPlugin_9", "bd-macc-formplugin");
                String errTip = ResManager.loadKDString("失败", "CadRouterListPlugin_10", "bd-macc-formplugin");
                getView().showSuccessNotification(String.format(ResManager.loadKDString("数据升级%s。", "CadRouterListPlugin_2", "bd-macc-formplugin"), flag ? sucTip : errTip));
                break;
            default:
                break;
        }
    }

    private void showSyncRule() {
        ListShowParameter fsp = new ListShowParameter();
        fsp.setBillFormId("cad_syncrouter_rule");
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(fsp);
    }

    @Override
    public void setFilter(SetFilterEvent event) {
        // Sorts by number ascending, then newest synctime first, so rows sharing a number show the
        // most recently synced first.
        event.setOrderBy("number ASC,synctime DESC");
    }

    private void showSyncLog() {
        ListShowParameter fsp = new ListShowParameter();
        fsp.setBillFormId("cad_syncrouter_log");
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(fsp);
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        List<IListColumn> listColumns = args.getListColumns();
        for (IListColumn column : listColumns) {
            // Columns are matched by their toString value. number and name are pinned, the four
            // others are hidden with setVisible(0), and unlisted columns are left as they are.
            switch (column.toString()) {
                case "number":
                    column.setFixed(true);
                    break;
                case "name":
                    column.setFixed(true);
                    break;
                case "ismainprocess":
                    column.setVisible(0);
                    break;
                case "materialgroup.name":
                    column.setVisible(0);
                    break;
                case "enable":
                    column.setVisible(0);
                    break;
                case "group.name":
                    column.setVisible(0);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 操作后日志
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if (("orgpermchange").equals(operateKey)) {
            // 管理权转让
            String message = (operationResult == null) ? "" : operationResult.getMessage();
            String opType = ResManager.loadKDString("管理权转让", "CadRouterListPlugin_3", "bd-macc-formplugin");
            String checkType = String.format(ResManager.loadKDString("成本工艺路线管理权转让%s", "CadRouterListPlugin_11", "bd-macc-formplugin"), message);
            WriteLogUtils.writeLog(logService, RequestContext.get(), opType, checkType, "cad_router");
        } else if (("bdctrlchange").equals(operateKey)) {
            // 变更控制策略
            String message = (operationResult == null) ? "" : operationResult.getMessage();
            String opType = ResManager.loadKDString("变更控制策略", "CadRouterListPlugin_5", "bd-macc-formplugin");
            String checkType = String.format(ResManager.loadKDString("成本工艺路线变更控制策略%s", "CadRouterListPlugin_12", "bd-macc-formplugin"), message);
            WriteLogUtils.writeLog(logService, RequestContext.get(), opType, checkType, "cad_router");
        }
    }

    /**
     * 同步制造工艺路线
     */
    private void syncPdmProcessRoute() {
        List<Long> orgList = new ArrayList<>(10);
        // The use org comes from the page cache key createOrg. When that key is absent useOrgId
        // stays 0; for example "100" gives 100.
        String createOrg = getPageCache().get("createOrg");
        long useOrgId = 0;
        if (!CadEmptyUtils.isEmpty(createOrg)) {
            useOrgId = Long.parseLong(createOrg);
        }

        // 判断是否有当前用户的过滤条件，若无，则提示
        Long user = Long.valueOf(RequestContext.get().getUserId());
        // The same user plus savetype B pair that CadRouterSyncRulePlugin writes on confirm, so
        // syncing requires that form to have been confirmed at least once by this user.
        QFilter userFilter = new QFilter("user", "=", user);
        QFilter saveTypeFilter = new QFilter("savetype", "=", "B");
        if (!QueryServiceHelper.exists("cad_syncrulesave", new QFilter[]{userFilter, saveTypeFilter})) {
            this.getView().showTipNotification(ResManager.loadKDString("您还未设置同步制造工艺路线规则，请先在【更多】->【同步制造工艺路线规则】中设置后再进行同步。", "CadRouterListPlugin_1", "bd-macc-formplugin"));
            return;
        }

        //获取核算组织委托的生产组织
        List<Long> productOrgs = OrgUnitServiceHelper.getAllToOrg("10", "04", useOrgId, false);
        // orgList takes the returned list only when it is non-empty; otherwise it remains the
        // empty list created above.
        if (!CadEmptyUtils.isEmpty(productOrgs)) {
            orgList = productOrgs;
        }
        //核算组织本身具有生产职能时，也加入组织列表
        List<Long> useProOrg = OrgUnitServiceHelper.filterOrgDuty(Collections.singletonList(useOrgId), "04");
        // The use org joins the list when filterOrgDuty keeps it. For example, delegates [201,202]
        // with org 100 passing give [201,202,100]; no delegates and no match give an empty list,
        // the error and a return.
        if (!CadEmptyUtils.isEmpty(useProOrg)) {
            orgList.add(useOrgId);
        }
        if (CollectionUtils.isEmpty(orgList)) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前核算组织未找到委托方生产组织，需要从系统云-基础服务-管控策略-业务单元间协作维护委托受托关系。", "CadRouterListPlugin_0", "bd-macc-formplugin"));
            return;
        }
        // One lock per use org, for example CostRouterOperExecutor100. A second sync for the same
        // org while the lock is held only gets an error notification. Early returns above happen
        // before any lock exists.
        String lockId = "CostRouterOperExecutor" + useOrgId;
        DLock lock = DLock.create(lockId, ResManager.loadKDString("成本工艺路线同步锁", "CadRouterListPlugin_13", "bd-macc-formplugin"));
        boolean isLocked = lock.tryLock();
        if (!isLocked) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前核算组织正在进行同步制造工艺路线，请稍后执行。", "CadRouterListPlugin_14", "bd-macc-formplugin"));
            return;
        }
        // useOrgId and orgList are reassigned above, so these single-assignment copies let the
        // lambda capture them.
        Long org = useOrgId;
        List<Long> manuOrgList = orgList;
        // The same random id is given to both the progress display and the remote service call.
        String progressId = UUID.randomUUID().toString();
        ProgressHelper.execute(getView(), progressId, ResManager.loadKDString("同步制造工艺路线", "CadRouterListPlugin_4", "bd-macc-formplugin"), () -> {
            Map<String, String> resultMsgMap = new HashMap<>(16);
            try {
                // If the call throws, the map stays the empty one created above and only the error
                // key is put, which closedCallBack checks first.
                resultMsgMap = (Map<String, String>) DispatchServiceHelper.invokeBizService("macc", "cad", "CadBomRouteSyncService", "doSyncRoute", new Object[]{org, manuOrgList, progressId});
            } catch (Exception e) {
                logger.error("调用微服务-同步制造工艺路线报错：", e);
                resultMsgMap.put("error", ResManager.loadKDString("调用微服务-同步制造工艺路线失败", "CadRouterListPlugin_15", "bd-macc-formplugin"));
            } finally {
                // Released in finally, so the org is unlocked whether the remote call succeeds or
                // throws.
                if (lock != null) {
                    lock.close();
                }
            }
            logger.info("同步制造工艺路线，count：{}，resultMsgMap：{}", resultMsgMap.get("qty"), resultMsgMap.size());
            // The page cache is the only channel from this task to closedCallBack, which reads
            // responseInfo back.
            getPageCache().put("responseInfo", SerializationUtils.toJsonString(resultMsgMap));
        }, new CloseCallBack(this.getClass().getName(), CadRouterListPlugin.closeBack_doSyncRoute));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        switch (actionId) {
            case "routefilter":
                // A success message appears only when the rule form returned data, as its confirm
                // button does. Closing it any other way shows nothing.
                if (event.getReturnData() != null) {
                    getView().showSuccessNotification(ResManager.loadKDString("同步制造工艺路线规则-保存成功。", "CadRouterListPlugin_6", "bd-macc-formplugin"));
                }
                break;
            case CadRouterListPlugin.closeBack_doSyncRoute:
                getView().hideLoading();
                String responseInfo = getPageCache().get("responseInfo");
                logger.info("同步制造工艺路线，同步结果信息：{}", responseInfo);
                // An empty response or an empty map returns without refreshing the list.
                if (CadEmptyUtils.isEmpty(responseInfo)) {
                    return;
                }
                Map<String, Object> resultMsgMap = SerializationUtils.fromJsonString(responseInfo, Map.class);
                if (CadEmptyUtils.isEmpty(resultMsgMap)) {
                    return;
                }
                // Keys are checked in priority order: error, then status fail with its tip, then
                // msg holding a serialized OperationResult, then tip alone as success. For
                // example, {"status":"fail","tip":"x"} gives a tip notification, while {"tip":"x"}
                // gives a success one.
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

                this.getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
    }

    /**
     * 升级成本工艺路线数据
     */
    private void updateData() {
        // 查找 cad_router 中 synctime 为空的数据
        QFilter qFilter = new QFilter("synctime", "is null", null);
        // Only synctime and createtime are loaded, since those are the only fields read or written
        // here.
        DynamicObject[] routes = BusinessDataServiceHelper.load("cad_router", "synctime,createtime", new QFilter[]{qFilter});
        for (DynamicObject route : routes) {
            // 以创建时间补齐同步时间
            route.set("synctime", route.get("createtime"));
        }
        // When no route lacks synctime, an empty array is passed and nothing changes.
        SaveServiceHelper.update(routes);
    }

}
