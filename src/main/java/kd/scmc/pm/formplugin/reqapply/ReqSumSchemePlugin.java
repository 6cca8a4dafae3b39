/*
 * Keeps the summary-field grid "entryentity" for requirement application bills
 * (pm_requirapplybill), where each row pairs a field path (sumcode) with its caption (sumname) and
 * a fixedfield flag. New data is seeded with four default rows. Clicking sumname opens a modal
 * field picker built from the bill's property tree, and the close callback writes the chosen path
 * and caption into the grid's current row unless that path is already present. On bind, captions
 * are reloaded and stale fixed flags are cleared without marking the form dirty. Deleting rows is
 * blocked for rows still flagged fixed.
 */
package kd.scmc.pm.formplugin.reqapply;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.EntityParseHelper;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scm.pssc.business.helper.MultilingualHelper;

/**
* 汇总字段设置-核心处理类
*/
public class ReqSumSchemePlugin extends AbstractBasePlugIn {

    private static final String FORMID_SELECTFIELD = "botp_selectfield";          // 选择字段
    private static final String SOURCETREENODES = "treenodes"; // 字段选择树节点参数
    
    private static final String CALLBACK = "callback";
    private static final String DELETEENTRY = "deleteentry";                 // 删除分录行
    /**
     * Only rows whose sumcode is one of these names, or ends with "." plus one of them, count as
     * fixed and cannot be deleted.
     */
    private static final Set<String> REAL_FIXED_FIELDS = new HashSet<>(
            Arrays.asList("materialmasterid", "reqsource"));
    
    /**
     * Default dimensions seeded on new data; only the last two are entry-level fields and match
     * REAL_FIXED_FIELDS.
     */
    private final String[] entryFixedField = { "bizorg", "org", "materialmasterid", "reqsource"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"sumname"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        if ("sumname".equals(c.getKey())) {
            // The tree is always built from the requirement application bill, so every path the
            // picker returns is relative to that entity.
            MainEntityType sourceEntityType =MetadataServiceHelper.getDataEntityType("pm_requirapplybill");
            PropTreeBuildOption option = new PropTreeBuildOption();
            // 加入隐藏的主键字段（默认为不加入）
            option.setIncludePKField(true);
            // 加入实际物理属性（默认为加入全部）
            option.setOnlyPhysicsField(true);
            TreeNode treeNode = FormTreeBuilder.buildDynamicPropertyTree(sourceEntityType, option);
            // 打开字段选择框
            showFieldForm(treeNode);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel model = this.getModel();

        // 批量创建分录
        Map<String, String> map = new HashMap<>(16);
        // Entry fields get the "billentry." prefix and an entry-detail caption; header fields keep
        // their bare key and a header caption.
        for (int i = 0; i < entryFixedField.length; i++) {
            if (entryFixedField[i].equals("materialmasterid") || "reqsource".equals(entryFixedField[i])) {
                map.put("billentry." + entryFixedField[i], String
                        .format(ResManager.loadKDString("物料明细.%1$s", "ReqSumSchemePlugin_0", "scm-pssc-formplugin"),
                                this.propertyValue(entryFixedField[i])));
            } else {
                map.put(entryFixedField[i], String
                        .format(ResManager.loadKDString("单据头.%1$s", "ReqSumSchemePlugin_1", "scm-pssc-formplugin"),
                                this.propertyValue(entryFixedField[i])));
            }
        }
        // Rows follow the HashMap's iteration order, not the array's order, so the seeded rows may
        // appear in any order.
        model.batchCreateNewEntryRow("entryentity", map.size());

        int i = 0;
        for (Map.Entry<String, String> row : map.entrySet()) {
            model.setValue("sumcode", row.getKey(), i);
            model.setValue("sumname", row.getValue(), i);
            // Of the four seeded rows, billentry.materialmasterid and billentry.reqsource are
            // marked fixed; bizorg and org are not.
            model.setValue("fixedfield", isRealFixedField(row.getKey()), i);
            i++;
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        AtomicBoolean change = new AtomicBoolean(false);
        // Both steps share one flag, so either one can report that it changed the model.
        MultilingualHelper.loadCaption(this.getModel(), "pm_requirapplybill", "entryentity", "sumcode", "sumname", change);
        fixLegacyFixedFields(change);
        // Captions and flags are rewritten automatically here, so the dirty state is reset and the
        // user is not asked to save changes they did not make.
        if (change.get()) {
            this.getModel().setDataChanged(false);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataModel model = this.getModel();
        String fieldKey = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        for (int i = 0; i < changeSet.length; i++) {
            ChangeData changeData = changeSet[i];
            Object newValue = changeData.getNewValue();
            Object oldValue = changeData.getOldValue();
            // A change is skipped when both values are null or when the new value equals the old
            // one, so only real edits are handled.
            if (newValue == null && oldValue == null) {
                continue;
            }
            if (newValue != null && newValue.equals(oldValue)) {
                continue;
            }
            // Clearing a caption also clears its code, so no row keeps a field path without a
            // visible name.
            if ("sumname".equals(fieldKey) && StringUtils.isBlank(newValue)) {
                int rowIndex = changeData.getRowIndex();
                model.setValue("sumcode", null, rowIndex);

            }

        }

    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);

        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();// 获取标识
        // 获取当前实体对象
        DynamicObject bill = this.getModel().getDataEntity(true);
        List<String> errorMessage = new ArrayList<>(16);

        if (DELETEENTRY.equals(operateKey) ) {
            // 判断是否有分录数据
            DynamicObjectCollection billEntry = bill.getDynamicObjectCollection("entryentity");
            // Fixed rows are reported by name, and the other selected rows are kept as indices for
            // removal.
            if (billEntry.size() != 0) {
                EntryGrid entry = this.getControl("entryentity");
                int[] selectRows = entry.getSelectRows();
                List<String> list =  new ArrayList<>(5);
                List<Integer> listRow = new ArrayList<>(5);
                for (int i = 0; i < selectRows.length; i++) {
                    DynamicObject row = billEntry.get(selectRows[i]);
                    String sumName = row.getString("sumname");
                    Boolean fixedfield = row.getBoolean("fixedfield");
                    if (fixedfield.equals(Boolean.TRUE)) {
                        list.add(sumName);
                    } else {
                        listRow.add(selectRows[i]);
                    }
                }
                // Fixed names are joined with a full-width comma, for example "A，B".
                if (list.size() > 0) {
                    StringBuilder errorInfoString = new StringBuilder();
                    for (int j = 0; j < list.size(); j++) {
                        if (j < list.size() - 1) {
                            errorInfoString.append(list.get(j)).append('，');
                        } else {
                            errorInfoString.append(list.get(j));
                        }
                    }
                    errorMessage.add(String.format(ResManager.loadKDString("“%1$s”是“汇总维度”中的必需字段，不允许删除。",
                            "ReqSumSchemePlugin_2", "scm-pssc-formplugin"), errorInfoString));
                }
                // This branch runs only when at least one fixed row was selected; without one, the
                // delete operation proceeds on its own.
                if (errorMessage.size() > 0) {
                    StringBuilder allMessage = new StringBuilder();
                    for (String s : errorMessage) {
                        allMessage.append(s);
                    }
                    // The deletable rows are removed here because the operation is about to be
                    // cancelled. Removing them from the highest index down keeps each index valid,
                    // since removing a lower index first would shift the rows above it.
                    if (listRow.size() > 0) {
                        listRow.sort(Collections.reverseOrder());
                        for (int row : listRow ){
                            billEntry.remove(row);
                        }
                        this.getView().updateView("entryentity");
                    }
                    e.setCancel(true);
                    this.getView().showTipNotification(String.format(String.valueOf(allMessage), "", MessageTypes.Commit));
                }

            }
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        // A picker closed without a selection returns null data and is ignored.
        if (returnData == null || StringUtils.isEmpty(actionId)) {
            return;
        }
        if (actionId.equals(CALLBACK)) {
            this.setCallBackResult(returnData);
        }
    }

    /**
     * 打开字段选择界面
     * 
     * @param billNode 源单结构树
     */
    private void showFieldForm(TreeNode billNode) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORMID_SELECTFIELD);
        // The tree is passed to the picker form as JSON under the "treenodes" custom parameter.
        String nodesJson = SerializationUtils.toJsonString(billNode);
        showParameter.getCustomParams().put(SOURCETREENODES, nodesJson);
        // The "callback" action id is what closedCallBack matches to route the selection into
        // setCallBackResult.
        showParameter.setCloseCallBack(new CloseCallBack(this, CALLBACK));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 字段选择回调，修改本单表体内容
     * 
     * @param returnData 字段选择页面选择的字段ID
     */
    private void setCallBackResult(Object returnData) {
    	String fieldId = returnData.toString();
    	MainEntityType srcBillMainType = MetadataServiceHelper.getDataEntityType("pm_requirapplybill");
        String fieldCaption = EntityParseHelper.buildPropFullCaption(srcBillMainType, fieldId);
        String[] split = fieldId.split("\\.");
        String tempFieldId = split[0];
        //获得用户所选属性的完整元数据信息
        IDataEntityProperty findProperty = srcBillMainType.findProperty(fieldId);
        if(findProperty ==null) {
        	findProperty = srcBillMainType.findProperty(tempFieldId);
        }
        if (findProperty != null) {
			String parentName = findProperty.getParent().getName();
			// A parent name that differs from the first path segment means the field sits below an
			// intermediate node, so its missing ancestors are prepended.
			if (!StringUtils.equals(parentName, tempFieldId)) {
				// 如果所选属性的父属性不是主属性，需要填入完整的ID路径，就是实体编号.字段编号.….字段编号
				fieldId = getEntryFullField(srcBillMainType, fieldId, parentName);
			} else {
				int index = fieldId.indexOf(".");
				String tempId = fieldId.substring(index + 1);
				// For an id or seq property, only the first and last caption parts are kept, so
				// "A.B.C" becomes "A.C".
				if ("id".equals(tempId) || "seq".equals(tempId)) {
					String[] captionParts = fieldCaption.split("\\.");
					fieldCaption = captionParts[0] + "." + captionParts[captionParts.length - 1];
				}
			}
		}
        // The result goes into whichever grid row is current, normally the row whose sumname was
        // clicked.
        int row = this.getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObjectCollection billEntry = this.getModel().getEntryEntity("entryentity");
        for (DynamicObject entry : billEntry) {
            String entrySumName = entry.getString("sumname");
            String entrySumCode = entry.getString("sumcode");
            // Duplicates are matched on the full path; when one is found, the user is told which
            // caption clashes and nothing is written.
            if (entrySumCode != null && entrySumCode.equals(fieldId)) {
                this.getView().showTipNotification(String.format(
                        ResManager.loadKDString("“%1$s”在汇总字段中重复出现，请处理。",
                                "ReqSumSchemePlugin_3", "scm-pssc-formplugin"), entrySumName));
                return;
            }
        }
        this.getModel().setValue("sumcode", fieldId, row);
        this.getModel().setValue("sumname", fieldCaption, row);

    }

    /**
     * 实体属性名，改为当前账套本地语名称
     * 
     * @param entityProperty
     * @return
     */
    public String propertyValue(String entityProperty) {
        MainEntityType srcBillMainType = MetadataServiceHelper.getDataEntityType("pm_requirapplybill");
        IDataEntityProperty property = srcBillMainType.findProperty(entityProperty);
        // The display name is the property's caption in the current language, which is used as the
        // visible part of the seeded captions.
        return property.getDisplayName().toString();
    }
    
    /**
	 * 获取字段完整字段ID
	 * 
	 * @param srcBillMainType
	 * @param fieldId
	 * @param parentName
	 * @return
	 */
	private String getEntryFullField(MainEntityType srcBillMainType, String fieldId, String parentName) {
		// Each loop step prepends the current node name and moves to its parent until the root
		// entity name is reached. For example, with parent P, P's parent Q and Q's parent
		// pm_requirapplybill, the path "f" becomes "P.f" and then "Q.P.f". The loop also stops
		// when a node has no parent, which keeps it from walking past the top.
		String nodeName = parentName;
		// 拼装所有中间结点属性，直到主属性
		while (!"pm_requirapplybill".equals(nodeName)) {
			// 拼装属性路径信息
			fieldId = nodeName.concat(".").concat(fieldId);
			IDataEntityProperty parentProp = srcBillMainType.findProperty(nodeName);
			// 如果父节点没有父级属性了，退出循环，防止抛出异常
			if (parentProp.getParent() == null) {
				break;
			}
			nodeName = parentProp.getParent().getName();
		}
		return fieldId;
	}

    /**
     * 将汇总字段不是真实固定字段的行取消固定标记。
     */
    private void fixLegacyFixedFields(AtomicBoolean change) {
        DynamicObjectCollection entryRows = this.getModel().getEntryEntity("entryentity");
        if (entryRows == null) {
            return;
        }
        for (int i = 0; i < entryRows.size(); i++) {
            DynamicObject row = entryRows.get(i);
            String sumCode = row.getString("sumcode");
            boolean fixedfield = row.getBoolean("fixedfield");
            // Only rows flagged fixed whose code is not a real fixed field are unflagged. Rows
            // without a code are left as they are.
            if (fixedfield && sumCode != null && !isRealFixedField(sumCode)) {
                this.getModel().setValue("fixedfield", false, i);
                change.set(true);
            }
        }
    }

    private boolean isRealFixedField(String sumCode) {
        for (String field : REAL_FIXED_FIELDS) {
            // A suffix match lets both "materialmasterid" and "billentry.materialmasterid"
            // qualify.
            if (sumCode.equals(field) || sumCode.endsWith("." + field)) {
                return true;
            }
        }
        return false;
    }
}
