// Stand-in for the platform's field editor: the control of one field.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    private final DynamicProperty property;
    private boolean mustInput;

    public FieldEdit(String key, IFormView view, DynamicProperty property) {
        super(key, view);
        this.property = property;
    }

    public DynamicProperty getProperty() {
        return property;
    }

    public LocaleString getDisplayName() {
        return property.getDisplayName();
    }

    public boolean isMustInput() {
        return mustInput;
    }

    /**
     * The stub only stores the flag, unlike the platform's editor, which marks the field as
     * required on the client.
     */
    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
