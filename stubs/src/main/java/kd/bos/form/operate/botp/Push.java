// Stand-in for the platform's push pages: the conversion report, or the generated bill.
package kd.bos.form.operate.botp;

import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

public class Push {

    /** Opens the report page (botp_report) with the report's text under "report". */
    public static void showReport(IFormView view, PushArgs args, ConvertOperationResult result) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("botp_report");
        parameter.setCustomParam("report", result.getMessage());
        view.showForm(parameter);
    }

    /** Opens the first generated bill: the saved one, or the unsaved one from its cache page. */
    public static void showTargetBill(IFormView view, PushArgs args, ConvertOperationResult result, boolean newTab) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(args.getTargetEntityNumber());
        if (result.getTargetBillIds().isEmpty()) {
            parameter.setCustomParam("botp_cachepageid", result.getCachePageIds().get(0));
        } else {
            parameter.setPkId(result.getTargetBillIds().iterator().next());
        }
        view.showForm(parameter);
    }
}
