/*
 * Abstract base list plugin that reloads the "billlistap" list each time the "tabap" tab changes.
 * registerListener hooks itself onto the tab only when that control exists. tabSelected does
 * nothing for tracker or home parent forms, or when page cache "forRelation" is "true". Otherwise
 * it marks the bill-number filter as pending and then clears the selection and refreshes.
 */
package kd.scm.pssc.formplugin.list;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * Pssc自定义通用的列表基类
 */
abstract class PsscBosListPlugin extends AbstractListPlugin implements TabSelectListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = this.getControl("tabap");
        if (tab != null) tab.addTabSelectListener(this);
    }

    /**
     * 切换tab页时，重新刷新列表
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String parentFormId = this.getView().getFormShowParameter().getParentFormId();
        if ("botp_lookuptracker".equals(parentFormId) || "pbd_businesstracker".equals(parentFormId) || "pm_apphome".equals(parentFormId)){
            return;
        }
        Object forRelation = this.getPageCache().get("forRelation");
        if ("true".equals(forRelation)) {
            return;
        }
        //控制增加订单关联查询的逻辑
        BillList billlistap = this.getControl("billlistap");
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object billnums = customParams.get("billnos");
        String billnos = this.getView().getPageCache().get("billnos");
        //具体业务参数
        if (billnums != null) {
            List<String> numbers = SerializationUtils.fromJsonStringToList(String.valueOf(billnums), String.class);
            // The "billnos" cache is set to "1" only while it is blank; the subclass filter then
            // applies the number filter once and moves the flag to "2", so later tab switches do
            // not apply it again.
            if (numbers != null && numbers.size() > 0 && StringUtils.isBlank(billnos)) {
                this.getView().getPageCache().put("billnos", "1");
            }
        }
        billlistap.clearSelection();
        billlistap.refreshData();
    }
}
