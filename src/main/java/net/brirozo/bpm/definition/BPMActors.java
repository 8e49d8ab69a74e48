/*
 * Keeps the ordered list of BPMActor entries for a node along with an assignment rule, a review
 * flag, a parent object and an Acl, with helpers to add, remove, count ids and filter actors by
 * role.
 */
package net.brirozo.bpm.definition;

import java.util.ArrayList;
import java.util.List;

import net.brirozo.bpm.acl.Acl;
import net.brirozo.bpm.role.Role;

/**
 * 参与者集合
 */
public class BPMActors extends BPMObject {

	static final long serialVersionUID = 1L;
	private BPMObject parent = null;
	private List actors = new ArrayList();
	private int assignRule;
	private Acl acl;
	/**
	 * New instances start with ASSIGN_RULE_ENGINE and needReview false.
	 */
	public static final int ASSIGN_RULE_ENGINE = 0;
	public static final int ASSIGN_RULE_MENUAL = 1;
	public static final int ASSIGN_RULE_CLAIM = 2;
	private boolean needReview;

	public BPMActors() {
        super("id","name");
		assignRule = ASSIGN_RULE_ENGINE;
		needReview = false;
	}

    public BPMActors(BPMActors actors) {
        super(actors.getId(), actors.getName());
        this.assignRule = actors.assignRule;
        this.needReview = actors.needReview;
        // Shallow copy: the new list holds the same BPMActor objects, and parent and acl are not
        // copied.
        this.actors.addAll(actors.actors);
    }

	public int getBPMObjectType() {
		return ObjectName.BPMActors;
	}

	/**
	 * 检查actor id是否重复，返回重复的个数
	 *
	 * @param id
	 *            String
	 * @return int 返回重复的个数
	 */
	public int checkId(String id) {
		// Every actor with that id is counted, so an id used once gives 1 and 0 means it is free.
		int num = 0;
		for (int i = 0; i < actors.size(); i++) {
			if (((BPMActor) actors.get(i)).getId().equals(id)) {
				num++;
			}
		}
		return num;
	}

	public BPMObject getParent() {
		return parent;
	}
	public void setParent(BPMObject parent) {
		this.parent = parent;
	}
	public void addActor(BPMActor add) {
		actors.add(add);
	}

	public List getActorList() {
		return actors;
	}
	public void setActorList(ArrayList list) {
		// Keeps the caller's list itself, so later changes to it show up here.
		actors = list;
	}

	public List getActorByRole(Role role) {
		ArrayList list = new ArrayList();
		for (int i = 0; i < actors.size(); i++) {
			BPMActor a = (BPMActor) actors.get(i);
			// Each actor's role id must be non-null, or equals throws.
			if (a.getRoleId().equals(role.getId())) {
				list.add(a);
			}
		}
		return list;
	}
	public void removeActor(BPMActor actor) {
		actors.remove(actor);
	}
	public void removeAll() {
		actors.clear();
	}

	public void addAll(ArrayList actorList) {
		for(int i=0; i<actorList.size(); i++) {
			actors.add(actorList.get(i));
		}
	}

	public boolean isNeedReview() {
		return needReview;
	}

	public void setAssignRule(int assignRule)
	{
		this.assignRule = assignRule;
	}

	public void setNeedReview(boolean needReview)
	{
		this.needReview = needReview;
	}

}
