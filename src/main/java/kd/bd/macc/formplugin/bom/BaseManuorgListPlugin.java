/*
 * Base list plugin that keeps a selected accounting org in the page cache and uses it to show or
 * hide the manufacturing and production org filter field and list columns. The choice depends on
 * whether that org enables multiple factories. The two framework hooks, filterContainerInit and
 * beforeCreateListColumns, store their event args in fields. Later, a search click or a refresh
 * operation updates the cached org, raises isDeleteFlag and replays those hooks with the stored
 * args, so the columns and filters follow the new org. The org picked by default is the first
 * entry from getOrgComboItems, which puts the login org first.
 */
package kd.bd.macc.formplugin.bom;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.macc.common.helper.OrgHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.AppMetadataCache;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

public abstract class BaseManuorgListPlugin extends AbstractListPlugin {
    /**
     * Kept so filterContainerSearchClick can rerun filterContainerInit after the org changes.
     */
    private FilterContainerInitArgs filterContainerInitArgs = null;
    private BeforeCreateListColumnsArgs beforeCreateListColumnsArgs = null;
    /**
     * Page cache key that holds the selected org id as a string, with "0" when no org is
     * available.
     */
    private static String changeManuorgFlag = "createOrg";

    //历史初始化所有列
    private List<IListColumn> allListColumns = null;


    /**
     * True only while a search click or refresh replays the hooks, so hidden columns and filters
     * are worked out again instead of kept from the first pass.
     */
    private Boolean isDeleteFlag = false;

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        filterContainerInitArgs = args;
        // Uses the iterator rather than a for-each loop so the manufacturing org filter can be
        // removed while looping.
        Iterator<FilterColumn> iterator = args.getFilterContainerInitEvent().getCommonFilterColumns().iterator();
        while (iterator.hasNext()) {
            FilterColumn filterColumn = iterator.next();
            String orgId = getOrgCache();
            CommonFilterColumn commonFilterColumn=(CommonFilterColumn)filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            // Fills the org cache only when it is still empty, taking the first combo item;
            // getOrgComboItems returns null for no orgs, which becomes "0".
            if (fieldName.startsWith(String.format("%s.", getOrgFieldName()))) {
                if (StringUtils.isEmpty(orgId)) {
                    List<ComboItem> comboItem = getOrgComboItemList();
                    if (comboItem==null||comboItem.isEmpty()) {
                        orgId = "0";
                    } else {
                        orgId = comboItem.get(0).getValue();
                    }
                    putOrgCache(orgId);
                }

            }
            //组织未启用多工厂时移除制造组织过滤列
            if (fieldName.startsWith("manuorg.")) {
                // The value read here is the same org id cache that getOrgCache uses.
                String useOrg = getPageCache().get(changeManuorgFlag);
                // The filter is removed only on the first init, before "flag" is set at the end,
                // or during a replay, so ordinary later inits keep the filter list as it is.
                if (kd.bos.dataentity.utils.StringUtils.isNotBlank(useOrg) && (getPageCache().get("flag")==null || isDeleteFlag)) {
                    if (!OrgHelper.isOrgEnableMultiFactory(Long.valueOf(useOrg))) {
                        iterator.remove();
                    }
                }
            }
        }
        getPageCache().put("flag","notnull");
    }

    protected String getOrgFieldName() {
        return "org";
    }

    private String getOrgCache() {
        return getPageCache().get(changeManuorgFlag);
    }

    private void putOrgCache(String vals) {
        getPageCache().put(changeManuorgFlag, vals);
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs e) {
        super.filterContainerSearchClick(e);
        // Only the "customfilter" group is looked at; if it is absent or empty, the cache and the
        // columns stay unchanged.
        Map<String, List<Map<String, List<Object>>>> filterValues = e.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
        if (customfilter == null || customfilter.isEmpty())
            return;
        Iterator<Map<String, List<Object>>> iterator = customfilter.iterator();
        Boolean isMatchFieldName = false;
        while (iterator.hasNext()) {
            Map<String, List<Object>> map = iterator.next();
            List<Object> names = map.get("FieldName");
            // Matches only entries whose first FieldName is "<org field>.id", for example "org.id"
            // with the default getOrgFieldName.
            if (String.format("%s.id", getOrgFieldName()).equals(String.valueOf(names.get(0)))) {
                isMatchFieldName = true;
                List<Object> vals = map.get("Value");
                // A cleared org value is stored as "0" so the blank checks in the hooks still see
                // an org id.
                if (CollectionUtils.isEmpty(vals)) {
                    putOrgCache("0");
                } else {
                    putOrgCache(String.valueOf(vals.get(0)));
                }
                // Columns are rebuilt before the filters, and the flag is cleared afterwards, so
                // later framework calls to the hooks act as first passes again.
                isDeleteFlag = true;
                if (beforeCreateListColumnsArgs != null) {
                    beforeCreateListColumns(beforeCreateListColumnsArgs);
                }
                filterContainerInit(filterContainerInitArgs);
                isDeleteFlag = false;
            }
        }
        // When no org filter entry was sent, the cached org is kept, or set to "0" if it is empty,
        // and the same replay runs.
        if (!isMatchFieldName) {
            String createOrg = getView().getPageCache().get("createOrg");
            createOrg = StringUtils.isEmpty(createOrg) ? "0" : createOrg;
            putOrgCache(createOrg);
            isDeleteFlag = true;
            if (beforeCreateListColumnsArgs != null) {
                beforeCreateListColumns(beforeCreateListColumnsArgs);
            }
            filterContainerInit(filterContainerInitArgs);
            isDeleteFlag = false;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // A refresh replays only the column hook; the filter container is left as it is.
        if("refresh".equals(operateKey)){
            isDeleteFlag = true;
            if (beforeCreateListColumnsArgs != null) {
                beforeCreateListColumns(beforeCreateListColumnsArgs);
            }
            isDeleteFlag = false;
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        // Stored so later replays can reapply the hiding to the same args.
        beforeCreateListColumnsArgs = args;
        String orgId = getOrgCache();
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(orgId)) {
            boolean orgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(Long.valueOf(orgId));
            if (!orgEnableMultiFactory) {
                // The snapshot returned here is the column list from before the four org columns
                // were removed.
                List<IListColumn> allColumns = hiddenListColumn(args, Sets.newHashSet("manuorg.number", "manuorg.name","prdorg.number","prdorg.name"));
                // Columns already hidden leave the snapshot of all columns as it is.
                if (!"N".equals(getPageCache().get("notHidden"))) {
                    allListColumns = allColumns;
                }
                // "N" records that the manufacturing and production org columns are hidden, so a
                // re-run knows a snapshot exists to restore.
                getPageCache().put("notHidden","N");
            }
            // In a replay for a single-factory org the columns are hidden again; hiddenListColumn
            // has no effect when they are already gone.
            if (isDeleteFlag && !orgEnableMultiFactory) {
                hiddenListColumn(args, Sets.newHashSet("manuorg.number", "manuorg.name", "prdorg.number", "prdorg.name"));
                getPageCache().put("notHidden","N");
            }else if(isDeleteFlag && orgEnableMultiFactory && "N".equals(getPageCache().get("notHidden"))){
                if(allListColumns!=null){
                    args.setListColumns(allListColumns);
                }
                getPageCache().put("notHidden","");
            }else if(isDeleteFlag){
                getPageCache().put("notHidden","");
            }
        }
    }

    /**
     * 隐藏列
     *
     * @param beforeCreateListColumnsArgs
     * @param hiddenKeys
     * @return 返回之前的数据
     */
    private List<IListColumn> hiddenListColumn(BeforeCreateListColumnsArgs beforeCreateListColumnsArgs, Set<String> hiddenKeys) {
        // The framework's list is changed in place; the copy taken first is what the method
        // returns.
        List<IListColumn> listColumns = beforeCreateListColumnsArgs.getListColumns();
        List<IListColumn> allColumns = new ArrayList<>();
        for (IListColumn listColumn : listColumns) {
            allColumns.add(listColumn);
        }
        // A column is hidden when its list field key is in hiddenKeys, for example
        // "manuorg.number".
        listColumns.removeIf(listColumn -> hiddenKeys.contains(listColumn.getListFieldKey()));
        beforeCreateListColumnsArgs.setListColumns(listColumns);
        return allColumns;
    }

    private List<ComboItem> getOrgComboItemList() {
        return getOrgComboItems(getBillEntityId());
    }

    private String getBillEntityId() {
        // The list's data entity name serves as the entity id for the permission lookup.
        return ((IListView) getView()).getListModel().getDataEntityType().getName();
    }

    /**
     * 根据组织权限构建组织下拉项，登录组织排在首位
     *
     * @param entityId
     * @return 组织下拉项，无组织时返回 null
     */
    public List<ComboItem> getOrgComboItems(String entityId ) {
        // Org rows come back sorted by number, so apart from the login org the items follow that
        // order.
        List<Long> permCalOrgIds = getCurrAccountOrg(entityId);
        QFilter filter = new QFilter("id", "in", permCalOrgIds);
        DynamicObjectCollection cols = QueryServiceHelper.query("bos_org", "id,name", new QFilter[] { filter }, "number asc");
        if (CollectionUtils.isEmpty(cols))
            return null;
        List<ComboItem> acctItems = new ArrayList<>();
        ComboItem firstItem = null;
        int i = 0;
        // The counter i grows only when an item is added, so it stays equal to the index of the
        // item just added.
        for (DynamicObject acctOrg : cols) {
            String acctOrgId = acctOrg.getString("id");
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(acctOrg.getString("name")));
            item.setValue(acctOrgId);
            if (i == 0) {
                firstItem = item;
            }
            // Skips an item that the list already contains, before it takes a slot.
            if (acctItems.contains(item)) {
                continue;
            }
            acctItems.add(item);
            String loginOrgId = String.valueOf(RequestContext.get().getOrgId());
            // Swaps the login org with the first item. For orgs A, B, C with login org C, the list
            // goes from A, B, C to C, B, A.
            if (acctOrgId.equals(loginOrgId)) {
                acctItems.set(0, item);
                acctItems.set(i, firstItem);
            }
            i++;
        }
        return acctItems;
    }

    /**
     * <p>Title: getCurrAccountOrg</p>
     * <p>Description: 获取当前用户拥有权限的组织列表（职能类型 10）</p>
     *
     * @param entityId
     * @return 组织ID列表
     */
    public static List<Long> getCurrAccountOrg(String entityId) {
        List<Long> hasPermOrgIds = Lists.newArrayListWithCapacity(16);
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // Permissions are checked within the "cal" app.
        String appInnerId = AppMetadataCache.getAppInfo("cal").getId();

        // Gets the orgs on which the user holds this permission item for the given entity.
        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(userId, appInnerId, entityId,
                "47150e89000000ac");
        boolean hasAllOrgPerm = hasPermOrgResult.hasAllOrgPerm();
        List<Long> allOrgIds = hasPermOrgResult.getHasPermOrgs();
        // With permission on all orgs, every org with duty "10" is returned; otherwise only the
        // permitted orgs that have that duty are kept.
        if (hasAllOrgPerm) {
            hasPermOrgIds = OrgUnitServiceHelper.getAllOrg("10");
        } else if (allOrgIds != null && !allOrgIds.isEmpty()) {
            hasPermOrgIds = OrgUnitServiceHelper.filterOrgDuty(allOrgIds, "10");
        }
        // If the user has no permitted orgs, the result is the empty list created above.
        return hasPermOrgIds;
    }

}
