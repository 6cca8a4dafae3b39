/*
 * Pushes the given pssc_mytask records to a src_project bill through the conversion service, then
 * shows the result on the calling view. Each id in taskIds becomes one selected row. The view's
 * own show parameters supply sourcetype and srctype, and the operation key travels with them as a
 * custom parameter. On success the generated bill is opened; otherwise the conversion report is
 * shown.
 */
package kd.scm.pssc.common.utils;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IFormView;
import kd.bos.form.operate.botp.Push;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

/**
 * 采购任务下推寻源
 */
public class TaskBotpDispatchUtils {

    /**
     * 按寻源规则下推任务（带页面的寻源方式、寻源类型和操作），成功打开生成的单据，否则显示下推结果
     */
    public static void doPush(IFormView view, Object[] taskIds, String opKey) {
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber("pssc_mytask");
        args.setTargetEntityNumber("src_project");
        // Rights are not checked and the target is not saved, so the opened bill is a new unsaved
        // one; the conversion report is built for the failure branch.
        args.setHasRight(false);
        args.setAutoSave(false);
        args.setBuildConvReport(true);
        args.setSelectedRows(Arrays.stream(taskIds).map(ListSelectedRow::new).collect(Collectors.toList()));
        // A missing value is skipped, because String.valueOf(null) would otherwise send the text
        // "null"; present values are passed as strings, e.g. a source type id.
        for (String key : new String[] {"sourcetype", "srctype"}) {
            Object value = view.getFormShowParameter().getCustomParam(key);
            if (value != null) {
                args.addCustomParam(key, String.valueOf(value));
            }
        }
        args.addCustomParam("opkey", opKey);
        ConvertOperationResult result = ConvertServiceHelper.push(args);
        if (result.isSuccess()) {
            Push.showTargetBill(view, args, result, false);
        } else {
            Push.showReport(view, args, result);
        }
    }
}
