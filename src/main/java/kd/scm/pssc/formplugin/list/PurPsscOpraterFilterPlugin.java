/*
 * Restricts the list's rows by operator-group isolation. It returns early when the query already
 * carries a non-null id condition. Otherwise it builds a share filter from fixed task-management
 * settings, the current user and the main-organization ids, and appends that filter to the query
 * filters. If the helper throws a business exception, the exception is logged and the list keeps
 * only its existing filters.
 */
package kd.scm.pssc.formplugin.list;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.scm.common.util.OperatorGroupFilterHelper;

/**
 * 列表按业务组隔离追加过滤条件的插件
 */
public class PurPsscOpraterFilterPlugin extends AbstractListPlugin {

    private static final Log log = LogFactory.getLog(PurPsscOpraterFilterPlugin.class);
    private static final String PSSC_APPID = "eae607fb000143ac";

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        //已按id过滤时不再追加业务组隔离条件
        for (QFilter qf : qFilters) {
            // A single non-null id condition is enough to skip isolation, so a list opened for
            // specific ids is not narrowed any further.
            if (null != qf && "id".equals(qf.getProperty()) && null != qf.getValue()) return;
        }
        List<Long> orgIds;
        // When there is no main-organization filter, the helper receives null org ids; otherwise
        // that filter's value is cast to a list of ids.
        if(e.getMainOrgQFilter() == null){
            orgIds = null;
        }
        else {
            orgIds = (List<Long>) e.getMainOrgQFilter().getValue();
        }
        String entityId = "pssc_taskmanage";
        String appId = PSSC_APPID;
        String appParamKey = "foperatorgroupisolate";
        String operGrpType = "CGZ";
        String viewType = "15";
        Long userId = RequestContext.get().getCurrUserId();
        String operatorgroupKey = "purgroup";
        String operatorKey = "handler";
        try {
            QFilter filter = OperatorGroupFilterHelper.getQFilterForShare(appId, entityId, appParamKey, operGrpType, viewType, userId, orgIds, operatorgroupKey, operatorKey);
            e.getQFilters().add(filter);
        } catch (KDBizException ex) {
            log.error(ex.getMessage(), ex);
        }
    }

}
