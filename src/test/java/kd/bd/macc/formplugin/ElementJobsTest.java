/*
 * Drives the cost-element form, the sub-element list with its element tree, the sub-element F7 and
 * the sub-element edit form. Each check runs against the example data that JobTest reloads before
 * every test. A test opens fresh views, acts as a user would (sets values, runs operations, clicks
 * tree nodes or toolbar items), then checks notices, list rows, tree nodes and rows read back from
 * Store. Several tests change stored rows with Store.save or Store.delete first. Where that write
 * happens relative to opening the list decides what the list or a later refresh sees.
 */
package kd.bd.macc.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import host.FormView;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

/** Jobs 1 to 4: cost elements, the element tree over sub-elements, the sub-element F7 and edit form. */
public class ElementJobsTest extends JobTest {
    /**
     * Id of the element tree's root node; tests look the root up by it and expect focus to return
     * to it when the focused element disappears.
     */
    private static final String ROOT = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    @Test
    public void job01CostElementEdit() {
        // Saving with number E001 must be refused as a duplicate, and the count stays at the three
        // example elements. The same form, renumbered E004, then saves as id 4 with element type 1
        // and status C.
        FormView form = open("cad_element", null);
        form.setValue("number", "E001", 0);
        form.setValue("name", "人工", 0);
        form.invokeOperation("save");
        assertEquals("tip: “编号”已存在。", lastNotice(form));
        assertEquals(3, Store.select("cad_element", null, null).size());

        form.setValue("number", "E004", 0);
        form.invokeOperation("save");
        DynamicObject saved = row("cad_element", 4);
        assertEquals("E004", saved.getString("number"));
        assertEquals(1L, saved.getLong("elementtype.id"));
        assertEquals("C", saved.getString("status"));
    }

    @Test
    public void costElementResavedWithItsOwnNumber() {
        // Element 1 is saved with a new name and its own number, so the duplicate-number check
        // must not count the row against itself.
        FormView form = open("cad_element", 1L);
        form.setValue("name", "主材", 0);
        form.invokeOperation("save");
        assertEquals("主材", row("cad_element", 1).getString("name"));
    }

    @Test
    public void job02ElementTreeOverSubElements() {
        // The root shows three elements and the unfiltered list shows all four sub-elements;
        // clicking element 2 narrows the rows to sub-elements 2 and 3.
        ListView list = list("cad_subelement", "cad");
        TreeNode root = list.<TreeView>getControl("treeview").find(ROOT);
        assertEquals(3, root.getChildren().size());
        assertEquals(Arrays.asList(1L, 2L, 3L, 4L), rows(list));

        list.node("2");
        assertEquals(Arrays.asList(2L, 3L), rows(list));
    }

    @Test
    public void elementWithoutDetailsListsNoSubElement() {
        // The new element of type 001 has no sub-elements and becomes node 4 after the three
        // example elements, so focusing it must list nothing.
        Store.save(element("E009", "001"));
        ListView list = list("cad_subelement", "cad");
        list.node("4");
        assertTrue(rows(list).isEmpty());
    }

    @Test
    public void newSubElementRefusedAtTheRoot() {
        ListView list = list("cad_subelement", "cad");
        // With the root focused, tblnew must only notify; no form opens, so the list is still the
        // current view.
        list.item("tblnew");
        assertEquals("tip: 请选择具体成本要素值。", lastNotice(list));
        assertEquals(list, FormView.current());
    }

    @Test
    public void disableRefusedForADefaultSubElement() {
        ListView list = list("cad_subelement", "cad");
        // Disabling 2 and 3 together is refused because the selection holds a default sub-element,
        // which the notice names. Sub-element 3 is not disabled either. Disabling 3 alone then
        // turns its enable flag from 1 to 0.
        list.select(2L, 3L);
        list.invokeOperation("disable");
        assertTrue(lastNotice(list).contains("SE002/运费"));
        assertEquals("1", row("cad_subelement", 3).getString("enable"));

        list.select(3L);
        list.invokeOperation("disable");
        assertEquals("0", row("cad_subelement", 3).getString("enable"));
    }

    @Test
    public void refreshRefocusesTheRootWhenTheFocusedElementIsGone() {
        // Element 4 is added, focused, then deleted behind the list; refresh must drop its node
        // and move focus back to ROOT.
        Store.save(element("E009", "001"));
        ListView list = list("cad_subelement", "cad");
        list.node("4");
        Store.delete("cad_element", new QFilter("id", "=", 4L).toArray());
        list.invokeOperation("refresh");
        TreeView tree = list.getControl("treeview");
        assertEquals(ROOT, tree.getTreeState().getFocusNodeId());
        assertNull(tree.find("4"));
    }

    @Test
    public void editFormGetsTheFocusedElementAndTheRowsType() {
        ListView list = list("cad_subelement", "cad");
        list.node("1");
        // A new bill gets the focused element, element type 1 and the element's type 001 as custom
        // params. Editing row 3 under element 2 gives type 002 and adds subId=3. The assertions
        // compare map strings, so they also fix the order of the keys.
        list.showBill(null);
        assertEquals("{element=1, elementtype=1, type=001}", FormView.current().getFormShowParameter().getCustomParams().toString());
        FormView.current().close();

        list.node("2");
        list.showBill(3L);
        assertEquals("{element=2, elementtype=1, type=002, subId=3}", FormView.current().getFormShowParameter().getCustomParams().toString());
    }

    @Test
    public void materialCountColumnShownOnlyForType002() {
        // Only supmaterielcount is hidden while element 1 (type 001) is focused; for element 2
        // (type 002) no column is hidden.
        ListView list = list("cad_subelement", "cad");
        list.node("1");
        assertEquals(Arrays.asList("supmaterielcount"), hiddenColumns(list));
        list.node("2");
        assertTrue(hiddenColumns(list).isEmpty());
    }

    @Test
    public void job03SubElementF7OffersSyncedRowsOnly() {
        // Sub-element 1 is marked unsynced before the form opens, so the F7 for cost type 2 offers
        // only 2, 3 and 4.
        DynamicObject unsynced = row("cad_subelement", 1);
        unsynced.set("syncflag", false);
        Store.save(unsynced);
        FormView form = open("cad_subele_account_edit", null, "costtype", "2");
        List<DynamicObject> offered = form.f7("subelement", 0);
        assertEquals(Arrays.asList(2L, 3L, 4L), ids(offered));
    }

    @Test
    public void job04SubElementEdit() {
        // A new sub-element under element 2, marked default, saves as id 5 with status C and takes
        // the default away from sub-element 2. Saving the same form again must still leave only
        // one cad_elementdetail row for it.
        ListView list = list("cad_subelement", "cad");
        list.node("2");
        list.showBill(null);
        FormView form = FormView.current();
        form.setValue("number", "SE009", 0);
        form.setValue("name", "装卸费", 0);
        form.setValue("syncflag", true, 0);
        form.setValue("defaultvalue", true, 0);
        form.invokeOperation("save");

        DynamicObject saved = row("cad_subelement", 5);
        assertEquals("C", saved.getString("status"));
        assertTrue(saved.getBoolean("defaultvalue"));
        assertFalse(row("cad_subelement", 2).getBoolean("defaultvalue"));
        form.invokeOperation("save");
        assertEquals(1, Store.select("cad_elementdetail", new QFilter("subelement", "=", 5L).toArray(), null).size());
    }

    @Test
    public void subElementSaveRefusals() {
        FormView form = open("cad_subelement", null, "type", "002");
        // The number with surrounding spaces still clashes with SE001, so the duplicate check
        // ignores those spaces.
        form.setValue("number", " SE001 ", 0);
        form.invokeOperation("save");
        assertEquals("tip: “编号”已存在。", lastNotice(form));

        // A renumbered form marked default fails with the confirmation-failure notice; only the
        // start of the notice is checked.
        form.setValue("number", "SE009", 0);
        form.setValue("defaultvalue", true, 0);
        form.invokeOperation("save");
        assertTrue(lastNotice(form).startsWith("tip: 确认失败。"));

        // Unticking the default on sub-element 4 is refused with the one-default-per-element
        // notice, and the stored flag stays true. The final count of four shows that none of the
        // three refused saves added a row.
        FormView onlyDefault = open("cad_subelement", 4L, "type", "003");
        onlyDefault.setValue("defaultvalue", false, 0);
        onlyDefault.invokeOperation("save");
        assertEquals("tip: 一个成本要素下，必须有一个默认的成本子要素。", lastNotice(onlyDefault));
        assertTrue(row("cad_subelement", 4).getBoolean("defaultvalue"));
        assertEquals(4, Store.select("cad_subelement", null, null).size());
    }

    @Test
    public void newSubElementStartsWithTheTypesDefaults() {
        // A new type 003 form starts with cost behaviour B, syncflag false and the material count
        // hidden; a type 001 form starts with behaviour A.
        FormView form = open("cad_subelement", null, "type", "003");
        assertEquals("003", form.getModel().getValue("type"));
        assertEquals("B", form.getModel().getValue("costbehavior"));
        assertEquals(false, form.getModel().getValue("syncflag"));
        assertTrue(form.getHidden().contains("supmaterielcount"));

        FormView material = open("cad_subelement", null, "type", "001");
        assertEquals("A", material.getModel().getValue("costbehavior"));
    }

    @Test
    public void untickingMaterialCountRemovesOnlyThisSubElementsEntries() {
        // Unticking material count on sub-element 3 removes its entry from rate setting 1, leaving
        // sub-element 2's. The purchase prices keep two entries with the amount recomputed to 210.
        // An entry for 3 is then re-added and the form saved with the flag already off, and both
        // entries remain. So the removal happens on the save that unticks the flag, not on later
        // saves.
        FormView form = open("cad_subelement", 3L, "type", "002");
        form.setValue("supmaterielcount", false, 0);
        form.invokeOperation("save");

        DynamicObjectCollection rates = row("cad_stdratesetting", 1).getDynamicObjectCollection("entryentity");
        assertEquals(1, rates.size());
        assertEquals(2L, rates.get(0).getLong("subelement.id"));
        DynamicObject prices = row("cad_purprices", 1);
        assertEquals(2, prices.getDynamicObjectCollection("entryentity").size());
        assertEquals(0, new BigDecimal("210").compareTo(prices.getBigDecimal("amount")));

        DynamicObject rate = row("cad_stdratesetting", 1);
        rate.getDynamicObjectCollection("entryentity").addNew().set("subelement", 3L);
        Store.save(rate);
        form.invokeOperation("save");
        assertEquals(2, row("cad_stdratesetting", 1).getDynamicObjectCollection("entryentity").size());
    }

    @Test
    public void savingAFeeSubElementRecomputesThePurchaseFee() {
        // Rate 7 is stored on the first rate entry, then sub-element 2 is switched to behaviour B
        // and saved. The second purchase price entry must become price 14 at rate 7 and the total
        // 234. compareTo lets 14 and 14.00 both pass.
        DynamicObject rates = row("cad_stdratesetting", 1);
        rates.getDynamicObjectCollection("entryentity").get(0).set("stdrate", 7);
        Store.save(rates);
        FormView form = open("cad_subelement", 2L, "type", "002");
        form.setValue("costbehavior", "B", 0);
        form.invokeOperation("save");

        DynamicObject prices = row("cad_purprices", 1);
        DynamicObject fee = prices.getDynamicObjectCollection("entryentity").get(1);
        assertEquals(0, new BigDecimal("14").compareTo(fee.getBigDecimal("price")));
        assertEquals(0, new BigDecimal("7").compareTo(fee.getBigDecimal("rate")));
        assertEquals(0, new BigDecimal("234").compareTo(prices.getBigDecimal("amount")));
    }

    private static DynamicObject element(String number, String type) {
        // Builds an unsaved cad_element of element type 1; callers save it before opening the list
        // so it appears as node 4.
        DynamicObject element = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("cad_element");
        element.set("number", number);
        element.set("type", type);
        element.set("elementtype", 1L);
        return element;
    }

}
