/*
 * Exercises the lists and edit forms that relate sub-elements to accounts, expense items and
 * materials, on the fixture's example data. The list tests check the cost-type filter, the
 * sub-element tree, the rows shown and the refusals for bad selections or missing setup. The edit
 * tests pick values through F7s or a lookup list, pass the picked ids back with returnAndClose,
 * save, and then read the stored relation rows back. Some tests write rows to Store before opening
 * a view so that its lookups or checks see them.
 */
package kd.bd.macc.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import host.FormView;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.TreeView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Jobs 5 to 10: sub-element relations to accounts, expense items and materials, their lists and edit forms. */
public class RelationJobsTest extends JobTest {
    @Test
    public void job05SubElementAccountList() {
        ListView list = list("cad_subelement_account", "cad");
        // The cost-type filter offers only cost type 2, the tree root has four sub-elements, and
        // the list starts with relation 1 alone.
        CommonFilterColumn costType = (CommonFilterColumn) list.<FilterContainer>getControl("filtercontainerap").getColumns().get(0);
        assertEquals("[2=标准成本]", costType.getComboItems().toString());
        assertEquals(4, list.<TreeView>getControl("treeview").getNodes().get(0).getChildren().size());
        assertEquals(Collections.singletonList(1L), rows(list));

        // Sub-element 2 has no relation row, while the grid's cost-type F7 still offers types 1
        // and 2.
        list.node("2");
        assertTrue(rows(list).isEmpty());
        assertEquals(Arrays.asList(1L, 2L), ids(list.f7("costtype.name", 0)));
    }

    @Test
    public void staleSubElementNodeRebuildsTheTree() {
        ListView list = list("cad_subelement_account", "cad");
        // Sub-element 4 is deleted after the tree was built, so its node is stale: clicking it
        // must notify, drop node 4 and keep relation 1 listed.
        Store.delete("cad_subelement", new QFilter("id", "=", 4L).toArray());
        list.node("4");
        assertEquals("tip: 机物料数据已不存在，请刷新页面后再操作。", lastNotice(list));
        assertNull(list.<TreeView>getControl("treeview").find("4"));
        assertEquals(Collections.singletonList(1L), rows(list));
    }

    @Test
    public void addingAccountRelationsRefusals() {
        ListView list = list("cad_subelement_account", "cad");
        // Cost type 3 is refused because no cost book refers to it. With cost type 2 and a second
        // relation saved, selecting both rows is refused, since only one account may be
        // maintained, and no form opens.
        list.search(Collections.singletonMap("costtype.id", "3"));
        list.item("bar_addrel");
        assertEquals("tip: 不允许设置，模拟成本 成本类型未被成本账簿引用", lastNotice(list));

        Store.save(relation(2L));
        list.search(Collections.singletonMap("costtype.id", "2"));
        list.select(1L, 2L);
        list.item("bar_addrel");
        assertEquals("tip: 只能选择一条“科目”进行关系维护。", lastNotice(list));
        assertEquals(list, FormView.current());
    }

    @Test
    public void exportNeedsAndLinkRefusesTwoRows() {
        ListView list = list("cad_subelement_account", "cad");
        // Export with nothing selected is refused. Linking with two rows selected opens nothing,
        // and with one row it opens relation 1. bar_refresh then clears the selection and rebuilds
        // the four-node tree, and node 4 lists no relation.
        list.item("bar_export");
        assertEquals("tip: 请先选择需要导出的数据。", lastNotice(list));
        list.select(1L, 2L);
        list.link(1L);
        assertEquals(list, FormView.current());
        list.select(1L);
        list.link(1L);
        assertEquals(1L, FormView.current().getFormShowParameter().getPkId());
        FormView.current().close();
        list.item("bar_refresh");
        assertEquals(0, list.getSelectedRows().size());
        assertEquals(4, list.<TreeView>getControl("treeview").getNodes().get(0).getChildren().size());
        list.node("4");
        assertTrue(rows(list).isEmpty());
    }

    @Test
    public void job06SubElementAccountEdit() {
        ListView list = list("cad_subelement_account", "cad");
        list.node("1");
        // Adding from sub-element 1 opens the account edit form with the one existing account row.
        // Switching it to account 2 and saving updates that stored row instead of adding one, and
        // the list then shows it.
        list.item("bar_addrel");
        FormView form = FormView.current();
        assertEquals("cad_subele_account_edit", form.getNumber());
        assertEquals(1, form.getModel().getEntryRowCount("accountlist"));

        form.setValue("account", 2L, 0);
        form.click("btn_save");
        assertEquals("success: 保存成功。", lastNotice(form));
        List<DynamicObject> stored = Store.select("cad_subelement_account", null, null);
        assertEquals(1, stored.size());
        assertEquals(2L, stored.get(0).getLong("account.id"));
        form.close();
        assertEquals(Collections.singletonList(stored.get(0).getPkValue()), rows(list));
    }

    @Test
    public void accountEditF7sAndTheirReset() {
        // The costaccount F7 offers nothing, while account and subelement offer all their rows.
        // Clearing costaccount also clears account and empties its F7. Saving with cost account 1
        // and no account is refused, and relation 1 keeps account 1.
        FormView form = open("cad_subele_account_edit", null, "costtype", "2", "subelement", 1L);
        assertTrue(form.f7("costaccount", 0).isEmpty());
        assertEquals(Arrays.asList(1L, 2L, 3L), ids(form.f7("account", 0)));
        assertEquals(Arrays.asList(1L, 2L, 3L, 4L), ids(form.f7("subelement", 0)));

        form.setValue("costaccount", null, 0);
        assertNull(form.getModel().getValue("account", 0));
        assertTrue(form.f7("account", 0).isEmpty());
        form.setValue("costaccount", 1L, 0);
        form.click("btn_save");
        assertEquals("tip: 不能保存，存在未设置的科目或差异科目", lastNotice(form));
        assertEquals(1L, row("cad_subelement_account", 1).getLong("account.id"));
    }

    @Test
    public void job07SubElementExpenseItemList() {
        ListView list = list("cad_subelemententry", "cad");
        // The expense-item tree holds two sub-elements and the list shows relation 1, and node 3
        // lists nothing. With a row still selected after refocusing the root, bar_addrel must
        // still open the edit form.
        assertEquals(2, list.<TreeView>getControl("treeview").getNodes().get(0).getChildren().size());
        assertEquals(Collections.singletonList(1L), rows(list));
        list.node("3");
        assertTrue(rows(list).isEmpty());
        list.select(1L);
        list.link(1L);
        assertEquals(1L, FormView.current().getFormShowParameter().getPkId());
        FormView.current().close();
        list.select(1L);
        list.node("8609760E-EF83-4775-A9FF-CCDEC7C0B689");
        list.item("bar_addrel");
        assertEquals("cad_subelemententry_edit", FormView.current().getNumber());
    }

    @Test
    public void job08SubElementExpenseItemEdit() {
        // An audited expense item of create org 1 is stored beside the example one, so the picker
        // lists ids 1 and 2 with one row preselected. Returning 2 and 1 fills two entry rows, and
        // btn_save stores two relations for sub-element 2.
        DynamicObject group = BusinessDataServiceHelper.newDynamicObject("er_expenseitemedit");
        group.set("status", "C");
        group.set("createorg", 1L);
        Store.save(group);
        FormView form = open("cad_subelemententry_edit", null, "costtype", "2", "subelement", 2L);
        form.item("bar_add");
        ListView items = (ListView) FormView.current();
        assertEquals("er_expenseitemedit", items.getNumber());
        assertEquals(Arrays.asList(1L, 2L), rows(items));
        assertEquals(1, items.getSelectedRows().size());

        items.returnAndClose(Arrays.asList(2L, 1L));
        assertEquals(2, form.getModel().getEntryRowCount("expenseitemlist"));
        form.click("btn_save");
        assertEquals(2, Store.select("cad_subelemententry", new QFilter("subelement", "=", 2L).toArray(), null).size());
    }

    @Test
    public void expenseItemsNeedACostType() {
        // Without a cost type, bar_add only notifies and the edit form stays current.
        FormView form = open("cad_subelemententry_edit", null);
        form.item("bar_add");
        assertEquals("tip: 请先填写“成本类型”。", lastNotice(form));
        assertEquals(form, FormView.current());
    }

    @Test
    public void job09SubElementMaterialList() {
        ListView list = list("cad_subelement_material", "cad");
        // The material tree holds one sub-element and the list shows relation 1, which linking
        // opens. Adding from node 1 opens the edit form with material 1 already in its first row.
        assertEquals(1, list.<TreeView>getControl("treeview").getNodes().get(0).getChildren().size());
        assertEquals(Collections.singletonList(1L), rows(list));
        list.select(1L);
        list.link(1L);
        assertEquals(1L, FormView.current().getFormShowParameter().getPkId());
        FormView.current().close();
        list.node("1");
        list.item("bar_addrel");
        FormView form = FormView.current();
        assertEquals("cad_subele_material_edit", form.getNumber());
        assertEquals(1L, ((DynamicObject) form.getModel().getValue("materialid", 0)).getLong("id"));
    }

    @Test
    public void job10SubElementMaterialEdit() {
        // Material 2 is already related to sub-element 4 under cost type 2, so the lookup opened
        // for sub-element 1 leaves it out and offers 1, 3 and 4. Returning 3 then 1 and saving
        // stores materials 1 and 3 for sub-element 1.
        DynamicObject other = BusinessDataServiceHelper.newDynamicObject("cad_subelement_material");
        other.set("subelement", 4L);
        other.set("costtype", 2L);
        other.set("material", 2L);
        Store.save(other);
        FormView form = open("cad_subele_material_edit", null, "costtype", "2", "subelement", 1L);
        form.item("bar_add");
        ListView materials = (ListView) FormView.current();
        assertTrue(((ListShowParameter) materials.getFormShowParameter()).isLookUp());
        assertEquals(Arrays.asList(1L, 3L, 4L), rows(materials));

        materials.returnAndClose(Arrays.asList(3L, 1L));
        form.item("btn_save");
        List<DynamicObject> stored = Store.select("cad_subelement_material", new QFilter("subelement", "=", 1L).toArray(), "material");
        assertEquals(Arrays.asList(1L, 3L), Arrays.asList(stored.get(0).getLong("material.id"), stored.get(1).getLong("material.id")));
    }

    private static DynamicObject relation(long subElement) {
        // Builds an unsaved account relation for the given sub-element under cost type 2 and cost
        // account 1, with no account set.
        DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("cad_subelement_account");
        relation.set("subelement", subElement);
        relation.set("costtype", 2L);
        relation.set("costaccount", 1L);
        return relation;
    }
}
