// Stand-in for the platform's form view.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {

    String getPageId();

    String getEntityId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    <T extends Control> T getControl(String key);

    IFormView getParentView();

    IFormView getView(String pageId);

    void showTipNotification(String message);

    void showTipNotification(String message, int delay);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener, java.util.Map<Integer, String> buttonNames, String customValue);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    void showForm(FormShowParameter parameter);

    void returnDataToParent(Object data);

    void close();

    void sendFormAction(IFormView view);

    OperationResult invokeOperation(String operationKey);
}
