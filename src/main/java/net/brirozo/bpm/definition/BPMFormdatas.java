/*
 * Builds the form description for one node. createFormDatas fills a BPMFormdatas with the node's
 * outgoing transitions and one FormData per parameter. Type, name, length and size come from the
 * data field the parameter references, or from one attribute type of that field. The nested
 * BPMFormdata factories assign the protected FormData fields directly, and a field whose type is
 * not basic also gets one child entry per attribute. The setters on the outer class fill the case,
 * process and node fields inherited from FormDatas; createFormDatas does not touch these.
 */
package net.brirozo.bpm.definition;

import java.util.ArrayList;
import java.util.List;

import net.brirozo.bpm.definition.dataobject.DataField;
import net.brirozo.bpm.definition.dataobject.DataTypeMeta;
import net.brirozo.bpm.engine.exception.BPMException;
import net.brirozo.bpm.engine.wapi.FormData;
import net.brirozo.bpm.engine.wapi.FormDatas;
import net.brirozo.bpm.engine.wapi.Parameter;
import net.brirozo.bpm.engine.wapi.Status;

/**
 * 节点的表单数据定义：由节点的参数和参数引用的数据字段生成.
 */
public class BPMFormdatas extends FormDatas {
	static final long serialVersionUID = 1L;

	public BPMFormdatas() {
	}

	public void setCaseId(long caseId) {
		this.caseId = caseId;
	}

	public void setCaseName(String caseName) {
		this.caseName = caseName;
	}

	public void setProcessId(String processId) {
		this.processId = processId;
	}

	public void setProcessIndex(String processIndex) {
		this.processIndex = processIndex;
	}

	public void setProcessName(String processName) {
		this.processName = processName;
	}

	public void setProcessFlowType(String processFlowType) {
		this.processFlowType = processFlowType;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public void setStatement(String statement) {
		this.statement = statement;
	}

	public void setUIType(String UIType) {
		this.UIType = UIType;
	}

	public void setStatusList(List<Status> statusList) {
		this.statusList = statusList;
	}

	public void setTransitionList(List transitionList) {
		this.transitionList = transitionList;
	}

	public void setStartPageTemplate(String startPageTemplate) {
		this.startPageTemplate = startPageTemplate;
	}

	public void setReturnPageTemplate(String returnPageTemplate) {
		this.returnPageTemplate = returnPageTemplate;
	}

	/**
	 * 按节点的参数列表生成表单数据并加入datas：每个参数对应一个FormData，
	 * 类型、长度等取自参数引用的数据字段（或其扩展属性），节点的下行连线作为可选路由.
	 * 
	 * @param datas
	 *            要填充的表单数据定义
	 * @param status
	 *            节点
	 * @param list
	 *            参数列表（BPMParam），可以为null
	 * @param process
	 *            节点所在流程，用于查找流程级的数据字段
	 * @throws BPMException
	 *             参数引用的数据字段不存在时
	 */
	public static void createFormDatas(BPMFormdatas datas, BPMStatus status, List<BPMParam> list, BPMProcess process)
			throws BPMException {
		// A null target or node adds nothing, not even the transitions.
		if (datas == null || status == null)
			return;
		List downs = status.getDownTransitions();
		// Transitions are built only while the list is still unset, so a second call on the same
		// datas keeps the first list and does not add to it. A node without a down list leaves it
		// unset.
		if (downs != null && datas.transitionList == null) {
			List transitions = new ArrayList();
			for (int i = 0; i < downs.size(); i++) {
				transitions.add(((BPMTransition) downs.get(i)).createTransition());
			}
			datas.setTransitionList(transitions);
		}
		// With no parameters the form holds only the transitions.
		if (list == null)
			return;
		for (int i = 0; i < list.size(); i++) {
			BPMParam param = list.get(i);
			// Button parameters reference no data field, so they skip the lookup and can never
			// raise the missing-field error.
			if (Parameter.DATATYPE_BUTTON.equals(param.getDataType())) {
				datas.add(BPMFormdata.createButton(param));
				continue;
			}
			// The process is passed along so that the lookup can also find fields defined at
			// process level, not only on the node.
			DataField datafield = status.getDatafieldById(param.getDataFieldId(), process);
			// Entries created for earlier parameters stay in datas when this throws.
			if (datafield == null) {
				throw new BPMException("DATAFIELD_NOT_EXITE_IN_PROCESS", new Object[] { param.getDataFieldId(),
						status.getId() });
			}
			datas.add(BPMFormdata.create(param, datafield));
		}
	}

	/**
	 * 表单数据项：FormData的字段是protected的，在这里赋值.
	 */
	static class BPMFormdata extends FormData {

		/**
		 * A button uses its generated id as its name, has an empty description and is always
		 * editable. It gets no length or attribute entries, because no data field is involved.
		 */
		static BPMFormdata createButton(BPMParam param) {
			BPMFormdata data = new BPMFormdata();
			data.id = param.createObjectId();
			data.name = data.id;
			data.type = Parameter.DATATYPE_BUTTON;
			data.desc = "";
			data.positionId = param.getPositionId();
			data.visible = param.isVisible();
			data.size = param.getSize();
			data.align = param.getAlign();
			data.itemList = param.getItemList();
			data.displayType = DISPLAY_TYPE_EDITABLE;
			return data;
		}

		static BPMFormdata create(BPMParam param, DataField datafield) {
			BPMFormdata data = new BPMFormdata();
			data.id = param.createObjectId();
			data.positionId = param.getPositionId();
			data.visible = param.isVisible();
			data.itemList = param.getItemList();
			data.align = param.getAlign();
			data.selectIndexType = param.getSelectIndexType();
			data.selectIndexData = param.getSelectIndexData();
			// Computed from the parameter direction alone; see displayType below.
			data.displayType = displayType(param);

			DataTypeMeta attrMeta = null;
			// When the field has no meta for the given attribute id, attrMeta stays null and the
			// else branch describes the whole field instead.
			if (param.getAttrId() != null)
				attrMeta = datafield.getAttrMetaData(param.getAttrId());
			if (attrMeta != null) {
				// 引用数据字段的一个扩展属性
				data.type = attrMeta.getTypeId();
				data.desc = attrMeta.getDesc();
				data.name = notEmpty(attrMeta.getDesc(), attrMeta.getTypeName());
				// Non-empty parameter settings win over the type. For example, maxSize "" with
				// attribute length "20" gives "20", while maxSize "50" gives "50".
				data.length = notEmpty(param.getMaxSize(), attrMeta.getLength());
				data.size = notEmpty(param.getSize(), attrMeta.getSize());
				// A single attribute is always treated as a scalar, whatever the field itself is.
				data.isArray = false;
			} else {
				// Without metadata the type stays null, while the name and description still come
				// from the field.
				data.type = datafield.getMetadata() == null ? null : datafield.getTypeId();
				data.desc = datafield.getDesc();
				data.name = datafield.getName();
				String length = datafield.getLength();
				// Length is resolved in three steps: the field's own value; then its type's value
				// when the field's is null or empty; then the parameter's maxSize, which overrides
				// both when non-empty. Size below follows the same order, using the parameter's
				// size.
				if ((length == null || length.equals("")) && datafield.getMetadata() != null)
					length = datafield.getMetadata().getLength();
				data.length = notEmpty(param.getMaxSize(), length);
				String size = datafield.getSize();
				if ((size == null || size.equals("")) && datafield.getMetadata() != null)
					size = datafield.getMetadata().getSize();
				data.size = notEmpty(param.getSize(), size);
				data.isArray = datafield.isArray();
				// Only a custom (non-basic) type yields child entries. Basic types and fields
				// without metadata leave attrDataList unset.
				if (datafield.getMetadata() != null && !datafield.getMetadata().isBasicType())
					data.attrDataList = createAttrDataList(data, datafield.getMetadata());
			}
			return data;
		}

		/**
		 * 自定义类型的数据字段：每个属性一个只描述类型的FormData，id为“字段id.属性名”.
		 */
		private static List createAttrDataList(BPMFormdata parent, DataTypeMeta meta) {
			List attributes = meta.getAttributes();
			// Returns null, not an empty list, when the type has no attributes.
			if (attributes == null || attributes.isEmpty())
				return null;
			List list = new ArrayList();
			for (int i = 0; i < attributes.size(); i++) {
				DataTypeMeta attr = (DataTypeMeta) attributes.get(i);
				// Null slots in the attribute list are skipped and produce no entry.
				if (attr == null)
					continue;
				BPMFormdata data = new BPMFormdata();
				// The parent id was assigned before this call. For example, parent f1 with
				// attribute amount gives child id f1.amount.
				data.id = parent.id + "." + attr.getTypeName();
				data.name = notEmpty(attr.getDesc(), attr.getTypeName());
				data.desc = attr.getDesc();
				data.type = attr.getTypeId();
				data.length = attr.getLength();
				data.size = attr.getSize();
				// Children copy the parent's visibility and display type, so a required field's
				// attributes are also shown as required.
				data.visible = parent.visible;
				data.displayType = parent.displayType;
				list.add(data);
			}
			return list;
		}

		/**
		 * in、inout参数由表单输入：不可为空时必填；out、return参数只显示.
		 */
		private static int displayType(BPMParam param) {
			String type = param.getParamType();
			if (Parameter.PARAM_TYPE_INPUT.equals(type) || Parameter.PARAM_TYPE_INOUT.equals(type)) {
				if (param.isCanBeNull())
					return DISPLAY_TYPE_EDITABLE;
				return DISPLAY_TYPE_REQUIRED;
			}
			// Any other or null parameter type, such as out or return, gives a read-only item.
			return DISPLAY_TYPE_READONLY;
		}

		/**
		 * Null and "" are treated alike, so an empty override never hides the fallback value.
		 */
		private static String notEmpty(String value, String defaultValue) {
			if (value == null || value.equals(""))
				return defaultValue;
			return value;
		}
	}
}
