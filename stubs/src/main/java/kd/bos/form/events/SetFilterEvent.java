// Stand-in for the platform's event that gathers a list's filters before it queries its rows.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {

    private final List<QFilter> qFilters;
    private final List<QFilter> customQFilters = new ArrayList<>();
    private final QFilter mainOrgQFilter;

    public SetFilterEvent(Object source, List<QFilter> qFilters, QFilter mainOrgQFilter) {
        super(source);
        this.qFilters = qFilters;
        this.mainOrgQFilter = mainOrgQFilter;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public QFilter getMainOrgQFilter() {
        return mainOrgQFilter;
    }
}
