/*
 * Mutable state shared across the steps of one task operation. It carries the task rows, the task
 * ids being handled, the operation key and the view. It also holds the target entry rows, an
 * accumulated message and a success flag. Every field is null until set, except succed.
 */
package kd.scm.pssc.common;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;

/**
 * 任务处理的上下文：任务、处理的任务内码、操作、页面、页面分录、提示信息与是否成功
 */
public class PsscOperationContext {

    private DynamicObject[] rows;
    /**
     * Ids of the tasks this operation acts on, kept separately from the loaded task rows.
     */
    private Set<Long> handleIds;
    private String operationKey;
    private IFormView view;
    /**
     * The page's entry rows that the operation writes into.
     */
    private DynamicObjectCollection targetObjs;
    private String message;
    /**
     * Starts true, so the operation counts as succeeded until a step sets it to false.
     */
    private boolean succed = true;

    public DynamicObject[] getRows() {
        return rows;
    }

    public void setRows(DynamicObject[] rows) {
        this.rows = rows;
    }

    public Set<Long> getHandleIds() {
        return handleIds;
    }

    public void setHandleIds(Set<Long> handleIds) {
        this.handleIds = handleIds;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public DynamicObjectCollection getTargetObjs() {
        return targetObjs;
    }

    public void setTargetObjs(DynamicObjectCollection targetObjs) {
        this.targetObjs = targetObjs;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isSucced() {
        return succed;
    }

    public void setSucced(boolean succed) {
        this.succed = succed;
    }
}
