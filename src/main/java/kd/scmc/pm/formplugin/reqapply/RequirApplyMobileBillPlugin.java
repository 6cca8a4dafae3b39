/*
 * Restricts the organisation picker on the mobile requirement application form. The plugin
 * registers itself as the F7 listener on the org field, and when that picker opens it passes
 * orgFuncId "15", the same function code the import plugin uses for organisation permission.
 */
package kd.scmc.pm.formplugin.reqapply;

import java.util.EventObject;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

/**
 * 需求申请-移动端表单插件
 *
 */
public class RequirApplyMobileBillPlugin extends AbstractMobBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit org = this.getView().getControl("org");
        // The listener is attached only when the layout actually contains an org control.
        if (org != null) {
            org.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if ("org".equals(key)) {
            FormShowParameter showParameter = e.getFormShowParameter();
            showParameter.setCustomParam("orgFuncId", "15");
        }
    }
}
