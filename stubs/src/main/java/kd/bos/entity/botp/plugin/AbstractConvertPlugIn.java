// Stand-in for the platform's conversion plug-in: the events of a push, each empty until overridden.
package kd.bos.entity.botp.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildGroupModeEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;

/**
 * Each event method is empty; initialize stores the rule, option and target type that the getters
 * return.
 */
public abstract class AbstractConvertPlugIn {

    private ConvertRuleElement rule;
    private OperateOption option;
    private MainEntityType tgtMainType;

    /** Called by the push before any event. */
    public void initialize(ConvertRuleElement rule, OperateOption option, MainEntityType tgtMainType) {
        this.rule = rule;
        this.option = option;
        this.tgtMainType = tgtMainType;
    }

    public ConvertRuleElement getRule() {
        return rule;
    }

    public OperateOption getOption() {
        return option;
    }

    public MainEntityType getTgtMainType() {
        return tgtMainType;
    }

    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
    }

    public void beforeBuildGroupMode(BeforeBuildGroupModeEventArgs e) {
    }

    public void afterConvert(AfterConvertEventArgs e) {
    }
}
