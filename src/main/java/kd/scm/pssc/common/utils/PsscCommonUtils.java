/*
 * Shared helpers for purchase-task pages and operations. They read task ids from the form's custom
 * parameters and load whole bills with all fields. They copy task values into new entry rows and
 * run status checks that append one message line per failed check. They also look up a purchasing
 * organisation per category and record which task each pushed target entry came from.
 * dealOperationResult turns a failed operation into an exception when asked.
 */
package kd.scm.pssc.common.utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 采购任务通用工具
 */
public class PsscCommonUtils {

    /**
     * 处理状态：已终止
     */
    private static final String STATUS_TERMINATED = "F";

    /**
     * 处理状态：已挂起
     */
    private static final String STATUS_SUSPENDED = "G";

    /**
     * 页面自定义参数中的任务内码（集合或JSON数组）
     */
    public static Set<Long> getHandleIdsFromView(IFormView view, String key) {
        Object value = getCustomParamValue(view, key);
        // Accepts either a collection or its JSON text. A missing parameter gives an empty set.
        Collection<?> ids = value instanceof Collection ? (Collection<?>) value
                : value == null ? null : SerializationUtils.fromJsonStringToList(value.toString(), Object.class);
        Set<Long> handleIds = new LinkedHashSet<>();
        if (ids != null) {
            // Ids go through their text form, so JSON numbers parse to Long. Example: "[3,1,3]"
            // gives {3,1}, since the LinkedHashSet keeps first-seen order and drops repeats.
            ids.forEach(id -> handleIds.add(Long.valueOf(id.toString())));
        }
        return handleIds;
    }

    public static Object getCustomParamValue(IFormView view, String key) {
        return view.getFormShowParameter().getCustomParam(key);
    }

    /**
     * 按条件加载单据的全部字段，调用方读取并保存整张单据
     */
    public static DynamicObject[] loadBillObjsByQFilter(String entityId, QFilter filter) {
        // The select list is every property name of the entity joined by commas, so the loaded
        // objects carry all fields.
        String select = EntityMetadataCache.getDataEntityType(entityId).getProperties().stream()
                .map(IDataEntityProperty::getName).collect(Collectors.joining(","));
        return BusinessDataServiceHelper.load(entityId, select, filter.toArray());
    }

    /**
     * 每个任务一行分录，同名字段取任务的值，排除的字段不赋值
     */
    public static void setEntryDefaultValue(IFormView view, String entryKey, Set<String> excludeFields, DynamicObject[] rows) {
        // A null array leaves the entry unchanged. An empty array clears it and adds no rows.
        if (rows == null) {
            return;
        }
        IDataModel model = view.getModel();
        // Existing rows are deleted first, so row i of the entry matches rows[i].
        model.deleteEntryData(entryKey);
        model.beginInit();
        // One new row per task, with the returned indexes mapping each task to its row.
        int[] indexes = model.batchCreateNewEntryRow(entryKey, rows.length);
        List<IDataEntityProperty> fields = model.getEntryEntity(entryKey).getDynamicObjectType().getProperties();
        for (int i = 0; i < rows.length; i++) {
            for (IDataEntityProperty prop : fields) {
                String name = prop.getName();
                // id and seq are never copied, nor excluded fields, nor fields that the task's
                // type lacks.
                if (!"id".equals(name) && !"seq".equals(name) && !excludeFields.contains(name)
                        && rows[i].getDynamicObjectType().getProperty(name) != null) {
                    model.setValue(name, rows[i].get(name), indexes[i]);
                }
            }
        }
        model.endInit();
    }

    /**
     * 任务处理校验：已挂起或已终止、审批中的任务不能处理
     */
    public static void businessCheck(DynamicObject[] rows, List<?> srcEntryIds, long userId, StringBuilder mes) {
        // Every task is checked and messages accumulate. A task that is both suspended and in
        // approval adds two lines.
        for (DynamicObject task : rows) {
            businessCheckSuspend(task, srcEntryIds, mes);
            checkApprove(task, srcEntryIds, mes);
        }
    }

    /**
     * 解挂校验：未挂起、审批中的任务不能解挂
     */
    public static void businessCheckInUnsuspend(DynamicObject[] rows, List<?> srcEntryIds, long userId, StringBuilder mes) {
        for (DynamicObject task : rows) {
            businessUnsuspend(task, srcEntryIds, mes);
            checkApprove(task, srcEntryIds, mes);
        }
    }

    /**
     * 已挂起或已终止的任务不能挂起或处理
     */
    public static void businessCheckSuspend(DynamicObject task, List<?> srcEntryIds, StringBuilder mes) {
        // Status "G" is suspended and "F" is terminated, and either one blocks the operation.
        String status = task.getString("handlestatus");
        if (STATUS_SUSPENDED.equals(status) || STATUS_TERMINATED.equals(status)) {
            appendLine(mes, ResManager.loadKDString("任务%1$s已挂起或已终止，不允许操作。", "PsscCommonUtils_0",
                    "scm-pssc-formplugin", task.getString("number")));
        }
    }

    /**
     * 只有已挂起的任务才能解挂
     */
    public static void businessUnsuspend(DynamicObject task, List<?> srcEntryIds, StringBuilder mes) {
        // Any status other than "G", including null, blocks unsuspending.
        if (!STATUS_SUSPENDED.equals(task.getString("handlestatus"))) {
            appendLine(mes, ResManager.loadKDString("任务%1$s未挂起，不允许解挂。", "PsscCommonUtils_1",
                    "scm-pssc-formplugin", task.getString("number")));
        }
    }

    /**
     * 审批中的任务不能处理
     */
    public static void checkApprove(DynamicObject task, List<?> srcEntryIds, StringBuilder mes) {
        // approvestatus "A" marks a task as in approval.
        if ("A".equals(task.getString("approvestatus"))) {
            appendLine(mes, ResManager.loadKDString("任务%1$s正在审批中，不允许操作。", "PsscCommonUtils_2",
                    "scm-pssc-formplugin", task.getString("number")));
        }
    }

    private static void appendLine(StringBuilder mes, String line) {
        // Each message ends with the platform line separator, so the caller can show all lines
        // together.
        mes.append(line).append(System.lineSeparator());
    }

    /**
     * 每行按品类对应的采购组织（pssc_categoryorg：品类、采购组织）：{"orgId": 组织内码}，没有时为0
     */
    public static Map<String, Map<String, Object>> getPurOrgByCategory(List<DynamicObject> rows) {
        Map<String, Map<String, Object>> data = new HashMap<>(rows.size());
        for (DynamicObject row : rows) {
            // One query per row, keyed on the row's category.
            QFilter filter = new QFilter("category", "=", row.getLong("category"));
            List<DynamicObject> orgs = QueryServiceHelper.query("pssc_categoryorg", "org", filter.toArray());
            Map<String, Object> org = new HashMap<>(1);
            // The first matching organisation is used, or 0L when the category has none.
            org.put("orgId", orgs.isEmpty() ? 0L : orgs.get(0).getLong("org"));
            // Keys are the row's primary key as text, so rows sharing a key overwrite each other.
            data.put(String.valueOf(row.getPkValue()), org);
        }
        return data;
    }

    /**
     * 记录下推生成的每行分录来自哪个任务（任务的来源分录即分录的来源单据行）
     */
    public static void saveRelation(List<DynamicObject> targets) {
        for (DynamicObject target : targets) {
            for (DynamicObject entry : target.getDynamicObjectCollection("billentry")) {
                // The task's srcentryid is stored as text, so the entry's source entry id is
                // converted to a string before matching.
                QFilter filter = new QFilter("srcentryid", "=", String.valueOf(entry.getLong("srcbillentryid")));
                // Every task pointing at the same source entry gets its own relation record.
                for (DynamicObject task : QueryServiceHelper.query("pssc_mytask", "id", filter.toArray())) {
                    DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("pssc_taskrelation");
                    relation.set("task", task.getPkValue());
                    relation.set("targetentity", target.getDynamicObjectType().getName());
                    relation.set("targetbillid", target.getPkValue());
                    relation.set("targetentryid", entry.getPkValue());
                    // Each relation is saved on its own, recording the target bill and entry keys
                    // as they stand on the objects passed in.
                    SaveServiceHelper.save(new DynamicObject[] {relation});
                }
            }
        }
    }

    /**
     * 操作失败时按需抛出其提示
     */
    public static void dealOperationResult(OperationResult result, boolean throwException) {
        // A failed result with throwException false returns silently and leaves handling to the
        // caller.
        if (!result.isSuccess() && throwException) {
            throw new KDBizException(result.getMessage());
        }
    }
}
