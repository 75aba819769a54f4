/*
 * Exercises the cost type form, list and relation dialog against four seeded cost types. Cases
 * cover defaults, the accounting-type save rule, field locks, aca app behavior, audit refresh, and
 * the costtypeentry links that relating writes on each cost type involved.
 */
package kd.bd.macc.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

import host.FormView;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.list.ListView;

/** Jobs 11 to 13: the cost type edit form, the cost type list with its relation, the relation dialog. */
public class CostTypeJobsTest extends JobTest {
    @Test
    public void job11CostTypeEdit() {
        FormView form = open("cad_costtype", null);
        assertEquals(3, form.getModel().getEntryRowCount("elemententry"));
        assertEquals(1L, ((DynamicObject) form.getModel().getValue("currency")).getLong("id"));
        form.setValue("type", "0", 0);
        assertEquals(true, form.getModel().getValue("isupdate"));
        form.setValue("number", "CT09", 0);
        form.item("bar_save");

        DynamicObject saved = row("cad_costtype", 5);
        assertEquals(3, saved.getDynamicObjectCollection("elemententry").size());
        assertEquals(1L, saved.getLong("currency.id"));
    }

    @Test
    public void accountingCostTypeRefusesSaveWithoutUpdate() {
        FormView form = open("cad_costtype", null);
        form.setValue("type", "0", 0);
        form.setValue("isupdate", false, 0);
        form.item("bar_save");
        assertEquals("tip: 核算成本属性下必须勾选“允许更新”。", lastNotice(form));
        assertEquals(4, Store.select("cad_costtype", null, null).size());
    }

    @Test
    public void usedAndSystemCostTypesAreLocked() {
        DynamicObject used = row("cad_costtype", 2);
        used.set("status", "A");
        Store.save(used);
        assertEquals(new HashSet<>(Arrays.asList("currency", "type", "isupdate", "isuseversion")), open("cad_costtype", 2L).getDisabled());
        assertEquals(new HashSet<>(Arrays.asList("currency", "type", "isupdate")), open("cad_costtype", 1L).getDisabled());
        assertTrue(open("cad_costtype", 4L).getDisabled().isEmpty());
    }

    @Test
    public void acaAppLocksTypeAndHidesRelation() {
        FormView form = open("cad_costtype", 4L);
        form.getFormShowParameter().setAppId("aca");
        form.invokeOperation("refresh");
        assertTrue(form.getDisabled().contains("type"));
        assertTrue(form.getHidden().contains("relation"));
    }

    @Test
    public void auditRefreshesTheForm() {
        FormView form = open("cad_costtype", 4L);
        form.invokeOperation("unaudit");
        // Drops the unaudit output so only the audit and its follow-up refresh are compared.
        FormView.drainOutput();
        form.invokeOperation("audit");
        assertEquals(Arrays.asList("[op] audit [4]", "[op] refresh []"), FormView.drainOutput());
    }

    @Test
    public void job12CostTypeListAndRelation() {
        ListView list = list("cad_costtype", "sca");
        assertEquals(Arrays.asList(2L, 3L, 4L), rows(list));
        list.select(2L);
        list.invokeOperation("relation");
        FormView dialog = FormView.current();
        assertEquals("cad_costtypesetting", dialog.getNumber());
        dialog.setValue("simulationcost", 3L, 0);
        dialog.setValue("plancost", 4L, 0);
        dialog.click("btnok");

        assertEquals(Arrays.asList(3L, 4L), links(2));
        assertEquals(Arrays.asList(2L, 3L), links(4));
        assertEquals(Arrays.asList(2L, 4L), links(3));
    }

    @Test
    public void relatingALinkedCostTypeWritesEachLinkOnce() {
        ListView list = list("cad_costtype", "sca");
        list.select(4L);
        list.invokeOperation("relation");
        FormView.current().setValue("simulationcost", 3L, 0);
        FormView.current().click("btnok");
        list.select(2L);
        list.invokeOperation("relation");
        FormView.current().setValue("plancost", 4L, 0);
        FormView.current().setValue("simulationcost", 3L, 0);
        FormView.current().click("btnok");

        assertEquals(Arrays.asList(2L, 3L), links(4));
        assertEquals(Arrays.asList(2L, 4L), links(3));
    }

    @Test
    public void relationNeedsOneNonSimulationRow() {
        ListView list = list("cad_costtype", "sca");
        list.select(2L, 4L);
        list.invokeOperation("relation");
        assertEquals("tip: 仅支持选中一条数据进行关联操作。", lastNotice(list));
        list.select(3L);
        list.invokeOperation("relation");
        assertTrue(lastNotice(list).startsWith("tip: 模拟成本不支持关联操作"));
        assertEquals(list, FormView.current());
    }

    @Test
    public void listAppsFilterRowsAndColumns() {
        ListView aca = list("cad_costtype", "aca");
        assertEquals(Arrays.asList(1L), rows(aca));
        assertTrue(aca.getHidden().contains("relation"));
        assertEquals(Arrays.asList("isupdate", "costtypeattr", "costtype.name"), hiddenColumns(aca));
        assertEquals(Arrays.asList(1L, 2L, 3L, 4L), rows(list("cad_costtype", "cad")));
        assertTrue(hiddenColumns(list("cad_costtype", "sca")).isEmpty());
    }

    @Test
    public void job13CostTypeRelationDialog() {
        FormView dialog = open("cad_costtypesetting", null, "id", 2L, "type", "0", "currey", 1L, "plancost", 4L);
        assertEquals(2L, ((DynamicObject) dialog.getModel().getValue("accountcost")).getLong("id"));
        assertEquals(new HashSet<>(Arrays.asList("accountcost")), dialog.getDisabled());
        assertEquals(Arrays.asList(3L), ids(dialog.f7("simulationcost", 0)));
        assertEquals(Arrays.asList(1L, 2L), ids(dialog.f7("accountcost", 0)));

        dialog.click("btnok");
        assertTrue(dialog.isClosed());
    }

    @Test
    public void relationDialogRefusesACostTypeBoundElsewhere() {
        DynamicObject other = row("cad_costtype", 1);
        other.getDynamicObjectCollection("costtypeentry").addNew().set("costtype", 4L);
        Store.save(other);
        DynamicObject used = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("sca_plancostcalclog");
        used.set("plancosttype", 4L);
        Store.save(used);
        FormView dialog = open("cad_costtypesetting", null, "id", 2L, "type", "0", "currey", 1L, "plancost", 4L);
        assertTrue(dialog.getDisabled().contains("plancost"));
        dialog.click("btnok");
        assertEquals("tip: 计划成本已被【ACA/实际成本】成本类型绑定，请选择其他成本类型。", lastNotice(dialog));
        assertFalse(dialog.isClosed());
    }

    private static List<Object> links(long costType) {
        // Returns the linked cost type ids of one cost type, sorted so their order does not
        // matter.
        List<Object> ids = new java.util.ArrayList<>();
        DynamicObjectCollection entry = row("cad_costtype", costType).getDynamicObjectCollection("costtypeentry");
        entry.forEach(e -> ids.add(e.getLong("costtype.id")));
        java.util.Collections.sort(ids, (a, b) -> Long.compare((Long) a, (Long) b));
        return ids;
    }

}
