/*
 * Feeds maps shaped like import rows through a new form's importData, then checks the stored bills
 * and the returned error messages. Each test seeds the shared fixtures, grants the fixture user
 * the fixture org for this bill, and adds two units and two materials: M1, with a BOX aux unit at
 * 10 PCS per BOX, and M2, which is disposable and has no aux unit. Base data in the maps is named
 * by number, or by id where a map is given directly. An empty error list means the bill was
 * stored.
 */
package kd.scmc.pm.formplugin.reqapply;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;
import kd.scmc.pm.formplugin.Fixtures;

class RequirApplyBillImportTest {

    private DynamicObject pcs;
    private DynamicObject box;

    @BeforeEach
    void seed() {
        Fixtures.seed();
        Store.add("perm_userorg", "user", Fixtures.user.getPkValue(), "entity", "pm_requirapplybill", "org", Fixtures.org.getPkValue(),
                "viewtype", "15");
        pcs = Store.add("bd_measureunits", "number", "PCS", "precision", 0);
        box = Store.add("bd_measureunits", "number", "BOX", "precision", 1);
        DynamicObject m1 = Store.add("bd_material", "number", "M1", "name", "螺钉", "baseunit", pcs, "auxptyunit", box);
        Store.add("bd_material", "number", "M2", "name", "备件", "baseunit", pcs, "isdisposable", true);
        Store.add("bd_measureunitconv", "material", m1, "srcunit", box, "desunit", pcs, "numerator", 10, "denominator", 1);
    }

    /**
     * Turns key-value pairs into a row map, wrapping each String as a number reference map; other
     * values pass as given. An odd count of arguments makes the last lookup run past the end and
     * throw.
     */
    private static Map<String, Object> values(Object... pairs) {
        Map<String, Object> values = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], pairs[i + 1] instanceof String ? Collections.singletonMap("number", pairs[i + 1]) : pairs[i + 1]);
        }
        return values;
    }

    /**
     * A bill naming its org and bill type by number, with its rows in a mutable list.
     */
    private static Map<String, Object> bill(String org, String billType, Object... rows) {
        return values("org", org, "billtype", billType, "billentry", new ArrayList<>(Arrays.asList(rows)));
    }

    /**
     * Imports one bill through a new form and returns its error messages.
     */
    private static List<String> importBills(Map<String, Object> bill) {
        return Fixtures.open("pm_requirapplybill", null).importData(Collections.singletonList(bill));
    }

    /**
     * Row 1 gives M1 in BOX, row 2 only a quantity, row 3 the disposable M2 with a typed name. The
     * stored bill gets billcretype 1, status A and the fixture business type; its rows get the
     * fixture org and line type, names from the material unless typed, base quantities of 2 BOX ×
     * 10 = 20 and 3 PCS, and the bill's biztime as request date.
     */
    @Test
    void anImportedBillIsCompletedFromItsBaseData() {
        Date biztime = new Date(1800000000000L);
        Map<String, Object> disposable = values("materialmasterid", "M2", "qty", new BigDecimal("3"));
        // Put in after values() so the text stays a plain string instead of being wrapped as a
        // number reference.
        disposable.put("materialname", "定制备件");
        Map<String, Object> bill = bill("O1", "M", values("materialmasterid", "M1", "unit", "BOX", "qty", new BigDecimal("2")),
                values("qty", new BigDecimal("1")), disposable);
        bill.put("biztime", biztime);
        assertTrue(importBills(bill).isEmpty());
        List<DynamicObject> stored = Store.select("pm_requirapplybill");
        assertEquals(1, stored.size());
        DynamicObject imported = stored.get(0);
        assertEquals("1", imported.get("billcretype"));
        assertEquals("A", imported.get("billstatus"));
        assertEquals(Fixtures.bizType.getPkValue(), imported.get("biztype_id"));
        DynamicObject first = imported.getDynamicObjectCollection("billentry").get(0);
        assertEquals(Fixtures.org.getPkValue(), imported.getDynamicObjectCollection("billentry").get(1).get("entryorg_id"));
        DynamicObject third = imported.getDynamicObjectCollection("billentry").get(2);
        assertEquals(Fixtures.lineType.getPkValue(), first.get("linetype_id"));
        assertEquals(Fixtures.org.getPkValue(), third.get("entryorg_id"));
        assertEquals("螺钉", first.get("materialname"));
        assertEquals("定制备件", third.get("materialname"));
        assertEquals(box.getPkValue(), first.get("auxunit_id"));
        assertEquals(pcs.getPkValue(), first.get("baseunit_id"));
        assertEquals(pcs.getPkValue(), third.get("unit_id"));
        assertEquals(0, new BigDecimal("20").compareTo(first.getBigDecimal("baseqty")));
        assertEquals(0, new BigDecimal("3").compareTo(third.getBigDecimal("baseqty")));
        assertEquals(biztime, first.get("reqdate"));
    }

    @Test
    void billsOutsideThePermittedOrgsOrOfAnotherFormAreNotImported() {
        DynamicObject o2 = Store.add("bos_org", "number", "O2");
        assertEquals(Collections.singletonList("需求组织“O2”不在用户权限范围内。"), importBills(bill("O2", "M")));
        assertEquals(Collections.singletonList("需求组织“" + o2.getPkValue() + "”不在用户权限范围内。"),
                importBills(values("org", Collections.singletonMap("id", o2.getPkValue()), "billtype", "M")));
        Store.add("bos_billtype", "number", "PO", "billformid", Store.add("bos_formmeta", "id", "pm_purapplybill"));
        assertEquals(Collections.singletonList("单据类型不符无法导入"), importBills(bill("O1", "PO")));
        assertTrue(Store.select("pm_requirapplybill").isEmpty());
    }

    @Test
    void aRowWhoseWbsBelongsToAnotherProjectStopsTheImport() {
        Store.add("bd_project", "number", "P1");
        Store.add("bd_wbs", "number", "W2", "project", Store.add("bd_project", "number", "P2"));
        assertEquals(Collections.singletonList("1: WBS与项目号不一致，不允许导入。"),
                importBills(bill("O1", "M", values("materialmasterid", "M1", "project", "P1", "wbs", "W2"))));
        assertTrue(Store.select("pm_requirapplybill").isEmpty());
    }
}
