/*
 * AND routing activity: it joins and splits in AND mode and adds a start flag and a parallelism
 * node id on top of the common activity XML. A start flag of true gives automatic finishing; false
 * finishes by number, using getFinishNumber(BPMCase) to count how many incoming branches a running
 * case still waits on.
 */
package net.brirozo.bpm.definition;

import java.util.List;
import java.util.Map;

import net.brirozo.bpm.engine.execute.BPMCase;
import net.brirozo.bpm.engine.log.BPMCaseLog;
import net.brirozo.bpm.engine.wapi.CaseDetailLog;
import net.brirozo.bpm.engine.wapi.NodeInfo;
import net.brirozo.bpm.util.Utils;
import net.brirozo.bpm.xml.StringXMLElement;

import org.dom4j.Element;

/**
 * and路由节点
 */
public class BPMAndRouter extends BPMActivity {

	private boolean startAnd = true;

	private String parallelismNodeId = "";

	static final long serialVersionUID = 1L;

	public BPMAndRouter(String id, String name) {
		super(id, name);
	}

	public int getBPMObjectType() {
		return ObjectName.BPMAndRouter;
	}

	/**
	 * fromXML
	 *
	 * @param node
	 *            Element
	 */
	public void fromXML(Element node) {
		super._fromXML(node);
		Map<String, String> nodeAttributeMap = Utils.getNodeAttributes(node);
		String startValue = nodeAttributeMap.get("start");
		// An absent or empty start attribute means true; otherwise Boolean.valueOf makes any value
		// but "true" (in any case) false.
		if ((startValue != null) && !"".equals(startValue)) {
			this.startAnd = Boolean.valueOf(startValue).booleanValue();
		} else {
			startAnd = true;
		}
		//并发子流程辅助属性
		parallelismNodeId=nodeAttributeMap.get("parallelismNodeId");
	}

	public void toXML(StringXMLElement retRoot) {
		super._toXML(retRoot);
		retRoot.addAttribute("start", Boolean.toString(startAnd));
		retRoot.addAttribute("parallelismNodeId", parallelismNodeId);
	}

	public int getJoinMode() {
		return JOINMODE_AND;
	}

	public int getSplitMode() {
		return SPLITMODE_AND;
	}

	/**
	 * 确定androuter的结束方式：startAnd为真时返回0，否则返回1
	 *
	 * @return int
	 */
	public int getFinishMode() {
		if (startAnd) {
			return FINISHMODE_AUTO;
		} else {
			return FINISHMODE_NUMBER;
		}
	}

	public int getFinishNumber(BPMCase theCase) {
		List<BPMTransition> ups = this.getUpTransitions();
		// Starts from the number of incoming transitions and subtracts each branch that no longer
		// needs to be waited for, e.g. 3 incoming with one source finished gives 2.
		int finishNumber = ups.size();
		for (BPMTransition up : ups) {
			BPMAbstractNode from = up.getFrom();
			String policyId = from.getRentedexPolicy().getId();
			// A source whose policy is marked deleted is dropped unless it is in the cancel state.
			if ("true".equalsIgnoreCase(from.getRentedexPolicy().getIsDelete())) {
				if(!Utils.isThisState(theCase, from.getId(),0,CaseDetailLog.STATE_CANCEL)){
					finishNumber = finishNumber - 1;
					continue;
				}
			}
			if (BPMRentedexPolicy.RENTEDEX_POLICY_INFORM.getId().equalsIgnoreCase(policyId) || BPMRentedexPolicy.EDOC_POLICY_ZHIHUI.getId().equalsIgnoreCase(policyId)) {
				//并发子流程的督办节点
				if(!Utils.isThisStateInform(theCase, from, 0,CaseDetailLog.STATE_CANCEL)) {
					finishNumber = finishNumber - 1;
					continue;
				}
			}
			// A join source the flow has not reached is not waited for.
			if (from.getNodeType().equals(BPMAbstractNode.NodeType.join)) {
				//判断流程是否传递到该节点
				boolean isThisState=Utils.isThisStateInform(theCase, from, 0,CaseDetailLog.STATE_CANCEL);
				if (!isThisState){
					finishNumber = finishNumber - 1;
					continue;
				}
			}
			List<BPMCaseLog> caseLogs = theCase.getCaseLogList();
			int state = 0;
			// Replays every detail log of the source across all case logs; once STOP is seen, only
			// a later READY changes the state, so STOP then FINISHED stays STOP and STOP then
			// READY becomes READY.
			for (BPMCaseLog caseLog : caseLogs) {
				List<CaseDetailLog> detailLogs = caseLog.getDetailLogList();
				if (detailLogs == null) {
					continue;
				}
				for (CaseDetailLog detailLog : detailLogs) {
					String nodeId = detailLog.nodeId;
					if (nodeId.equals(from.getId())) {
						// 判断此前是否已经有删除状态
						if (state == CaseDetailLog.STATE_STOP && detailLog.getState() != CaseDetailLog.STATE_READY) {
							continue;
						}
						state = detailLog.getState();
					}
				}
			}

			// A source whose last state is finished or stopped no longer counts.
			if (state == CaseDetailLog.STATE_FINISHED
					|| state == CaseDetailLog.STATE_STOP) {
				finishNumber = finishNumber - 1;
				continue;
			}
		}
		return finishNumber;
	}

	/**
	 * 返回上游连线的个数
	 *
	 * @return int
	 */
	@Deprecated
	public int getFinishNumber() {
		// Counts incoming transitions only, without checking any case state.
		return this.getUpTransitions().size();

	}

	public boolean isStartAnd() {
		return startAnd;
	}

	public void setStartAnd(boolean startAnd) {
		this.startAnd = startAnd;
	}

	/**
	 * 得到下N级的节点 ，如果需要得到 下N+1的节点 请把batch加上1。
	 *
	 * @param objectType
	 *            int
	 * @param list
	 *            List
	 * @param batch
	 *            int
	 */
	public void getNextNodes(int objectType, List list, int batch, List subProcessList) {
		List nextLink = this.getDownTransitions();
		if (nextLink == null) {
			return;
		}
		if (nextLink.size() == 0) {
			return;
		}
		for (int i = 0; i < nextLink.size(); i++) {
			BPMTransition link = (BPMTransition) nextLink.get(i);
			BPMAbstractNode nextNode = link.getTo();
			// Matching nodes are added with the same batch value, and other nodes are searched
			// through recursively, passing batch unchanged.
			if (nextNode.getBPMObjectType() == objectType) {
				NodeInfo node = new NodeInfo();
				node.id = nextNode.getId();
				node.name = nextNode.getName();
				node.desc = nextNode.getDesc();
				node.batch = batch;
				list.add(node);
			} else {
				nextNode.getNextNodes(objectType, list, batch, subProcessList);
			}
		}
	}

	/*并发子流程辅助属性*/
	public String getParallelismNodeId() {
		return parallelismNodeId;
	}

	public void setParallelismNodeId(String parallelismNodeId) {
		this.parallelismNodeId = parallelismNodeId;
	}

}
