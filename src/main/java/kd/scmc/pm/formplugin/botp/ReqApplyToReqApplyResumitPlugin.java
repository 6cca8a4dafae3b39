/*
 * Filters which source entries a requirement-to-requirement push may take, depending on whether
 * the option carries a resubmit variable. With it, only entries whose auditoption is 2 on bills
 * with closestatus A are allowed; without it, only entries whose auditoption is not 2. Each branch
 * adds its filter, sets the same condition as the custom filter expression, and attaches a
 * matching description.
 */
package kd.scmc.pm.formplugin.botp;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.orm.query.QFilter;

/**
 * <p>
 * 需求申请单下推需求申请单时，按是否重新提交过滤分录的插件
 */
public class ReqApplyToReqApplyResumitPlugin extends AbstractConvertPlugIn {

    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e){
        List<QFilter> custQFilters=e.getCustQFilters();
        // Only the presence of resubmit counts, not its value.
        boolean resubmit=this.getOption().containsVariable("resubmit");
        if(resubmit){
            QFilter qFilter=new QFilter("billentry.auditoption", "=", "2");
            qFilter.and("closestatus", "=", "A");
            custQFilters.add(qFilter);
            String noUsefulFilterExpression = qFilter.toCurrentString();
            e.setCustFilterExpression(noUsefulFilterExpression);
            e.setCustFilterDesc(ResManager.loadKDString("允许将单据“关闭状态”为“正常”，分录行“审批意见”为“驳回”，“行终止状态”为“正常”的数据进行“重新提交”。",
                    "ReqApplyToReqApplyResumitPlugin_0", "scm-pssc-formplugin", new Object[0]));
        }else{
            QFilter qFilter=new QFilter("billentry.auditoption", "!=", "2");
            custQFilters.add(qFilter);
            String noUsefulFilterExpression = qFilter.toCurrentString();
            e.setCustFilterExpression(noUsefulFilterExpression);
            e.setCustFilterDesc(ResManager.loadKDString("允许将分录“审批意见”为“同意”或者为“空”的数据进行下推操作。",
                    "ReqApplyToReqApplyResumitPlugin_1", "scm-pssc-formplugin", new Object[0]));
        }
    }

}
