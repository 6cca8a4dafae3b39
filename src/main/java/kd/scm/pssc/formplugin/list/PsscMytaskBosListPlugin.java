/*
 * Filters purchase task lists (pssc_mytask and pssc_taskmanage) into tabs by handlestatus.
 * beforeBindData hides or shows tabs depending on entity and parent form, and activates "all" once
 * when opened with "frombussiness". setFilter lets an incoming "id in" filter stand alone for
 * tracker and home parents; otherwise, unless an advanced handlestatus filter is present, it adds
 * the current tab's status filter from getCustomFilter. getCustomFilter also adds a one-time
 * bill-number filter driven by the "billnos" page cache, which it shares with the base class.
 */
package kd.scm.pssc.formplugin.list;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.container.Tab;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;

/**
 * pssc_mytask bos 列表插件
 */
public class PsscMytaskBosListPlugin extends PsscBosListPlugin {
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        BillList billlist = this.getControl("billlistap");
        String entityId = billlist.getEntityId();
        String parentFormId = this.getView().getFormShowParameter().getParentFormId();
        //去掉待下达采购任务
        if ("pssc_mytask".equals(entityId)) {
            //去掉待下达
            this.getView().setVisible(false, new String[]{"toallocate"});
            // For pssc_mytask opened from a tracker or home form, the whole tab strip is hidden as
            // well.
            if ("botp_lookuptracker".equals(parentFormId) || "pbd_businesstracker".equals(parentFormId) || "pm_apphome".equals(parentFormId)) {
                //我的下拉列表隐藏
                this.getView().setVisible(false, new String[]{"tabap"});
            }
        } else if ("pssc_taskmanage".equals(entityId) && "pbd_businesstracker".equals(parentFormId)) {
            //从业务跟踪打开时隐藏页签
            this.getView().setVisible(false, new String[]{"tabap"});
        } else {
            // Covers every other case, including pssc_taskmanage opened from any parent other than
            // the business tracker.
            this.getView().setVisible(true, new String[]{"toallocate"});
        }
        //关联帮助，根据来源单据，选中我的任务的tab页
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams == null) return;
        if ("pssc_mytask".equals(entityId)) {
            // remove consumes the parameter, and the "frombussiness" cache flag limits the "all"
            // activation to once per page.
            Object frombussiness = customParams.remove("frombussiness");
            String fromcache = this.getPageCache().get("frombussiness");
            if (frombussiness != null && StringUtils.isBlank(fromcache)) {
                this.getPageCache().put("frombussiness", "1");
                Tab tabap = this.getControl("tabap");
                tabap.activeTab("all");
            }
        }
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        String parentFormId = this.getView().getFormShowParameter().getParentFormId();
        List<QFilter> qFilters = e.getQFilters();
        if ("botp_lookuptracker".equals(parentFormId) || "pbd_businesstracker".equals(parentFormId) || "pm_apphome".equals(parentFormId) || "pssc_apphome".equals(parentFormId)) {
            // The string test separates a top-level "id in" filter from a joined one such as
            // "entry.id in". On a match the tab is set to "all" and no status filter is added, so
            // the passed ids show whatever their status.
            if (qFilters.toString().contains("id in") && !qFilters.toString().contains(".id in")) {
                Tab tab = this.getControl("tabap");
                tab.selectTab("all");
                if ("pssc_apphome".equals(parentFormId)) {
                    // "forRelation" makes the base tabSelected skip refreshing while the tab strip
                    // is hidden.
                    this.getPageCache().put("forRelation", "true");
                    this.getView().setVisible(false, new String[]{"tabap"});
                }
                return;
            }
        }
        boolean isAdvancedFilter = false;
        //说明是从界面上触发的此事件
        if (this.getPageCache().get("isfrompage") == null) this.getPageCache().put("isfrompage", "true");
        //使用高级筛选，去掉其他筛选条件
        for (QFilter filter : qFilters) {
            String property = filter.getProperty();
            if ("handlestatus".equals(property)) {
                isAdvancedFilter = true;
                break;
            }
        }
        //如果isAdvancedFilter为true说明使用了高级筛选，去掉我的操作下拉列表
        if (isAdvancedFilter) {
            this.getView().setVisible(false, new String[]{"tabap"});
        } else {
            this.getView().setVisible(true, new String[]{"tabap"});
            if (this.getPageCache().get("isfrompage") == null)
                this.getPageCache().put("isfrompage", "false");
            // A null filter (the "all" tab on pssc_taskmanage with no pending bill numbers) adds
            // no custom condition.
            QFilter qFilter = getCustomFilter();
            if (qFilter != null){
                e.getCustomQFilters().add(qFilter);
            }
        }
    }


    /**
     * 根据处理状态获取对应的页签
     */
    private String getTabByStatus(String status) {
        // Maps statuses A to F onto tab keys; anything else, including "G", gives "all".
        String tabname;
        switch (status) {
            case "A":
                tabname = "toallocate";
                break;
            case "B":
                tabname = "pendprocess";
                break;
            case "C":
                tabname = "source";
                break;
            case "D":
                tabname = "partorder";
                break;
            case "E":
                tabname = "ordered";
                break;
            case "F":
                tabname = "terminated";
                break;
            default:
                tabname = "all";
                break;
        }
        return tabname;
    }

    /**
     * 基于当前的tab页位置来增加不同状态下的查询条件实现过滤
     */
    private QFilter getCustomFilter() {
        QFilter qFilter = null;
        Tab tab = this.getControl("tabap");
        String currentTab = tab.getCurrentTab();
        // A missing or empty current tab falls back to "pendprocess", which is status B.
        String defaultTabKey = currentTab != null && !currentTab.isEmpty() ? currentTab : "pendprocess";
        BillList billlist = this.getControl("billlistap");
        String entityId = billlist.getEntityId();
        //去掉待下达采购任务选中状态，后切换页签
        if ("toallocate".equals(defaultTabKey) && "pssc_mytask".equals(entityId)) {
            defaultTabKey = "pendprocess";
        }
        switch (defaultTabKey) {
            case "toallocate":
                qFilter = new QFilter("handlestatus", "=", "A");
                break;
            case "pendprocess":
                qFilter = new QFilter("handlestatus", "=", "B");
                break;
            case "source":
                qFilter = new QFilter("handlestatus", "=", "C");
                break;
            case "partorder":
                qFilter = new QFilter("handlestatus", "=", "D");
                break;
            case "ordered":
                qFilter = new QFilter("handlestatus", "=", "E");
                break;
            case "terminated":
                qFilter = new QFilter("handlestatus", "=", "F");
                break;
            case "suspend":
                qFilter = new QFilter("handlestatus", "=", "G");
                break;
            case "all":
                // On pssc_mytask, "all" excludes status A; other entities get no status condition
                // here.
                if ("pssc_mytask".equals(entityId)) {
                    qFilter = new QFilter("handlestatus", "!=", "A");
                }

                break;
        }
        //控制增加订单关联查询的逻辑
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object billnums = customParams.get("billnos");
        //具体业务参数
        if (billnums != null) {
            List<String> numbers = SerializationUtils.fromJsonStringToList(String.valueOf(billnums), String.class);
            String billnos = this.getView().getPageCache().get("billnos");
            // Applies only while the cache is "1", as set by the base tabSelected. For example,
            // two numbers on the pendprocess tab give handlestatus = B AND number in both; the
            // flag then becomes "2" so the restriction is applied once.
            if (numbers != null && numbers.size() > 0 && StringUtils.equals(billnos, "1")) {
                if (qFilter == null) {
                    qFilter = new QFilter("number", "in", numbers);
                } else {
                    qFilter.and(new QFilter("number", "in", numbers));
                }
                this.getView().getPageCache().put("billnos", "2");
            }
        }
        return qFilter;
    }

}
