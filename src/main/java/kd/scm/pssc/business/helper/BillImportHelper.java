/*
 * Holds the string codes for how a bill was created (import or skip-the-form) and helps shape
 * import values. isImport and isSkip compare a creation-type value against those codes.
 * billCreTypeFlag writes the import code under "billcretype" in the page cache, where isImport can
 * later test it. format4ImportAndApi reduces a base-data value to the first identifying property
 * it carries.
 */
package kd.scm.pssc.business.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IPageCache;

/**
 * 单据导入与单据创建类型
 */
public class BillImportHelper {

    /**
     * 单据创建类型：导入
     */
    public static final String IMPORT = "1";

    /**
     * 单据创建类型：跳过界面创建
     */
    public static final String SKIP = "2";

    /**
     * 标识值依次可用的属性：内码、编码、名称
     */
    private static final String[] IMPORT_PROPS = {"id", "number", "name"};

    public static boolean isImport(String billcretype) {
        return IMPORT.equals(billcretype);
    }

    public static boolean isSkip(String billcretype) {
        return SKIP.equals(billcretype);
    }

    /**
     * 在页面缓存中记录本次导入的单据创建类型
     */
    public static void billCreTypeFlag(IPageCache pageCache, List<Map<String, Object>> sourceDataList) {
        pageCache.put("billcretype", IMPORT);
    }

    /**
     * 把导入值整理为map：importprop为识别基础资料的属性（id、number或name），该属性下为导入值；无导入值时为null
     */
    public static Map<String, Object> format4ImportAndApi(Object value) {
        // Any value that is not a Map, such as a plain string, falls through to null, as does a
        // map with no non-blank id, number or name.
        if (value instanceof Map) {
            Map<?, ?> importValue = (Map<?, ?>) value;
            // The order in IMPORT_PROPS decides which property wins. For example,
            // {"number":"M01","name":"Steel"} gives {"importprop":"number","number":"M01"},
            // because id is blank and number comes before name.
            for (String prop : IMPORT_PROPS) {
                if (StringUtils.isNotBlank(importValue.get(prop))) {
                    Map<String, Object> result = new HashMap<>(2);
                    result.put("importprop", prop);
                    result.put(prop, importValue.get(prop));
                    return result;
                }
            }
        }
        return null;
    }
}
