package net.brirozo.bpm.definition;

/**
 * 工作流程结束节点类
 */
public class BPMEnd extends BPMStatus
{
	/**
	 * serialVersionUID
	 */
	static final long serialVersionUID = 1L;

	/**
	 * 结束节点构造函数.
	 */
	public BPMEnd(String id, String name)
	{
		super(id, name);
	}

	/**
	 * 返回类型.
	 * 
	 * @return int
	 */
	public int getBPMObjectType()
	{
		// BPMExecute.readyNode uses this type to end the case when the flow reaches this node.
		return ObjectName.BPMEnd;
	}

}
