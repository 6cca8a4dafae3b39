package kd.scmc.pm.formplugin;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Store;

/**
 * Base data of a requirement bill, seeded afresh for each test, and forms opened as the platform does.
 */
public final class Fixtures {

    public static final long MONTH_TYPE = 1868906708617803776L;
    public static final long YEAR_TYPE = 1868906308766414848L;

    public static DynamicObject org;
    public static DynamicObject dept;
    public static DynamicObject user;
    public static DynamicObject lineType;
    public static DynamicObject bizType;

    private Fixtures() {
    }

    /** An org O1 with department D1, the current user (main org D1), the year and month bill types, the
     *  month type's parameter naming business type 110, whose default line type is 010. */
    public static void seed() {
        Store.clear();
        org = Store.add("bos_org", "number", "O1", "name", "华东采购中心");
        dept = Store.add("bos_org", "number", "D1", "name", "计划部", "parent", org);
        user = Store.add("bos_user", "number", "U1", "name", "张三", "mainorg", dept);
        DynamicObject form = Store.add("bos_formmeta", "id", "pm_requirapplybill");
        DynamicObject month = Store.add("bos_billtype", "id", MONTH_TYPE, "number", "M", "name", "月度需求申请单", "billformid", form);
        Store.add("bos_billtype", "id", YEAR_TYPE, "number", "Y", "name", "年度需求申请单", "billformid", form);
        lineType = Store.add("bd_linetype", "number", "010", "name", "物料类");
        bizType = Store.add("bd_biztype", "number", "110", "name", "物料类采购", "defaultlinetype", lineType,
                "linetypes", Store.rows("linetype", lineType));
        Store.add("pm_billtypeparameter", "billtype", month, "biztype", bizType, "biztypes", Store.rows("biztype", bizType));
        login(user, org);
    }

    public static void login(DynamicObject user, DynamicObject org) {
        RequestContext.get().setCurrUserId((Long) user.getPkValue());
        RequestContext.get().setOrgId(org == null ? 0L : (Long) org.getPkValue());
    }

    /** The records the selector of the field lists on the row, or null when a plug-in cancelled it. */
    public static List<Object> listed(FormView view, String key, int row) {
        ListShowParameter selector = ((BasedataEdit) view.getControl(key)).openF7(row);
        return selector == null ? null
                : ((ListView) FormView.show(selector, view)).getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    /** Opens a form: new with the custom params given as key, value pairs, or the stored bill of pk. */
    public static FormView open(String formId, Object pk, Object... params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pk);
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        return FormView.show(parameter, null);
    }
}
