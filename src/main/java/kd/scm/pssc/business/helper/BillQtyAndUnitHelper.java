/*
 * Converts quantities between measurement units for one material, using bd_measureunitconv rows
 * that say one srcunit equals numerator/denominator desunit. getDesQtyConv first tries the record
 * in the asked direction, then the reverse record inverted, and throws when neither exists.
 * Rounding follows the target unit, combining getPrecision and getPrecisionType.
 */
package kd.scm.pssc.business.helper;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 数量与计量单位换算
 */
public class BillQtyAndUnitHelper {

    /**
     * 按物料的单位换算关系（bd_measureunitconv：1个srcunit = numerator/denominator个desunit）把数量从源单位换算到目标单位，
     * 按目标单位的精度和舍入方式取整；同一单位时数量不变
     */
    public static BigDecimal getDesQtyConv(Long materialId, DynamicObject srcUnit, BigDecimal qty, DynamicObject desUnit) {
        // A null quantity or unit, or source and target being the same unit, returns the quantity
        // unchanged without any query.
        if (qty == null || srcUnit == null || desUnit == null || srcUnit.getPkValue().equals(desUnit.getPkValue())) {
            return qty;
        }
        DynamicObject conv = getConv(materialId, srcUnit.getPkValue(), desUnit.getPkValue());
        if (conv != null) {
            // Forward record example: box to piece with numerator 12 and denominator 1, so 2 boxes
            // becomes 2*12/1 = 24 pieces, scaled to the piece unit's precision.
            return qty.multiply(conv.getBigDecimal("numerator"))
                    .divide(conv.getBigDecimal("denominator"), getPrecision(desUnit), getPrecisionType(desUnit));
        }
        // When only the opposite record exists, it is read backwards. With box-to-piece 12/1 and a
        // request for piece to box, 24 pieces becomes 24*1/12 = 2 boxes.
        conv = getConv(materialId, desUnit.getPkValue(), srcUnit.getPkValue());
        if (conv == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("物料没有“%1$s”到“%2$s”的单位换算关系。",
                    "BillQtyAndUnitHelper_0", "scm-pssc-formplugin"), srcUnit.getString("name"), desUnit.getString("name")));
        }
        return qty.multiply(conv.getBigDecimal("denominator"))
                .divide(conv.getBigDecimal("numerator"), getPrecision(desUnit), getPrecisionType(desUnit));
    }

    private static DynamicObject getConv(Long materialId, Object srcUnitId, Object desUnitId) {
        QFilter filter = new QFilter("material", "=", materialId);
        filter.and("srcunit", "=", srcUnitId).and("desunit", "=", desUnitId);
        List<DynamicObject> convs = QueryServiceHelper.query("bd_measureunitconv", "numerator,denominator", filter.toArray());
        // Only the first matching row is used if several records share material, source and
        // target.
        return convs.isEmpty() ? null : convs.get(0);
    }

    /**
     * 单位精度
     */
    public static int getPrecision(DynamicObject unit) {
        return unit.getInt("precision");
    }

    /**
     * 单位舍入方式：1四舍五入，2舍位，3进位
     */
    public static int getPrecisionType(DynamicObject unit) {
        // "2" truncates and "3" rounds away from zero. Any other value, including null, falls back
        // to half-up.
        String precisionAccount = unit.getString("precisionaccount");
        if ("2".equals(precisionAccount)) {
            return BigDecimal.ROUND_DOWN;
        }
        return "3".equals(precisionAccount) ? BigDecimal.ROUND_UP : BigDecimal.ROUND_HALF_UP;
    }
}
