/*
 * Keeps a row's WBS and project consistent. Picking a WBS fills in its project. The page cache
 * flag "wbschangeproject" marks that project change, so a project-change handler can use
 * isWbsTriggeredProjectChange to tell it apart and not clear the WBS. beforeF7WBS narrows the WBS
 * picker to the row's project.
 */
package kd.scm.pssc.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * WBS与项目联动
 */
public class WBSHelper {

    /**
     * 页面缓存标识：项目的变化由选择WBS带出
     */
    private static final String WBS_CHANGE_PROJECT = "wbschangeproject";

    /**
     * 项目的本次变化是否由选择WBS带出
     */
    public static boolean isWbsTriggeredProjectChange(IFormView view) {
        // The flag is stored as a string, and a missing cache entry reads as false.
        return "true".equals(view.getPageCache().get(WBS_CHANGE_PROJECT));
    }

    /**
     * 清空该行WBS
     */
    public static void clearWBS(int rowIndex, IFormView view, String wbsKey) {
        // Clears only the given row, leaving other rows' WBS untouched.
        view.getModel().setValue(wbsKey, null, rowIndex);
    }

    /**
     * 选择WBS后带出其项目，不清空WBS
     */
    public static void changeProjectWithWBS(Object newValue, int rowIndex, IFormView view, String projectKey) {
        // Anything other than a selected WBS object, such as null when the field is cleared,
        // leaves the project alone.
        if (!(newValue instanceof DynamicObject)) {
            return;
        }
        DynamicObject project = ((DynamicObject) newValue).getDynamicObject("project");
        if (project != null) {
            // The flag is "true" only while the project value is being set, and it is put back to
            // "false" straight afterwards.
            view.getPageCache().put(WBS_CHANGE_PROJECT, "true");
            view.getModel().setValue(projectKey, project.getPkValue(), rowIndex);
            view.getPageCache().put(WBS_CHANGE_PROJECT, "false");
        }
    }

    /**
     * 该行有项目时，WBS选择列表只列出该项目的WBS
     */
    public static void beforeF7WBS(ListShowParameter showParameter, int rowIndex, IDataModel model, String projectKey) {
        DynamicObject project = (DynamicObject) model.getValue(projectKey, rowIndex);
        if (project != null) {
            // With no project on the row, the picker lists every WBS.
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("project", "=", project.getPkValue()));
        }
    }
}
