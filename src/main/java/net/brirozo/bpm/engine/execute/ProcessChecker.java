/*
 * Validates a process definition one object at a time and collects numbered error messages instead
 * of stopping at the first one. Callers pass each definition object to check. Nodes have their
 * data field types, parameter bindings, actors and policy actions verified, and subprocess nodes
 * have their referenced process looked up in its domain. Every problem goes through addResult,
 * which bumps the counter that isOK reads and appends to the text that getResult returns. An
 * instance accumulates across calls, so reusing it keeps earlier messages.
 */
package net.brirozo.bpm.engine.execute;

import com.rentedex.v3x.common.workflow.engine.org.WorkFlowOrgManager;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.brirozo.bpm.definition.BPMAbstractNode;
import net.brirozo.bpm.definition.BPMActor;
import net.brirozo.bpm.definition.BPMHumenActivity;
import net.brirozo.bpm.definition.BPMObject;
import net.brirozo.bpm.definition.BPMPolicy;
import net.brirozo.bpm.definition.BPMProcess;
import net.brirozo.bpm.definition.BPMSubProcess;
import net.brirozo.bpm.definition.Checker;
import net.brirozo.bpm.definition.dataobject.DataField;
import net.brirozo.bpm.definition.dataobject.DataTypeManager;
import net.brirozo.bpm.definition.dataobject.DataTypeMeta;
import net.brirozo.bpm.engine.event.Event;
import net.brirozo.bpm.engine.exception.BPMException;
import net.brirozo.bpm.engine.wapi.Parameter;
import net.brirozo.bpm.engine.wapi.ProcessDefManager;
import net.brirozo.bpm.engine.wapi.WAPIFactory;
import net.brirozo.bpm.role.RoleManager;
import net.brirozo.bpm.util.DomainConfig;
import net.brirozo.bpm.util.EngineConfig;
import net.brirozo.bpm.util.MessageUtil;

public class ProcessChecker implements Checker {
	/**
	 * Number of problems found so far. It is also the number printed in front of the newest
	 * message.
	 */
	private int num = 0;

	/**
	 * Stays null until the first problem is recorded.
	 */
	private String result = null;

	/**
	 * Default domain, used for role, organization and engine-config lookups, and for subprocesses
	 * that name no domain of their own.
	 */
	private String domain;

	private BPMProcess process;

	public ProcessChecker(String domain, BPMProcess process) {
		this.domain = domain;
		this.process = process;
	}

	public boolean isOK() {
		if (num == 0)
			return true;
		else
			return false;
	}

	public String getResult() {
		return result;
	}

	/**
	 * An object that is both a node and a subprocess goes through both checks. A BPMException from
	 * either is recorded as one more problem rather than thrown, so checking can go on with the
	 * next object. When the exception comes from the node check, the rest of that node is skipped.
	 */
	public void check(BPMObject bo) {
		try {
			if (bo instanceof BPMAbstractNode) {
				check((BPMAbstractNode) bo);
			}
			if (bo instanceof BPMSubProcess) {
				check((BPMSubProcess) bo);
			}
		} catch (BPMException e) {
			addResult(e.getMessage());
		}
	}

	/**
	 * The referenced process is fetched through getProcessInDev as user "admin". The reference
	 * counts as valid only if that call returns a process.
	 */
	private void check(BPMSubProcess process) throws BPMException {
		String subProcessId = process.getSubProcessId();
		if (subProcessId == null || subProcessId.equals("")) {
			addResult(MessageUtil.getString("Check.SubProcessIsNull", process.getName()
					+ " [" + process.getId() + "] "));
		} else {	
			String subDomain = process.getDomain();
			// An absent domain falls back to the checker's own domain. The message for a missing
			// manager still shows the subprocess's own domain value.
			if(subDomain == null){
				subDomain = domain;
			}
			ProcessDefManager pm = WAPIFactory.getProcessDefManager(subDomain);
			if(pm == null){
				addResult(MessageUtil.getString("Check.SubProcessDomainNotExist", new Object[] { process
						.getName()
						+ " [" + process.getId() + "] ",
						process.getDomain() }));
			}else{
				BPMProcess p = (BPMProcess) pm.getProcessInDev("admin", subProcessId);
				if (p == null) {
					addResult(MessageUtil.getString("Check.SubProcessNotExist", new Object[] { process
							.getName()
							+ " [" + process.getId() + "] ",
							subProcessId }));
				}
			}
		}
	}

	/**
	 * Checks one actor of node n: first its role, then that an organization manager exists, and
	 * then the party itself. For non-constant actors the user or group must exist. For constant
	 * actors the party id must name a data field reachable from the node, unless the id starts
	 * with '_'.
	 */
	private void check(BPMAbstractNode n, BPMActor actor) throws BPMException {
		String roleDomain;
		RoleManager roleManager = null;
		roleDomain = domain;
		// Human activities look up roles in the task domain taken from the engine config; other
		// nodes use the checker's domain directly. roleDomain is also the domain that the message
		// reports.
		if (n instanceof BPMHumenActivity) {
			DomainConfig dc = EngineConfig.getConfig(domain);
			roleDomain = dc.getTask();
			roleManager = RoleManager.getTaskManager(roleDomain);
		} else {
			roleManager = RoleManager.getManager(domain);
		}
		if (roleManager == null || roleManager.getRoleById(actor.getRoleId()) == null) {
			addResult(MessageUtil.getString("Check.ActorRoleNotExist", new Object[] { n
					.getName()
					+ " [" + n.getId() + "] ", "", actor.getParty().getName(), actor
					.getRoleId(), roleDomain }));
		}
		WorkFlowOrgManager om = WorkFlowOrgManager.getWorkFlowOrgManager(domain);
		// Without an organization manager, the party checks below are skipped, so only this
		// message is added for the party.
		if (om == null)
			addResult(MessageUtil.getString("Check.ActorTypeNotExist", new Object[] { n.getName() + " ["
					+ n.getId() + "] ", "", " [" + actor.getParty().getType().id
					+ "] " }));
		if (!actor.isConstant()) {
			if (om != null) {
				String t = actor.getType().id;
				// Types "user" and "Member" are looked up as users by party id. Any other type id
				// t is passed to getGroup together with the party id.
				if (t.equals("user") || t.equals("Member")) {
					if (om.getUserById(actor.getParty().getId()) == null) {
						addResult(MessageUtil.getString("Check.ActorNotExist", new Object[] { n
								.getName()
								+ " [" + n.getId() + "] ", "", actor.getParty()
								.getName() }));
					}
				} else {
					if (om.getGroup(actor.getParty().getId(), t) == null) {
						addResult(MessageUtil.getString("Check.ActorNotExist", new Object[] { n
								.getName()
								+ " [" + n.getId() + "] ", "", actor.getParty()
								.getName() }));
					}
				}
			}
		} else {
			// variable actors refer to a data field unless the id starts with '_'
			String party_id = actor.getParty().getId();
			// The party id must be non-empty, because its first character is read.
			if (party_id.charAt(0) != '_') {
				DataField df = n.getDatafieldById(party_id, process);
				if (df == null) {
					addResult(MessageUtil.getString("Check.ActorVarNotExist", new Object[] { n
							.getName()
							+ " [" + n.getId() + "] ", "", actor.getParty().getId() }));
				}
			}
		}
	}

	/**
	 * Runs in a fixed order: data fields, parameters, actors, then actions, each adding its own
	 * messages. A BPMException raised by an actor check ends this node's checks before the actions
	 * are examined.
	 */
	private void check(BPMAbstractNode n) throws BPMException {
		Map df = n.getDatafields();
		if (df != null) {
			Iterator i = df.values().iterator();
			while (i.hasNext()) {
				DataField d = (DataField) i.next();

				DataTypeMeta meta = DataTypeManager.getManager().getDataTypeMeta(
						d.getTypeId());
				if (meta == null) {
					addResult(MessageUtil.getString("Check.DataFieldTypeNotExist", new Object[] { n
							.getName()
							+ "[" + n.getId() + "]", d.getId(), d.getTypeId() }));
				} else if (!meta.isBasicType()) {
					if (meta.getDaoClass() == null) {
						addResult(MessageUtil.getString("Check.DataFieldTypeClassNotFound", new Object[] { n
								.getName()
								+ "[" + n.getId() + "]", d.getId(), d.getTypeId(),
								meta.getImplClass() }));
					}
				}
			}
		}

		List parameterlist = n.getParamList();
		if (parameterlist != null) {
			Iterator i = parameterlist.iterator();
			while (i.hasNext()) {
				Parameter p = (Parameter) i.next();
				// Each parameter's data field id is resolved through the node together with the
				// process. If the field is not found, the missing id is reported.
				DataField field = n.getDatafieldById(p.getDataFieldId(), process);
				if (field == null) {
					addResult(MessageUtil.getString("Check.ParameterDataFieldNotExist", new Object[] { n
							.getName()
							+ "[" + n.getId() + "]", p.getDataFieldId() }));
				}
			}
		}
		List list = n.getActorList();
		if (list != null) {
			Iterator i = list.iterator();
			while (i.hasNext()) {
				BPMActor actor = (BPMActor) i.next();
				check(n, actor);
			}
		}

		checkAction(n);

	}

	private void checkAction(BPMAbstractNode n) {
		List policyList = null;
		// A node without policies, or with a null policy list, gets no action checks.
		if (n.getPolicies() != null) {
			policyList = n.getPolicies().getPolicieList();
		}
		if (policyList != null) {
			Iterator i = policyList.iterator();
			while (i.hasNext()) {
				BPMPolicy policy = (BPMPolicy) i.next();
				String name = policy.getAction();
				if (name == null || name.trim().equals("")) {
					addResult(MessageUtil.getString("Check.ActionIsNull", new Object[] { n.getName()
							+ " [" + n.getId() + "] ", Event.getEventName(policy
							.getEventId()) }));
				} else {
					try {
						// Only compile errors are reported, with the first exception argument as
						// the detail. A BPMException with any other code is dropped, and the next
						// policy is checked.
						ActionRunner.checkAction(process, n, name);
					} catch (BPMException e) {
						if (e.getExceptionCode().equals("COMPILE_ERROR")) {
							addResult(MessageUtil.getString("Check.ActionComplieErroe", new Object[] { n
									.getName()
									+ " [" + n.getId() + "] ", Event.getEventName(policy
									.getEventId()), (String) e.getArgs()[0] }));
						}
					}
				}
			}
		}
	}

	/**
	 * Numbers messages from 1 and separates them with CRLF. Three calls with a, b and c leave
	 * result as "1. a\r\n2. b\r\n3. c" and num at 3.
	 */
	private void addResult(String message) {
		num++;
		if (num != 1) {
			result = result + "\r\n" + num + ". " + message;
		} else {
			result = num + ". " + message;
		}
	}
}
