/*
 * Work item entity holding process, activity, case, people, state, permission and date fields. The
 * itemDataMap is a combined map: setDataMap, setSaveDataMap and addLog mirror their values into it
 * under fixed keys, and DAO subclasses split it back out and persist it. The human activity and
 * the organization manager are looked up lazily and cached in transient fields. Identity, for
 * equals and hashCode, rests on id alone.
 */
package net.brirozo.bpm.task;

import com.rentedex.v3x.common.workflow.engine.org.WorkFlowOrgManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.brirozo.bpm.definition.BPMHumenActivity;
import net.brirozo.bpm.definition.BPMProcess;
import net.brirozo.bpm.engine.exception.BPMException;
import net.brirozo.bpm.engine.execute.ProcessEngineImpl;
import net.brirozo.bpm.engine.wapi.WAPIFactory;
import net.brirozo.bpm.engine.wapi.WorkItem;
import net.brirozo.bpm.engine.wapi.WorkItemLog;
import net.brirozo.bpm.util.EngineConfig;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * 工作项类
 * @see net.brirozo.bpm.engine.wapi.WorkItem
 */
public class WorkitemInfo extends WorkItem {
 
    private static final long serialVersionUID = 7120170143632678016L;
    /**
     * Key passed to the engine's getProcess when the human activity has to be resolved.
     */
    private String processIndex;
    private String nextStatus;
    private String nextLinkId;
    private int oldState;
    /**
     * Intended values are SUPERSTATE_PUBLIC (0) and SUPERSTATE_PRIVATE (1), though the setter does
     * not check them.
     */
    private int superState;
    private long batch;
    private int itemNum;
    /**
     * A non-null map is also stored in itemDataMap under "dataMap", so a later setItemDataMap
     * restores it. A null map clears the field but leaves the old "dataMap" entry in place.
     */
    public void setDataMap(Map map) {
        
        this.dataMap = map;
        if(dataMap != null)
            itemDataMap.put("dataMap",dataMap);
       
    }
    /**
     * Joins id and type with "#": ("u1", "user") gives "u1#user". If either argument is null, the
     * result is the four-letter string "null", not a null reference.
     */
    public static String createParty( String partyId,  String partyType) {
        if(partyType == null || partyId == null) return "null";
        StringBuilder sb = new StringBuilder(partyId);
        sb.append("#");
        sb.append(partyType);
        return sb.toString();
    }
    /**
     * 查看工作项的操作状态是否合法
     */
    public boolean isValidate() {
        // The item is valid when at least one of canDo, canAssign or canReview equals 1. For
        // example, canDo=0, canAssign=1 gives true, while all three at 0 gives false. The other
        // permission flags play no part.
        if(canDo != 1 && canAssign != 1 && canReview != 1)
            return false;
        return true;
    }
    
    public String toString() {
        return new ToStringBuilder(this).append("id" , this.getId()).toString();
    }
    /**
     * 比较方法
     */
    public boolean equals(Object other)  {
        if ( !(other instanceof WorkitemInfo) ) return false;
       
        WorkitemInfo castOther = (WorkitemInfo) other;
        return new EqualsBuilder()
           .append(this.getId(), castOther.getId())
           .isEquals();
  }
    /**
     * hash方法
     */
    public int hashCode() {
        return new HashCodeBuilder()
           .append(getId())
           .toHashCode();
}
    /**
     * 克隆
     */
    public Object clone() {
        // Always returns a plain WorkitemInfo, even when called on a DAO subclass.
        WorkitemInfo item = new WorkitemInfo();
        this.clone2(item);
        return item;
        
    }
    /**
     * 克隆
     * @param item :WorkitemInfo
     */
    public void clone2(WorkitemInfo item) {
        // This is a shallow copy: maps, lists and Date objects are shared with the source. The
        // cached activity, the org manager, superState, TaskDomain and the canReturn, canDelegate,
        // canReAssign and canEntrust flags are not copied.
        item.id      = id;
        item.caseId = caseId;
        item.Name =Name;
        
        item.state = state;
        item.oldState = oldState;
        item.caseName = caseName;
        item.processName = processName;
        
        item.processId = processId;
        item.processIndex = processIndex;
        item.performer = performer;
        
        item.owner  = owner;
        item.finisher = finisher;
        item.entruster = entruster;
        
        item.delegater = delegater;
        item.deadline = deadline;
        item.dataMap = dataMap;
        
        item.EngineDomain = EngineDomain;
        item.batch = batch;
        item.itemNum = itemNum;
        
        item.nextLinkId = nextLinkId;
        item.nextStatus = nextStatus;
        item.canDo = canDo;
        item.canAssign = canAssign;
        item.canReview = canReview;
        item.canClaim = canClaim;
        item.createDate = createDate;
        item.updateDate = updateDate;
        
        item.activityId = activityId;
        item.activityName = activityName;
        item.level = level;
        item.logList = logList;
        
        item.saveDataMap = saveDataMap;
        item.note = note;
        item.actionState = actionState;
        item.itemDataMap = itemDataMap;
        item.sort = sort;
    }

    /**
     * 初始化
     * @param processName :String
     * @param processId :String
     * @param processIndex :String
     * @param caseName :String
     * @param caseId  :long
     * @param humenActivity :BPMHumenActivity
     */
    public void init(String processName , String processId , String processIndex , String caseName , long caseId ,BPMHumenActivity humenActivity) {
        // humenActivity must be non-null. It is cached here, so getHumenActivity needs no engine
        // lookup. Its name is used both as activityName and as the item name, and the state is set
        // to 8.
        this.humenActivity = humenActivity;
        this.setActivityId(humenActivity.getId());
        this.setActivityName(humenActivity.getName());
        this.setName(humenActivity.getName());
        this.setCaseId(caseId);
        this.setCaseName(caseName);
        this.setProcessName(processName);
        this.setProcessId(processId);
        this.setProcessIndex(processIndex);
        this.setState(8);
    }
    /**
     * 时间设置
     * @param firstTime
     * @param day
     * @param hour
     * @param minute
     * @param second
     * @return Date 
     */
    public Date setTime(Date firstTime,int day,int hour,int minute,int second){
        	 // The given Date is changed in place and returned. Example: day=1, hour=2, minute=0,
        	 // second=30 gives ((24+2)*60+0)*60+30 = 93630 seconds, which adds 93,630,000 ms. The
        	 // seconds total is int arithmetic, so it has to stay within int range (about 24,855
        	 // days).
        	 firstTime.setTime(firstTime.getTime()+(((day*24+hour)*60+minute)*60+second)*1000L);
        return firstTime;
        
    }
    
    /**
     * Cached activity, excluded from Java serialization. It is filled by init, setHumenActivity or
     * the first lookup.
     */
    private transient BPMHumenActivity humenActivity;
    
	private transient WorkFlowOrgManager workFlowOrgManager;
	
	/**
	 * 超级状态——公有
	 */
    static final int SUPERSTATE_PUBLIC =0;
    /**
     * 超级状态私有
     */
    static final int SUPERSTATE_PRIVATE =1;
    
    /**
     * Also mirrored into itemDataMap under "logList" by addLog.
     */
    protected List logList;
   
    /**
     * 获取nextStatus
     * @return nextStatus :String 下一状态
     */
    public String getNextStatus() {
        return nextStatus;
    }
	 
	/**
	 * 获取humenActivity属性
	 * @return humenActivity 
	 * @throws BPMException 
	 */
	public BPMHumenActivity getHumenActivity() throws BPMException {
	    return getHumenActivity(null);
	}
	/**
	 * 获取humenActivity属性
	 * @return humenActivity 
	 * @throws BPMException
	 */
	public BPMHumenActivity getHumenActivity(BPMProcess process) throws BPMException {
	    // Once an activity is cached, the process argument is ignored. Without a process, the
	    // engine for EngineDomain is fetched, and a missing engine raises ENGINE_DOMAIN_NOT_EXIST.
	    // If no process is found, null is returned and nothing is cached, so the next call tries
	    // again.
	    if(humenActivity == null) {
	        if(process == null) {
		        ProcessEngineImpl engine = 
		                (ProcessEngineImpl)WAPIFactory.getProcessEngine(this.EngineDomain);
		        if( engine == null )
		        {
		            throw new BPMException("ENGINE_DOMAIN_NOT_EXIST",new Object[] {EngineDomain});
		        }
		        process = engine.getProcess(processIndex);
	        }
	        if( process == null ) 
	            return null;
	    
	        humenActivity = (BPMHumenActivity)process.getActivityById(this.getActivityId());
	    }
	    return humenActivity;
	}
	/**
	 * 获取processIndex属性
	 * @return processIndex 
	 */
	public String getProcessIndex() {
		return processIndex;
	}
	/**
     * 设置processIndex属性
     */
	public void setProcessIndex(String p) {
		processIndex = p;
	}
	/**
     * 设置humenActivity属性
     */
	public void setHumenActivity(BPMHumenActivity p) {
		humenActivity = p;
	}
	/**
     * 设置activityId属性
     */
	public void setActivityId(String p) {
		activityId = p;
	}
	/**
     * 设置activityName属性
     */
	public void setActivityName(String p) {
		activityName = p;
	}
	/**
     * 设置canAssign属性
     */
	public void setCanAssign(int p) {
		canAssign = p;
	}
	/**
     * 设置canClaim属性
     */
	public void setCanClaim(int p) {
		canClaim = p;
	}
	/**
     * 设置canDo属性
     */
	public void setCanDo(int p) {
		canDo = p;
	}
	/**
     * 设置canReturn属性
     */
	public void setCanReturn(int p) {
		canReturn = p;
	}

       /**
        * 设置canDelegate属性
        */
       public void setCanDelegate(int p) {
              canDelegate = p;
       }
       /**
        * 设置canReAssign属性
        */
       public void setCanReAssign(int p) {
        	canReAssign = p;
       }
       /**
        * 设置canEntrust属性
        */
       public void setCanEntrust(int p) {
        	canEntrust = p;
       }

       /**
        * 设置canReview属性
        */
       public void setCanReview(int p) {
              canReview = p;
       }

       /**
        * 获取superState属性
        * @return int
        */
       public int getSuperState() {
              return superState;
       }

       /**
        * 设置superState属性
        * @param i :int
        */
       public void setSuperState(int i) {
              superState = i;
       }
	/**
     * 设置caseId属性
     */
	public void setCaseId(long p) {
		caseId = p;
	}
	/**
     * 设置createDate属性
     */
	public void setCreateDate(Date p) {
		createDate = p;
	}
	/**
     * 设置createDate2属性
     */
	public void setCreateDate2(long p) {
		createDate = new Date(p);
	}
	/**
     * 获取createDate2属性
     */
	public long getCreateDate2() {
		// A null createDate reports the current time, not 0. getUpdateDate2 does the same, while
		// getDeadline2 returns 0 instead.
		if(createDate ==null) return (new Date()).getTime();
		return createDate.getTime();
	}
	/**
     * 设置EngineDomain属性
     */
	public void setEngineDomain(String p) {
		EngineDomain = p;
	}
	/**
     * 设置Id属性
     */
	public void setId(Long p) {
		id=p;
	}
	/**
     * 设置owner属性
     */
	public void setOwner(String p) {
		owner = p;
	}
	/**
     * 设置performer属性
     */
	public void setPerformer(String p) {
		performer = p;
	}
    public void setProcessId(String p) {
		processId = p;
	}
    /**
     * 设置processName属性
     */
	public void setProcessName(String p) {
		processName = p;
	}
	/**
     * 设置state属性
     */
	public void setState(int p) {
		state = p;
	}
    /**
     * set actionState property
     * @param actionState :String
     */
    public void setActionState(String actionState) {
        this.actionState = actionState;
    }
	/**
     * 设置TaskDomain属性
     */
	public void setTaskDomain(String p) {
		TaskDomain = p;
	}
	/**
     * 设置updateDate属性
     */
	public void setUpdateDate(Date p) {
		updateDate = p;
	}
	/**
     * 设置updateDate2属性
     */
	public void setUpdateDate2(long p) {
		updateDate = new Date(p);
	}
	/**
     * 获取updateDate2属性
     */
	public long getUpdateDate2() {
		if(updateDate ==null) return (new Date()).getTime();
		return updateDate.getTime();
	}
    /**
     * 设置nextStatus属性
     */
	public void setNextStatus(String p) {
		nextStatus = p;
	}
	/**
     * 获取oldState属性
     */
	public int getOldState() {
		return oldState;
	}
	/**
     * 设置oldState属性
     */
	public void setOldState(int p) {
		oldState = p;
	}
    /**
     * 供给wapi判断是否为签章用户
     * @param userID
     * @return boolean
     */
    public boolean isPerformer(String userID)
    {
      // Exact, case-sensitive match with the stored performer. A null on either side gives false.
      if(this.performer == null || userID == null)
        return false;
      if(this.performer.equals(userID)) {
        return true;
      }
      return false;   
    }
    /**
     * 供给wapi判断是否为签章用户
     * @param userID :String
     * @return boolean
     */
    public boolean isOwner(String userID)
    {
    	  if(this.owner == null || userID == null)
            return false;
          if(this.owner.equals(userID)) {
            return true;
          }
      return false;   
    }
	
	public  WorkFlowOrgManager getWorkFlowOrgManager()
    {
	    // Built once from the id of the EngineConfig for EngineDomain, then cached in a transient
	    // field.
	    if(this.workFlowOrgManager == null) {
	        workFlowOrgManager = WorkFlowOrgManager.getWorkFlowOrgManager(EngineConfig.getConfig(this.EngineDomain).getId());
	    }
    	return workFlowOrgManager;
    }

    /**
     * 获取batch属性
     * @return long
     */
    public long getBatch() {
        return batch;
    }

    /**
     * 获取itemNum属性
     * @return int
     */
    public int getItemNum() {
        return itemNum;
    }

    /**
     * 设置batch属性
     * @param i :long
     */
    public void setBatch(long i) {
        batch = i;
    }

    /**
     * 设置delegater属性
     * @param string :String
     */
    public void setDelegater(String string) {
        delegater = string;
    }

    /**
     * 设置entruster属性
     * @param string :String
     */
    public void setEntruster(String string) {
        entruster = string;
    }

    /**
     * 设置itemNum属性
     * @param i :int
     */
    public void setItemNum(int i) {
        itemNum = i;
    }

    /**
     * 设置level属性
     * @param level
     */
    public void setLevel(int level) {
        this.level = level;
    }
    public String getNextLinkId()
    {
        return this.nextLinkId;
    }
    /**
     * 设置nextLinkId属性
     * @param string :String
     */
    public void setNextLinkId(String string) {
        nextLinkId = string;
    }
    /**
     * 设置deadline2属性
     * @param date :long
     */
    public void setDeadline2(long date) {
        // 0 and null map to each other: setDeadline2(0) clears the deadline and getDeadline2
        // returns 0 when none is set.
        if(date == 0) deadline = null;
        else deadline = new Date(date);
    }
    
    /**获取deadline2属性*/
    public long getDeadline2() {
        if(deadline == null) return 0;
        return deadline.getTime();
        
    }
    /**
     * 设置saveDataMap属性
     * @param saveDataMap :Map
     */
    public void setSaveDataMap(Map saveDataMap) {
        // Mirrored into itemDataMap under "saveDataMap" only when non-null, as setDataMap does.
        this.saveDataMap = saveDataMap;
        
        if(this.saveDataMap != null)
            itemDataMap.put("saveDataMap",this.saveDataMap);
    }
    
    /**
     * 设置finisher属性
     * @param string :String
     */
    public void setFinisher(String string) {
        finisher = string;
    }
    /**
     * 获取oldState2属性
     * @return Integer
     */
    public Integer getOldState2() {
        return new Integer(this.oldState);
    }
    /**
     * 设置oldState2属性
     * @param oldState2 :Integer
     */
    public void setOldState2(Integer oldState2) {
        // A null Integer is stored as 0.
        if(oldState2 == null) oldState = 0;
        else oldState = oldState2.intValue();
        
    }
    /**
     * 设置note属性
     * @param note :String
     */
    public void setNote(String note) {
        // Unlike the map setters, this does not write into itemDataMap, so a later setItemDataMap
        // with a "note" entry overwrites it.
        this.note = note;
        
    }
    /**
     * 添加log
     * @param log :WorkItemLog
     */
    public void addLog(WorkItemLog log) {
        // The list is created on first use and stored in itemDataMap on every call.
        if(logList == null) logList = new ArrayList();
        logList.add(log);
        itemDataMap.put("logList",logList);
        // When actionState already holds text, only the new action is appended: "3,5" plus action
        // 7 gives "3,5,7". When it is null or empty, the whole string is rebuilt from every log.
        // For example, logs with actions 3 and 5 give "3,5".
        if(actionState != null && !"".equals(actionState)) {
            actionState += ","+String.valueOf(log.getAction());
        } else {
            // 重新根据全部日志拼接操作状态
            actionState = "";
            for(int i = 0; i < logList.size(); i++) {
                if(i != 0) {
                    actionState += ",";
                }
                WorkItemLog itemLog = (WorkItemLog)logList.get(i);
                actionState += itemLog.getAction();
            }
        }

    }
    
    /**
     * 获取logList属性
     * @return List
     */
    public List getLogList() {
        return this.logList;
        
    }
}
