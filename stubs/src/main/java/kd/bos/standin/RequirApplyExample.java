// Stand-in start: does the platform's part for one requirement bill. It seeds an org, a department, the
// user, the month bill type with its parameter, a business type with its default line type, then opens a
// new month requirement bill as that user, adds a row and prints what the form shows.
package kd.bos.standin;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

public class RequirApplyExample {

    public static void main(String[] args) {
        DynamicObject org = Store.add("bos_org", "number", "O1", "name", "华东采购中心");
        DynamicObject dept = Store.add("bos_org", "number", "D1", "name", "计划部", "parent", org);
        DynamicObject user = Store.add("bos_user", "number", "U1", "name", "张三", "mainorg", dept);
        DynamicObject billType = Store.add("bos_billtype", "id", 1868906708617803776L, "number", "pm_month", "name", "月度需求申请单");
        DynamicObject lineType = Store.add("bd_linetype", "number", "010", "name", "物料类");
        DynamicObject bizType = Store.add("bd_biztype", "number", "110", "name", "物料类采购", "defaultlinetype", lineType);
        Store.add("pm_billtypeparameter", "billtype", billType, "biztype", bizType);
        RequestContext.get().setCurrUserId((Long) user.getPkValue());
        RequestContext.get().setOrgId((Long) org.getPkValue());

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pm_requirapplybill");
        parameter.setCustomParam("billTypeForm", "pssc_requirapplymonthbill");
        FormView view = FormView.show(parameter, null);
        view.addRow("billentry");

        DynamicObject bill = view.getModel().getDataEntity();
        System.out.println("单据类型: " + bill.getString("billtype.name"));
        System.out.println("业务类型: " + bill.getString("biztype.name"));
        System.out.println("申请部门: " + bill.getString("dept.name"));
        for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
            System.out.println("第" + row.getInt("seq") + "行 需求组织: " + row.getString("entryorg.name")
                    + ", 行类型: " + row.getString("linetype.name"));
        }
    }
}
