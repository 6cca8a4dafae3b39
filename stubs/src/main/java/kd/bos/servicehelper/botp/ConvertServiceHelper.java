// Stand-in for the platform's conversion (BOTP): pushes the selected source rows along a rule of the
// resources, firing the rule's plug-ins; targets are saved (autoSave) or held in a cache page.
package kd.bos.servicehelper.botp;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.entity.botp.FieldSumType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildGroupModeEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Model;
import kd.bos.standin.Store;

public class ConvertServiceHelper {

    private static final Map<String, List<DynamicObject>> CACHE = new HashMap<>();

    public static ConvertOperationResult push(PushArgs args) {
        ConvertRuleElement rule = ConvertRuleElement.load(args.getRuleId(), args.getSourceEntityNumber(), args.getTargetEntityNumber());
        String source = rule.get("source").asText();
        String srcEntry = rule.get("sourceEntry").asText(null);
        String tgtEntry = rule.get("targetEntry").asText(null);
        MainEntityType tgtType = EntityMetadataCache.getDataEntityType(rule.get("target").asText());
        OperateOption option = OperateOption.create();
        args.getCustomParams().forEach(option::setVariableValue);
        List<AbstractConvertPlugIn> plugins = new ArrayList<>();
        for (JsonNode className : rule.get("plugins")) {
            try {
                AbstractConvertPlugIn plugin = (AbstractConvertPlugIn) Class.forName(className.asText()).getDeclaredConstructor().newInstance();
                plugin.initialize(rule, option, tgtType);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("conversion plug-in " + className.asText(), e);
            }
        }
        BeforeBuildRowConditionEventArgs condition = new BeforeBuildRowConditionEventArgs(args.getSelectedRows());
        // Only beforeBuildRowCondition, beforeBuildGroupMode and afterConvert reach the plug-ins
        // in this stub; the platform's conversion raises further events, such as
        // afterFieldMapping, that these plug-ins never receive here.
        plugins.forEach(p -> p.beforeBuildRowCondition(condition));
        QFilter[] filters = condition.getCustQFilters().toArray(new QFilter[0]);
        List<DynamicObject[]> rows = new ArrayList<>();
        boolean leftOut = false;
        for (ListSelectedRow selected : args.getSelectedRows()) {
            DynamicObject bill = Store.find(source, selected.getPrimaryKeyValue());
            List<DynamicObject> billRows = bill == null ? Collections.emptyList()
                    : srcEntry == null ? Collections.singletonList(null) : bill.getDynamicObjectCollection(srcEntry);
            for (DynamicObject row : billRows) {
                Object entryPk = selected.getEntryPrimaryKeyValue();
                if (entryPk != null && !Store.key(entryPk).equals(row.getPkValue())) {
                    continue;
                }
                DynamicObject view = row == null ? bill : Store.rowView(bill, srcEntry, billRows.indexOf(row));
                if ("false".equals(condition.getCustFilterExpression()) || !Store.passes(view, filters)) {
                    leftOut = true;
                } else {
                    rows.add(new DynamicObject[] {bill, row});
                }
            }
        }
        BeforeBuildGroupModeEventArgs grouping = new BeforeBuildGroupModeEventArgs();
        grouping.setHeadGroupKey(rule.get("headGroupKey").asText(null));
        plugins.forEach(p -> p.beforeBuildGroupMode(grouping));
        Map<Object, List<DynamicObject[]>> heads = new LinkedHashMap<>();
        for (DynamicObject[] row : rows) {
            heads.computeIfAbsent("@all".equals(grouping.getHeadGroupKey()) ? "@all" : row[0].getPkValue(), k -> new ArrayList<>()).add(row);
        }
        List<FieldMapItem> maps = rule.getFieldMapPolicy().getFieldMaps();
        List<DynamicObject> targets = new ArrayList<>();
        ExtendedDataEntitySet targetSet = new ExtendedDataEntitySet();
        for (List<DynamicObject[]> head : heads.values()) {
            DynamicObject target = new DynamicObject(tgtType);
            Model.applyDefaults(target, tgtType);
            fill(target, tgtType, head.get(0), srcEntry, maps);
            Map<String, DynamicObject> merged = new LinkedHashMap<>();
            for (DynamicObject[] row : tgtEntry == null ? new ArrayList<DynamicObject[]>() : head) {
                String key = groupKey(grouping.getEntryGroupKey(), row, srcEntry, merged.size());
                DynamicObject targetRow = merged.get(key);
                if (targetRow == null) {
                    DynamicObjectCollection targetRows = target.getDynamicObjectCollection(tgtEntry);
                    targetRow = targetRows.addNew();
                    Model.applyDefaults(targetRow, targetRows.getDynamicObjectType());
                    fill(targetRow, targetRows.getDynamicObjectType(), row, srcEntry, maps);
                    merged.put(key, targetRow);
                } else {
                    merge(targetRow, row, srcEntry, maps);
                }
            }
            Store.assignIds(target);
            targets.add(target);
            targetSet.add(tgtType.getName(), new ExtendedDataEntity(target));
        }
        plugins.forEach(p -> p.afterConvert(new AfterConvertEventArgs(targetSet)));
        String cachePageId = "botp" + (CACHE.size() + 1);
        if (args.isAutoSave()) {
            targets.forEach(Store::save);
        } else {
            CACHE.put(cachePageId, targets);
        }
        String report = leftOut ? condition.getCustFilterDesc() : targets.isEmpty() ? "没有可下推的数据。" : null;
        return new ConvertOperationResult(!targets.isEmpty(), report, targets, args.isAutoSave(), cachePageId);
    }

    /** The targets a push left in a cache page, for opening them unsaved. */
    public static List<DynamicObject> getCachedTargets(String cachePageId) {
        return CACHE.get(cachePageId);
    }

    private static Object read(DynamicObject[] row, String srcEntry, String path) {
        return Store.read(row[0], srcEntry, row[1], path);
    }

    private static String groupKey(String fields, DynamicObject[] row, String srcEntry, int index) {
        if (fields == null || fields.trim().isEmpty()) {
            return "row" + index;
        }
        StringBuilder key = new StringBuilder();
        for (String field : fields.split(",")) {
            Object value = read(row, srcEntry, field.trim());
            key.append(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value).append('|');
        }
        return key.toString();
    }

    private static FieldMapItem mapOf(List<FieldMapItem> maps, String targetField) {
        return maps.stream().filter(m -> m.getTargetFieldKey().equals(targetField)).findFirst().orElse(null);
    }

    /** Sets a target's fields: mapped ones from their source, srcbillid/srcbillentryid, same-named ones. */
    private static void fill(DynamicObject target, DynamicObjectType type, DynamicObject[] row, String srcEntry, List<FieldMapItem> maps) {
        boolean header = type instanceof MainEntityType;
        for (IDataEntityProperty prop : type.getProperties()) {
            String name = prop.getName();
            FieldMapItem map = mapOf(maps, name);
            DynamicObject sameNamed = header || row[1] == null ? row[0] : row[1];
            Object value;
            if (map != null) {
                value = read(row, srcEntry, map.getSourceFieldKey());
            } else if (!header && "srcbillid".equals(name)) {
                value = row[0].getPkValue();
            } else if (!header && "srcbillentryid".equals(name) && row[1] != null) {
                value = row[1].getPkValue();
            } else if (prop instanceof EntryProp || "id".equals(name) || "seq".equals(name) || "billno".equals(name)
                    || "billstatus".equals(name) || sameNamed == null || sameNamed.getDynamicObjectType().getProperty(name) == null) {
                continue;
            } else {
                value = sameNamed.get(name);
            }
            target.set(name, Model.coerce((DynamicProperty) prop, value instanceof DynamicObject ? ((DynamicObject) value).copy() : value));
        }
    }

    /** Merges another source row into a target row by the sum types of the mapped fields. */
    private static void merge(DynamicObject targetRow, DynamicObject[] row, String srcEntry, List<FieldMapItem> maps) {
        for (FieldMapItem map : maps) {
            Object value = read(row, srcEntry, map.getSourceFieldKey());
            Object current = targetRow.get(map.getTargetFieldKey());
            if (map.getFieldSumType() == FieldSumType.None || !(value instanceof Number) || !(current instanceof Number)) {
                continue;
            }
            BigDecimal a = new BigDecimal(current.toString());
            BigDecimal b = new BigDecimal(value.toString());
            BigDecimal result = map.getFieldSumType() == FieldSumType.Sum ? a.add(b) : map.getFieldSumType() == FieldSumType.Max ? a.max(b) : a.min(b);
            targetRow.set(map.getTargetFieldKey(), current instanceof BigDecimal ? result : (Object) result.longValue());
        }
    }
}
