/*
 * Checks BillQtyAndUnitHelper.getDesQtyConv for one material. A quantity in pieces is converted to
 * boxes using a record stored only in the box-to-pieces direction and rounded by the box unit. A
 * call with the same source and target unit, and a unit pair with no record, are checked
 * separately.
 */
package kd.scm.pssc.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.standin.Store;

class BillQtyAndUnitHelperTest {

    private DynamicObject pcs;
    private DynamicObject material;

    @BeforeEach
    void seed() {
        // The Store is emptied first so units and conversion records from an earlier test cannot
        // match.
        Store.clear();
        pcs = Store.add("bd_measureunits", "name", "个", "precision", 0, "precisionaccount", "1");
        material = Store.add("bd_material", "number", "M1");
    }

    /**
     * Stores a box unit with the given precision account and a record saying one box equals 10
     * pieces (numerator 10 over denominator 1), then converts qty pieces into boxes.
     */
    private BigDecimal toBox(String precisionAccount, String qty) {
        DynamicObject box = Store.add("bd_measureunits", "name", "箱", "precision", 0, "precisionaccount", precisionAccount);
        Store.add("bd_measureunitconv", "material", material, "srcunit", box, "desunit", pcs, "numerator", 10, "denominator", 1);
        return BillQtyAndUnitHelper.getDesQtyConv((Long) material.getPkValue(), pcs, new BigDecimal(qty), box);
    }

    @Test
    void convertsAgainstTheRecordsDirectionAndRoundsByTheTargetUnit() {
        // At precision 0 the quantity is divided by 10 and then rounded. With precision account 1,
        // 2.5 becomes 3 and 2.4 becomes 2; with 2, 2.9 becomes 2; with 3, 2.1 becomes 3.
        assertEquals(new BigDecimal("3"), toBox("1", "25"));
        assertEquals(new BigDecimal("2"), toBox("1", "24"));
        assertEquals(new BigDecimal("2"), toBox("2", "29"));
        assertEquals(new BigDecimal("3"), toBox("3", "21"));
    }

    @Test
    void sameUnitIsUnchangedAndAMissingConversionIsAnError() {
        BigDecimal qty = new BigDecimal("2.75");
        // For the same unit the same BigDecimal object comes back, so 2.75 is not rounded even
        // though the unit's precision is 0.
        assertSame(qty, BillQtyAndUnitHelper.getDesQtyConv((Long) material.getPkValue(), pcs, qty, pcs));
        DynamicObject kg = Store.add("bd_measureunits", "name", "千克", "precision", 2);
        // No record links pieces and kilograms in either direction, so the helper throws
        // KDBizException.
        assertThrows(KDBizException.class, () -> BillQtyAndUnitHelper.getDesQtyConv((Long) material.getPkValue(), pcs, qty, kg));
    }
}
