// Stand-in for the platform's data model: the form's bill, with metadata defaults, coercion of set
// values and change events sent to the form's plug-ins (none while in beginInit/endInit).
package kd.bos.standin;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.mvc.form.FormView;

public class Model implements IDataModel {

    private final MainEntityType type;
    private final FormView view;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private DynamicObject data;
    private int init;
    private boolean dataChanged;

    public Model(MainEntityType type, FormView view) {
        this.type = type;
        this.view = view;
    }

    /** A new bill: the metadata defaults and each entry's default rows. */
    public void createNewData() {
        data = new DynamicObject(type);
        applyDefaults(data, type);
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof EntryProp) {
                for (int i = 0; i < ((EntryProp) prop).getDefaultRows(); i++) {
                    newRow((EntryProp) prop);
                }
            }
        }
    }

    public void load(Object pk) {
        data = Store.find(type.getName(), pk);
    }

    public void setData(DynamicObject data) {
        this.data = data;
    }

    /** Sets the metadata defaults of a new record: literals, or $org, $user, $today. */
    public static void applyDefaults(DynamicObject record, DynamicObjectType recordType) {
        for (IDataEntityProperty prop : recordType.getProperties()) {
            Object def = ((DynamicProperty) prop).getDefaultValue();
            if ("$org".equals(def)) {
                def = RequestContext.get().getOrgId();
            } else if ("$user".equals(def)) {
                def = RequestContext.get().getCurrUserId();
            } else if ("$today".equals(def)) {
                def = Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant());
            }
            if (def != null) {
                record.set(prop.getName(), coerce((DynamicProperty) prop, def));
            }
        }
    }

    /** The value a field holds once set: a base-data id loads its record, numbers become the field's type. */
    public static Object coerce(DynamicProperty prop, Object value) {
        if (prop == null) {
            return value;
        }
        switch (prop.getType()) {
            case "basedata":
                return value == null || value instanceof DynamicObject ? value : Store.find(prop.getBaseEntityId(), value);
            case "decimal":
                return value == null ? BigDecimal.ZERO : value instanceof BigDecimal ? value : new BigDecimal(value.toString());
            case "long":
                return value == null ? 0L : new BigDecimal(value.toString()).longValue();
            case "int":
                return value == null ? 0 : new BigDecimal(value.toString()).intValue();
            case "bool":
                return value instanceof Boolean ? value : value != null && ("1".equals(value.toString()) || "true".equals(value.toString()));
            case "date":
            case "entry":
                return value;
            default:
                return value == null ? null : value.toString();
        }
    }

    private DynamicProperty property(String key) {
        return (DynamicProperty) type.findProperty(key);
    }

    private String entryOf(DynamicProperty prop) {
        return prop == null || prop.getParent() == type ? null : prop.getParent().getName();
    }

    private DynamicObject owner(DynamicProperty prop, int row) {
        String entry = entryOf(prop);
        if (entry == null) {
            return data;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    private int currentRow(String key) {
        String entry = entryOf(property(key));
        return entry == null ? 0 : getEntryCurrentRowIndex(entry);
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * The includeEntry argument is ignored in this stub, which always returns the whole bill with
     * its entry rows; the platform's model makes sure the entry rows are loaded only when
     * includeEntry is true.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, currentRow(key));
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject owner = owner(property(key), row);
        return owner == null ? null : owner.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, currentRow(key));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicProperty prop = property(key);
        DynamicObject owner = owner(prop, row);
        if (owner == null) {
            return;
        }
        Object oldValue = owner.get(key);
        Object newValue = coerce(prop, value);
        owner.set(key, newValue);
        dataChanged = true;
        if (init == 0 && prop != null) {
            ChangeData change = new ChangeData(owner, entryOf(prop) == null ? 0 : row, oldValue, newValue);
            view.fire(p -> p.propertyChanged(new PropertyChangedArgs(prop, new ChangeData[] {change})));
        }
    }

    @Override
    public void beginInit() {
        init++;
    }

    @Override
    public void endInit() {
        init--;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryEntity(entryKey).get(row);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    private int newRow(EntryProp entry) {
        DynamicObjectCollection rows = getEntryEntity(entry.getName());
        DynamicObject row = rows.addNew();
        applyDefaults(row, entry.getItemType());
        row.set("seq", rows.size());
        return rows.size() - 1;
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return batchCreateNewEntryRow(entryKey, 1)[0];
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        EntryProp entry = (EntryProp) type.getProperty(entryKey);
        int[] indexes = new int[count];
        RowDataEntity[] rows = new RowDataEntity[count];
        for (int i = 0; i < count; i++) {
            indexes[i] = newRow(entry);
            rows[i] = new RowDataEntity(indexes[i], getEntryRowEntity(entryKey, indexes[i]));
        }
        dataChanged = true;
        view.fire(p -> p.afterAddRow(new AfterAddRowEventArgs(entry, rows)));
        return indexes;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        dataChanged = true;
    }

    @Override
    public boolean isDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }
}
