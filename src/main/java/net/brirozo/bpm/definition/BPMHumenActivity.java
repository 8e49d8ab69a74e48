package net.brirozo.bpm.definition;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import net.brirozo.bpm.util.Utils;
import net.brirozo.bpm.xml.StringXMLElement;

import org.dom4j.Element;

/**
 * 人工活动节点：由参与者处理工作项完成.
 */
public class BPMHumenActivity extends BPMActivity {
	static final long serialVersionUID = 1L;

	/**
	 * 完成比例的分母和分子：已完成工作项数/工作项总数 >= finishNum2/finishNum 时节点完成.
	 */
	private int finishNum = 1;
	private int finishNum2 = 1;

	/**
	 * 人工节点挂接的会话流程（子流程），没有时为null.
	 */
	private BPMSubProcess subProcess;

	/**
	 * 解析出的参与者（用户）列表的缓存.
	 */
	private transient List candidateList;

	/**
	 * This field is transient, so it is null after deserialization, while taskVarMethodName is
	 * kept.
	 */
	private transient Method taskVarMethod;
	private String taskVarMethodName;

	public BPMHumenActivity(String id, String name) {
		super(id, name);
	}

	public int getBPMObjectType() {
		return ObjectName.BPMHumenActivity;
	}

	/**
	 * 人工节点按完成的工作项数量结束.
	 */
	public int getFinishMode() {
		return FINISHMODE_NUMBER;
	}

	public void fromXML(Element node) {
		super.fromXML(node);
		Map<String, String> nodeAttributeMap = Utils.getNodeAttributes(node);
		// A missing, blank or non-numeric attribute falls back to 1. For example, an element with
		// neither attribute reads as finishNum 1 and finishNum2 1.
		finishNum = toInt(nodeAttributeMap.get("finishNum"), 1);
		finishNum2 = toInt(nodeAttributeMap.get("finishNum2"), 1);
		// This is cleared before parsing so that an earlier subprocess does not survive when this
		// XML has no subProcess element.
		subProcess = null;
		Element subProcessNode = node.element("subProcess");
		if (subProcessNode != null) {
			// It is created with an empty id and name; its content then comes from the nested
			// subProcess element.
			subProcess = new BPMSubProcess("", "");
			subProcess.fromXML(subProcessNode);
		}
	}

	public void toXML(StringXMLElement retRoot) {
		super.toXML(retRoot);
		retRoot.addAttribute("finishNum", Integer.toString(finishNum));
		retRoot.addAttribute("finishNum2", Integer.toString(finishNum2));
		if (subProcess != null)
			subProcess.toXML(retRoot.addElement("subProcess"));
	}

	/**
	 * The value is trimmed before parsing, so " 12 " reads as 12. Any parse failure returns
	 * defaultValue instead of throwing.
	 */
	private static int toInt(String value, int defaultValue) {
		if (value == null || value.trim().equals(""))
			return defaultValue;
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public List getCandidateList() {
		return candidateList;
	}

	public void setCandidateList(List candidateList) {
		this.candidateList = candidateList;
	}

	public int getFinishNum() {
		return finishNum;
	}

	public void setFinishNum(int finishNum) {
		this.finishNum = finishNum;
	}

	public int getFinishNum2() {
		return finishNum2;
	}

	public void setFinishNum2(int finishNum2) {
		this.finishNum2 = finishNum2;
	}

	public BPMSubProcess getSubProcess() {
		return subProcess;
	}

	public void setSubProcess(BPMSubProcess subProcess) {
		this.subProcess = subProcess;
	}

	public Method getTaskVarMethod() {
		return taskVarMethod;
	}

	public void setTaskVarMethod(Method method) {
		this.taskVarMethod = method;
	}

	public String getTaskVarMethodName() {
		return taskVarMethodName;
	}

	public void setTaskVarMethodName(String name) {
		this.taskVarMethodName = name;
	}
}
