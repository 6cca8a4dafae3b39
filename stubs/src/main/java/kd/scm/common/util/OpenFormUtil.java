// Stand-in for the sibling module's form opener.
package kd.scm.common.util;

import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class OpenFormUtil {

    public static void openBillPage(IFormView view, String formId, Object pkId, BillOperationStatus status, ShowType showType,
            Map<String, Object> params, CloseCallBack closeCallBack) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pkId);
        parameter.setStatus(OperationStatus.valueOf(status.name()));
        parameter.getOpenStyle().setShowType(showType);
        if (params != null) {
            parameter.getCustomParams().putAll(params);
        }
        parameter.setCloseCallBack(closeCallBack);
        view.showForm(parameter);
    }
}
