/*
 * Drives cost BOM and cost route lists and forms through the host emulation, reading results back
 * from Store. Cases cover org-dependent columns, defaults and locks on new bills, F7 choices and
 * the dimension keys written on save. They also cover syncs from manufacturing BOMs and routes,
 * refusals of sync, list toolbar tools and the two sync rule dialogs. Syncs run as background
 * tasks, so every sync case calls awaitTasks before checking notices or rows. The assertions
 * depend on seeded rows such as cad_costbom 1, pdm_mftbom 1 and orgs 1 to 3.
 */
package kd.bd.macc.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import host.FormView;
import host.Store;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.form.control.FilterGrid;
import kd.bos.list.ListColumn;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Jobs 14 to 20: the org columns of the BOM and route lists, cost BOMs, cost routes, their syncs and sync rules. */
public class BomRouteJobsTest extends JobTest {
    @Test
    public void job14OrgAndManufacturingOrgColumns() {
        assertTrue(columns(list("cad_costbom", "cad")).contains("manuorg.name"));
        RequestContext.get().setOrgId(3L);
        ListView list = list("cad_router", "cad");
        assertFalse(columns(list).contains("manuorg.name"));

        list.search(Collections.singletonMap("org.id", "1"));
        assertTrue(columns(list).contains("manuorg.name"));
        list.search(Collections.singletonMap("org.id", "3"));
        list.invokeOperation("refresh");
        assertFalse(columns(list).contains("manuorg.name"));
    }

    @Test
    public void defaultOrgIsAPermittedOne() throws InterruptedException {
        saveRule("A");
        DynamicObject perm = row("perm_userperm", 2);
        perm.set("org", 3L);
        Store.save(perm);
        ListView list = list("cad_costbom", "cad");
        list.item("tbsyncbom");
        awaitTasks();
        assertEquals(3L, Store.select("cad_syncbom_log", null, null).get(0).getLong("org.id"));
    }

    @Test
    public void job15CostBomEdit() {
        ListView list = list("cad_costbom", "cad");
        list.search(Collections.singletonMap("manuorg.id", "2"));
        list.showBill(null);
        FormView form = FormView.current();
        assertEquals(1, ((java.math.BigDecimal) form.getModel().getValue("yieldrate")).intValue());
        assertEquals(2L, ((DynamicObject) form.getModel().getValue("manuorg")).getLong("id"));
        assertTrue(form.getDisabled().contains("manuorg"));

        form.setValue("createorg", 1L, 0);
        form.setValue("material", 1L, 0);
        form.setValue("auxproperty", 1L, 0);
        form.addRow("entry");
        form.setValue("entrymaterial", 2L, 0);
        form.setValue("entryauxproperty", 1L, 0);
        form.invokeOperation("save");
        DynamicObject saved = row("cad_costbom", 2);
        // Header material 1 lets its auxiliary property affect cost, so property 1 stays in the
        // key. The component on material 2 does not, so its property becomes 0, following the same
        // rule as fillKeys.
        assertEquals("1_1_0", saved.getString("keycol"));
        assertEquals("2_0_0", saved.getDynamicObjectCollection("entry").get(0).getString("entrykeycol"));
    }

    @Test
    public void costBomF7Filters() {
        FormView form = open("cad_costbom", null);
        form.setValue("createorg", null, 0);
        assertNull(form.f7("material", 0));
        assertNull(form.f7("manuorg", 0));
        assertEquals("error: 请选择创建组织。", lastNotice(form));

        form.setValue("createorg", 1L, 0);
        assertEquals(Arrays.asList(1L, 3L), ids(form.f7("material", 0)));
        assertEquals(Arrays.asList(1L, 2L, 3L), ids(form.f7("entrymaterial", 0)));
        assertEquals(Arrays.asList(2L), ids(form.f7("manuorg", 0)));
        form.setValue("manuorg", 2L, 0);
        // Choosing manufacturing org 2 narrows the create-org picker to org 1.
        assertEquals(Arrays.asList(1L), ids(form.f7("createorg", 0)));
        assertEquals(Arrays.asList(1L), ids(form.f7("type", 0)));
        form.addRow("entry");
        form.setValue("entrymaterial", 4L, 0);
        assertEquals(Arrays.asList(1L), ids(form.f7("entryconfiguredcode", 0)));
    }

    @Test
    public void configuredCodeOnlyForConfiguredMaterialsAndOwnerLock() {
        FormView form = open("cad_costbom", null);
        form.addRow("entry");
        form.setValue("entrymaterial", 4L, 0);
        assertFalse(form.getDisabled().contains("entryconfiguredcode#0"));
        assertFalse(form.getDisabled().contains("entryconfiguredcode#1"));
        form.setValue("entryconfiguredcode", 1L, 0);
        form.setValue("entrymaterial", 1L, 0);
        assertNull(form.getModel().getValue("entryconfiguredcode", 0));
        assertTrue(form.getDisabled().contains("entryconfiguredcode#0"));

        form.setValue("ownertype", "bos_org", 0);
        assertTrue(form.getDisabled().contains("owner#0"));
        form.setValue("ownertype", "bd_supplier", 0);
        assertFalse(form.getDisabled().contains("owner#0"));
    }

    @Test
    public void job16CostBomListAndSync() throws InterruptedException {
        saveRule("A");
        DynamicObject manufacturing = row("pdm_mftbom", 1);
        manufacturing.getDynamicObjectCollection("entry").forEach(entry -> entry.set("entryauxproperty", 1L));
        Store.save(manufacturing);
        ListView list = list("cad_costbom", "cad");
        list.item("tbsyncbom");
        awaitTasks();
        assertEquals("success: 同步制造BOM成功，共1条。", lastNotice(list));
        DynamicObject synced = row("cad_costbom", 2);
        assertEquals("BOM001", synced.getString("number"));
        assertEquals(2L, synced.getLong("manuorg.id"));
        DynamicObjectCollection entries = synced.getDynamicObjectCollection("entry");
        // Header and product row both key on material masterid 3 with no property. Of the
        // components, material 1 keeps property 1 and material 2 drops it to 0.
        assertEquals(Arrays.asList("3_0_0", "3_0_0", "1_1_0", "2_0_0"), Arrays.asList(synced.getString("keycol"),
            synced.getDynamicObjectCollection("copentry").get(0).getString("copentrykeycol"), entries.get(0).getString("entrykeycol"),
            entries.get(1).getString("entrykeycol")));
        // The sync also clears the stored property on the component whose material does not let it
        // affect cost, unlike the data upgrade.
        assertNull(entries.get(1).get("entryauxproperty"));
        assertEquals(Arrays.asList(2L, 1L), rows(list));
        assertEquals(row("cad_costbom", 1).getDate("createtime"), row("cad_costbom", 1).getDate("synctime"));
    }

    @Test
    public void syncRefusals() throws InterruptedException {
        ListView list = list("cad_costbom", "cad");
        list.item("tbsyncbom");
        assertTrue(lastNotice(list).startsWith("tip: 您还未设置同步制造BOM规则"));

        saveRule("A");
        DynamicObject lone = BusinessDataServiceHelper.newDynamicObject("bos_org");
        lone.set("number", "G02");
        lone.set("duties", "10");
        Store.save(lone);
        list.search(Collections.singletonMap("org.id", "4"));
        list.item("tbsyncbom");
        assertTrue(lastNotice(list).startsWith("tip: 当前核算组织未找到委托方生产组织"));

        list.search(Collections.singletonMap("org.id", "1"));
        // The lock name ends with the id of org 1, the org being synced, so holding it under
        // another owner makes the sync refuse.
        DLock held = DLock.create("CostBomOperExecutor1", "held by another user");
        assertTrue(held.tryLock());
        list.item("tbsyncbom");
        held.close();
        assertEquals("error: 当前核算组织正在进行同步制造BOM，请稍后执行。", lastNotice(list));

        Store.delete("perm_userperm", new QFilter("id", "=", 4L).toArray());
        int notices = list.getNotifications().size();
        list.item("tbsyncbom");
        awaitTasks();
        // Without permission row 4 the sync ends silently, with no new notice and no new cost BOM.
        assertEquals(notices, list.getNotifications().size());
        assertEquals(1, Store.select("cad_costbom", null, null).size());
    }

    @Test
    public void costBomListTools() {
        DynamicObject bom = row("cad_costbom", 1);
        DynamicObject component = bom.getDynamicObjectCollection("entry").addNew();
        component.set("entrymaterial", 2L);
        component.set("entryauxproperty", 1L);
        Store.save(bom);
        ListView list = list("cad_costbom", "cad");
        list.item("updatedata");
        assertEquals("success: 数据升级成功。", lastNotice(list));
        assertEquals("3_0_0", row("cad_costbom", 1).getString("keycol"));
        assertEquals("2_0_0", row("cad_costbom", 1).getDynamicObjectCollection("entry").get(0).getString("entrykeycol"));
        list.item("showsynclog");
        assertEquals("cad_syncbom_log", FormView.current().getNumber());
        FormView.current().close();
        // The org permission change is expected to write one bos_log row with a fixed operation
        // name and description.
        list.invokeOperation("orgpermchange");
        assertEquals("管理权转让", Store.select("bos_log", null, null).get(0).getString("opname"));
        assertEquals("成本bom管理权转让", Store.select("bos_log", null, null).get(0).getString("description"));
        assertTrue(((ListColumn) list.columns().get(0)).isFixed());
    }

    @Test
    public void job17BomSyncRuleDialog() {
        FormView dialog = open("cad_bomsyncrule", null, "user", "1");
        FilterGrid grid = dialog.getControl("filtergridap");
        assertEquals("configproperties", grid.getFilterGridState().getFilterCondition().getFilterRow().get(0).get("fieldName"));
        assertEquals(Arrays.asList(1L), ids(dialog.f7("bomtype", 0)));
        dialog.setValue("bomtype", 1L, 0);
        dialog.setValue("isreplace", true, 0);
        dialog.click("btnok");
        assertTrue(dialog.isClosed());

        DynamicObject rule = Store.select("cad_syncrulesave", null, null).get(0);
        assertEquals("A", rule.getString("savetype"));
        assertEquals(1L, rule.getLong("bomtype"));
        FormView again = open("cad_bomsyncrule", null, "user", "1");
        assertEquals(1L, ((DynamicObject) again.getModel().getValue("bomtype")).getLong("id"));
        assertEquals(true, again.getModel().getValue("isreplace"));
    }

    @Test
    public void job18CostRouteEdit() {
        FormView form = open("cad_router", 1L);
        form.setValue("workstation", 2L, 0);
        assertEquals(2L, ((DynamicObject) form.getModel().getValue("workstation1", 0)).getLong("id"));
        form.setValue("workstation1", 1L, 0);
        assertEquals(1L, ((DynamicObject) form.getModel().getValue("workstation", 0)).getLong("id"));
        form.setValue("productionorg", 2L, 0);
        form.addRow("processentry1");
        // After a processentry1 row is added, row 0's productionorg reads null.
        assertNull(form.getModel().getValue("productionorg", 0));
        form.invokeOperation("save");
        assertEquals("3_0_0", row("cad_router", 1).getString("keycol"));
        assertTrue(FormView.drainOutput().contains("[op] refresh []"));
    }

    @Test
    public void costRouteRowsFiltersAndClose() {
        ListView list = list("cad_router", "cad");
        list.search(Collections.singletonMap("manuorg.id", "2"));
        list.showBill(null);
        FormView form = FormView.current();
        assertEquals(2L, ((DynamicObject) form.getModel().getValue("manuorg")).getLong("id"));
        assertFalse(form.getHidden().contains("manuorg"));
        assertEquals(Arrays.asList(1L, 2L, 3L), ids(form.f7("material", 0)));
        assertEquals(Arrays.asList(2L), ids(form.f7("manuorg", 0)));

        form.addRow("processentry");
        FormView.drainOutput();
        form.close();
        assertTrue(FormView.drainOutput().get(0).startsWith("[confirm]"));

        FormView submitted = open("cad_router", 1L);
        submitted.invokeOperation("submit");
        submitted.setValue("name", "改", 0);
        FormView.drainOutput();
        submitted.close();
        assertTrue(FormView.drainOutput().get(0).startsWith("[close]"));

        RequestContext.get().setOrgId(3L);
        // Under org 3 the manufacturing org field is hidden on a new route.
        assertTrue(open("cad_router", null).getHidden().contains("manuorg"));
    }

    @Test
    public void job19CostRouteListAndSync() throws InterruptedException {
        saveRule("B");
        ListView list = list("cad_router", "cad");
        assertEquals(Arrays.asList("ismainprocess", "enable"), hiddenColumns(list));
        assertTrue(((ListColumn) list.columns().get(1)).isFixed());
        list.item("syncpdmprocessroute");
        awaitTasks();
        assertEquals("success: 同步制造工艺路线成功，共1条。", lastNotice(list));
        assertEquals("R001", row("cad_router", 2).getString("number"));
        assertEquals("3_0_0", row("cad_router", 2).getString("keycol"));
        assertEquals(1, row("cad_router", 2).getDynamicObjectCollection("processentry").size());
        assertEquals(Arrays.asList(1L, 2L), rows(list));
    }

    @Test
    public void job20RouteSyncRuleDialog() {
        FormView dialog = open("cad_routersyncrule", null, "user", "1");
        dialog.setValue("ismainprocroute", true, 0);
        dialog.click("btnok");
        DynamicObject rule = Store.select("cad_syncrulesave", null, null).get(0);
        assertEquals("B", rule.getString("savetype"));
        assertTrue(rule.getString("matfilter_tag").contains("configproperties"));
        assertEquals(true, open("cad_routersyncrule", null, "user", "1").getModel().getValue("ismainprocroute"));
    }

    /**
     * Stores a sync rule for user 1. Type A serves BOM sync and type B route sync, and without a
     * rule the sync refuses.
     */
    private static void saveRule(String type) {
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("cad_syncrulesave");
        rule.set("user", 1L);
        rule.set("savetype", type);
        Store.save(rule);
    }

    private static List<String> columns(ListView list) {
        // Collects the field keys of the list columns in display order.
        List<String> keys = new ArrayList<>();
        list.columns().forEach(c -> keys.add(c.getListFieldKey()));
        return keys;
    }

}
