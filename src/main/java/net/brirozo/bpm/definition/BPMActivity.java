/*
 * An activity node that joins and splits in XOR mode and finishes after one completion. It reports
 * its process mode from the node's rentedexPolicy, and the frontadFlag setting defaults to true.
 */
package net.brirozo.bpm.definition;

import net.brirozo.bpm.engine.execute.BPMCase;

public class BPMActivity extends BPMAbstractNode {
	private boolean frontadFlag = true; 
	static final long serialVersionUID = 1;
	public BPMActivity(String id, String name) {
		super(id, name);

	}

	@Override
	public int getBPMObjectType() {
		return ObjectName.BPMActivity;
	}

	@Override
	public int getJoinMode() {
		return JOINMODE_XOR;
	}

	@Override
	public int getSplitMode() {
		return SPLITMODE_XOR;
	}

	public BPMFormdatas getFormdatas() {		
		return null;
	}
    
    /**
     * 得到节点的完成数量
     * @param theCase BPMCase
     * @return int
     */
	public int getFinishNumber(BPMCase theCase){
		return 1;
	}
	
	@Deprecated
	public int getFinishNumber(){
		return 1;
	}
    
    /**
     * Each isXxxProcessMode check compares the policy's process mode string and is false when no
     * policy is set; isMultipleProcessMode writes the same test in negated form.
     */
    public boolean isSingleProcessMode(){	
	    if(this.getRentedexPolicy()!=null && "single".equals(this.getRentedexPolicy().getProcessMode())){
            return true;
        }
	    return false;
    }
    public boolean isMultipleProcessMode(){	
        if(this.getRentedexPolicy()==null || !"multiple".equals(this.getRentedexPolicy().getProcessMode())){
            return false;
        }
	    return true;
    }
    public boolean isCompetitionProcessMode(){	
	    if(this.getRentedexPolicy()!=null && "competition".equals(this.getRentedexPolicy().getProcessMode())){
            return true;
        }
	    return false;
    }
    public boolean isAllProcessMode(){
	    if(this.getRentedexPolicy()!=null && "all".equals(this.getRentedexPolicy().getProcessMode())){
            return true;
        }
	    return false;
    }
    public boolean isAdded(){
	    if(this.getRentedexPolicy()!=null && this.getRentedexPolicy().isAdded()){
            return true;
        }
	    return false;
    }
    
    /**
     * Falls back to "single" only when there is no policy; a policy whose mode is null returns
     * null.
     */
    public String getProcessMode(){
    	if(this.getRentedexPolicy()==null){
            return "single";
        }else{
            return  this.getRentedexPolicy().getProcessMode();
        }
    }

	/**
	 * @return the frontadFlag
	 * 
	 * 获取前置加签标志
	 */
	public boolean isFrontadFlag() {
		return frontadFlag;
	}

	/**
	 * @param frontadFlag the frontadFlag to set
	 * 
	 * 设置前置加签标志
	 */
	public void setFrontadFlag(boolean frontadFlag) {
		this.frontadFlag = frontadFlag;
	}
}
