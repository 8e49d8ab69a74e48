/*
 * Start node of a workflow, a BPMStatus whose only addition is reporting its own object type.
 */
package net.brirozo.bpm.definition;

/**
 * 工作流程开始节点类
 */
public class BPMStart extends BPMStatus
{
	/**
	 * serialVersionUID
	 */
	static final long serialVersionUID = 1L;

	/**
	 * 开始节点构造函数.
	 */
	public BPMStart(String id, String name)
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
		return ObjectName.BPMStart;
	}

}
