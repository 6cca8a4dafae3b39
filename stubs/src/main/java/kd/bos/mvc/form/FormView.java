// Stand-in for the platform's form view: opens a form from its metadata, creates the plug-ins listed there,
// fires their events and records what a user would see. Methods marked "User action" let the example and the
// tests act as a user.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BeforeBatchFillEntryArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.standin.Model;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Operations;
import kd.bos.standin.Store;

public class FormView implements IFormView {

    private static final Map<String, FormView> PAGES = new HashMap<>();
    private static int pageCount;

    protected final FormShowParameter parameter;
    private final FormView parent;
    private final String pageId = "page" + (++pageCount);
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, String> pageCache = new HashMap<>();
    private final List<String> notifications = new ArrayList<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final List<Object[]> confirms = new ArrayList<>();
    private final List<FormView> shownForms = new ArrayList<>();
    private Model model;
    private Object returnData;
    private boolean closed;

    protected FormView(FormShowParameter parameter, FormView parent) {
        this.parameter = parameter;
        this.parent = parent;
    }

    /** Opens a form as the platform does, from the view it is opened from (or null). */
    public static FormView show(FormShowParameter parameter, FormView parent) {
        if (parent != null) {
            parameter.setParentPageId(parent.getPageId());
            parameter.setParentFormId(parent.getFormId());
        }
        FormView view = parameter instanceof ListShowParameter ? new ListView((ListShowParameter) parameter, parent)
                : new FormView(parameter, parent);
        PAGES.put(view.pageId, view);
        view.open();
        return view;
    }

    protected static JsonNode meta(String formId) {
        return EntityMetadataCache.getDataEntityType(formId).getMeta();
    }

    /** The form's lifecycle: plug-ins, preOpenForm, registerListener, new or stored bill, bind events. */
    protected void open() {
        JsonNode meta = meta(parameter.getFormId());
        MainEntityType type = EntityMetadataCache.getDataEntityType(meta.path("entity").asText(parameter.getFormId()));
        model = new Model(type, this);
        addControls(type);
        for (Map.Entry<String, JsonNode> control : (Iterable<Map.Entry<String, JsonNode>>) () -> meta.path("controls").fields()) {
            String kind = control.getValue().asText();
            String key = control.getKey();
            addControl("label".equals(kind) ? new Label(key, this) : "toolbar".equals(kind) ? new Toolbar(key, this)
                    : "tab".equals(kind) ? new Tab(key, this) : new Control(key, this));
        }
        createPlugins(meta.path("plugins"));
        fire(p -> p.preOpenForm(new PreOpenFormEventArgs(parameter)));
        fire(p -> p.registerListener(new EventObject(this)));
        Object cachePageId = parameter.getCustomParam("botp_cachepageid");
        if (cachePageId != null) {
            model.setData(ConvertServiceHelper.getCachedTargets((String) cachePageId).get(0));
        } else if (parameter.getPkId() != null) {
            model.load(parameter.getPkId());
            if (parameter.getStatus() == OperationStatus.ADDNEW) {
                parameter.setStatus(OperationStatus.EDIT);
            }
        } else {
            model.createNewData();
            fire(p -> p.afterCreateNewData(new EventObject(this)));
        }
        model.setDataChanged(false);
        fire(p -> p.beforeBindData(new EventObject(this)));
        fire(p -> p.afterBindData(new EventObject(this)));
    }

    private void addControls(DynamicObjectType type) {
        for (IDataEntityProperty prop : type.getProperties()) {
            DynamicProperty field = (DynamicProperty) prop;
            if (field instanceof EntryProp) {
                addControl(new EntryGrid(field.getName(), this));
                addControls(((EntryProp) field).getItemType());
            } else if (!"id".equals(field.getName()) && !"seq".equals(field.getName())) {
                addControl("basedata".equals(field.getType()) ? new BasedataEdit(field.getName(), this, field)
                        : new FieldEdit(field.getName(), this, field));
            }
        }
    }

    protected void addControl(Control control) {
        controls.put(control.getKey(), control);
    }

    protected void createPlugins(JsonNode classNames) {
        for (JsonNode className : classNames) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(className.asText()).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plug-in " + className.asText(), e);
            }
        }
    }

    /** Sends an event to each plug-in of the form. */
    public void fire(Consumer<AbstractFormPlugin> event) {
        new ArrayList<>(plugins).forEach(event);
    }

    public String getFormId() {
        return parameter.getFormId();
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getEntityId() {
        return model.getDataEntityType().getName();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public Model getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }
        };
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public IFormView getParentView() {
        return parent != null ? parent : PAGES.get(parameter.getParentPageId());
    }

    @Override
    public IFormView getView(String pageId) {
        return PAGES.get(pageId);
    }

    @Override
    public void showTipNotification(String message) {
        notifications.add("tip:" + message);
    }

    @Override
    public void showTipNotification(String message, int delay) {
        // The delay is dropped, and the tip is recorded like any other. On the platform it sets
        // how long the tip stays on screen.
        showTipNotification(message);
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add("error:" + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notifications.add("success:" + message);
    }

    /** What the user was told, oldest first, each "tip:", "error:" or "success:" and the text. */
    public List<String> getNotifications() {
        return notifications;
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, types, listener, null, null);
    }

    /**
     * Only the message, listener and custom value are kept, and no dialog appears until
     * answerConfirm is called. The detail, options, types and button names are ignored here,
     * whereas the platform uses them to draw the message box and its buttons.
     */
    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames, String customValue) {
        confirms.add(new Object[] {message, listener, customValue});
    }

    /** The texts of the confirms waiting for an answer. */
    public List<String> getConfirms() {
        List<String> texts = new ArrayList<>();
        confirms.forEach(c -> texts.add((String) c[0]));
        return texts;
    }

    /** User action: answer the oldest open confirm. */
    public void answerConfirm(MessageBoxResult result) {
        Object[] confirm = confirms.remove(0);
        ConfirmCallBackListener listener = (ConfirmCallBackListener) confirm[1];
        listener.getPlugin().confirmCallBack(new MessageBoxClosedEvent(this, listener.getCallBackId(), result, (String) confirm[2]));
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, true);
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key, true);
    }

    /** The stand-in's view always shows the model, so there is nothing to send to a client. */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int row) {
    }

    /**
     * Empty here, whereas the platform uses this to push the given view's pending changes to the
     * client, as after a plug-in changes a parent form.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    /** The caption the user sees: the one set on the show parameter, else the form's own. */
    public String getCaption() {
        return parameter.getCaption() != null ? parameter.getCaption() : meta(getFormId()).path("caption").asText(null);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(show(parameter, this));
    }

    /** The forms opened from this one, oldest first. */
    public List<FormView> getShownForms() {
        return shownForms;
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    @Override
    public void close() {
        closed = true;
        PAGES.remove(pageId);
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (callBack != null) {
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), returnData));
        }
    }

    public boolean isClosed() {
        return closed;
    }

    /** Runs an operation as a button would: beforeDoOperation, the operation unless cancelled, afterDoOperation. */
    @Override
    public OperationResult invokeOperation(String operationKey) {
        FormOperate operate = new FormOperate(operationKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            OperationResult cancelled = new OperationResult();
            cancelled.setSuccess(false);
            return cancelled;
        }
        OperationResult result = runOperation(operationKey);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operationKey, result);
        fire(p -> p.afterDoOperation(after));
        return result;
    }

    protected OperationResult runOperation(String operationKey) {
        JsonNode operation = Operations.operation(model.getDataEntityType(), operationKey);
        if ("deleteentry".equals(operation.path("type").asText(operationKey))) {
            EntryGrid grid = getControl(operation.path("entry").asText());
            int[] rows = grid.getSelectRows();
            for (int i = rows.length - 1; i >= 0; i--) {
                model.getEntryEntity(grid.getKey()).remove(rows[i]);
            }
            return new OperationResult();
        }
        return Operations.execute(operationKey, getEntityId(), model.getDataEntity());
    }

    /** User action: type a value into a field (of an entry row). */
    public void input(String key, Object value, int row) {
        IDataEntityProperty prop = model.getDataEntityType().findProperty(key);
        if (prop.getParent() != model.getDataEntityType()) {
            model.setEntryCurrentRowIndex(prop.getParent().getName(), row);
        }
        model.setValue(key, value, row);
    }

    /** User action: add a row to an entry. */
    public int addRow(String entryKey) {
        int row = model.createNewEntryRow(entryKey);
        model.setEntryCurrentRowIndex(entryKey, row);
        return row;
    }

    /**
     * User action: import bills into the form. Each source row holds import values by field ({"number": …}
     * for base data) and entries as lists of such rows. Returns what the user reads of the bills not imported.
     */
    public List<String> importData(List<Map<String, Object>> bills) {
        List<String> messages = new ArrayList<>();
        fire(p -> p.initImportData(new InitImportDataEventArgs(model, bills)));
        for (Map<String, Object> source : bills) {
            model.createNewData();
            fire(p -> p.afterCreateNewData(new EventObject(this)));
            BeforeImportDataEventArgs before = new BeforeImportDataEventArgs(this, source);
            fire(p -> p.beforeImportData(before));
            if (before.isCancel()) {
                messages.add(before.getCancelMessage());
                continue;
            }
            importValues(model.getDataEntity(), model.getDataEntityType(), source);
            ImportDataEventArgs after = new ImportDataEventArgs(this);
            if (before.isFireAfterImportData()) {
                fire(p -> p.afterImportData(after));
            }
            if (after.isCancel()) {
                messages.addAll(after.getCancelMessages());
            } else {
                Operations.execute("save", getEntityId(), model.getDataEntity());
            }
        }
        return messages;
    }

    @SuppressWarnings("unchecked")
    private static void importValues(DynamicObject record, DynamicObjectType type, Map<String, Object> source) {
        for (Map.Entry<String, Object> field : source.entrySet()) {
            DynamicProperty prop = type.getProperty(field.getKey());
            Object value = field.getValue();
            if (prop instanceof EntryProp) {
                DynamicObjectCollection rows = record.getDynamicObjectCollection(prop.getName());
                rows.clear();
                for (Map<String, Object> row : (List<Map<String, Object>>) value) {
                    DynamicObject added = rows.addNew();
                    Model.applyDefaults(added, rows.getDynamicObjectType());
                    added.set("seq", rows.size());
                    importValues(added, rows.getDynamicObjectType(), row);
                }
            } else if (prop != null) {
                if (value instanceof Map) {
                    Map.Entry<?, ?> key = ((Map<?, ?>) value).entrySet().iterator().next();
                    List<DynamicObject> found = Store.select(prop.getBaseEntityId(), new QFilter((String) key.getKey(), "=", key.getValue()));
                    value = found.isEmpty() ? null : found.get(0);
                }
                record.set(prop.getName(), Model.coerce(prop, value));
            }
        }
    }

    /** User action: batch fill a column from a row to the rows below it that the plug-ins accept, as one change set. */
    public void batchFill(String key, int row) {
        IDataEntityProperty prop = model.getDataEntityType().findProperty(key);
        String entryKey = prop.getParent().getName();
        model.setEntryCurrentRowIndex(entryKey, row);
        Object value = model.getValue(key, row);
        BeforeBatchFillEntryArgs e = new BeforeBatchFillEntryArgs();
        fire(p -> p.beforeBatchFillEntry(e));
        List<ChangeData> changes = new ArrayList<>();
        model.beginInit();
        for (int i = row + 1; i < model.getEntryRowCount(entryKey); i++) {
            if (e.getPredicate().test(new BeforeBatchFillEntryArgs.RowItem(prop, i, value))) {
                Object oldValue = model.getValue(key, i);
                model.setValue(key, value, i);
                changes.add(new ChangeData(model.getEntryRowEntity(entryKey, i), i, oldValue, model.getValue(key, i)));
            }
        }
        model.endInit();
        if (!changes.isEmpty()) {
            fire(p -> p.propertyChanged(new PropertyChangedArgs(prop, changes.toArray(new ChangeData[0]))));
        }
    }
}
