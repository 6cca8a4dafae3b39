// Stand-in for the platform's base-data field editor with its selector (F7).
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends FieldEdit {

    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private final List<AfterF7SelectListener> afterF7SelectListeners = new ArrayList<>();

    public BasedataEdit(String key, IFormView view, DynamicProperty property) {
        super(key, view, property);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        afterF7SelectListeners.add(listener);
    }

    private String entryKey() {
        return getProperty().getParent() instanceof MainEntityType ? null : getProperty().getParent().getName();
    }

    /**
     * User action: open the selector on a row; returns its list parameter, or null when a plug-in cancelled.
     * A field whose metadata names an orgRelation (field, fromtype, totype, directtype) passes it on.
     */
    public ListShowParameter openF7(int row) {
        if (entryKey() != null) {
            getView().getModel().setEntryCurrentRowIndex(entryKey(), row);
        }
        // The stub returns this parameter to the caller and never opens a selector page, unlike
        // the platform, which shows the list form.
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(getProperty().getBaseEntityId());
        JsonNode relation = getProperty().getSettings().path("orgRelation");
        if (!relation.isMissingNode()) {
            DynamicObject from = (DynamicObject) getView().getModel().getValue(relation.path("field").asText(), row);
            HashMap<String, Object> orgRelation = new HashMap<>();
            orgRelation.put("orgpkid", from == null ? 0L : from.getPkValue());
            orgRelation.put("fromtype", relation.path("fromtype").asText());
            orgRelation.put("totype", relation.path("totype").asText());
            orgRelation.put("directtype", relation.path("directtype").asText());
            parameter.setCustomParam("orgRelation", orgRelation);
        }
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(this, getProperty(), parameter, row, "click");
        beforeF7SelectListeners.forEach(l -> l.beforeF7Select(e));
        if (e.isCancel()) {
            return null;
        }
        parameter.getListFilterParameter().getQFilters().addAll(e.getCustomQFilters());
        return parameter;
    }

    /** User action: pick records in the opened selector; several fill consecutive rows, added as needed. */
    public void pick(int row, Object... pks) {
        IDataModel model = getView().getModel();
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        for (int i = 0; i < pks.length; i++) {
            if (entryKey() != null && row + i >= model.getEntryRowCount(entryKey())) {
                model.createNewEntryRow(entryKey());
            }
            model.setValue(getKey(), pks[i], row + i);
            selected.add(new ListSelectedRow(pks[i]));
        }
        AfterF7SelectEvent e = new AfterF7SelectEvent(this, row, selected);
        afterF7SelectListeners.forEach(l -> l.afterF7Select(e));
    }
}
