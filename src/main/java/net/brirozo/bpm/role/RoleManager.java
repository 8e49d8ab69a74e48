/*
 * Loads role definitions from an XML file and keeps them per domain, caching one manager in a
 * static map for each domain and role type. Process roles use the engine configuration's file
 * under the plain domain key, and work-item roles use the task configuration's file under
 * "BRIROZO_TASK_" plus the domain. Construction reads the file once through XStream into roleMap,
 * keyed by role id. addRole and deleteRole change that map and then rewrite the whole file with
 * save.
 */
package net.brirozo.bpm.role;

import com.thoughtworks.xstream.XStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.brirozo.bpm.engine.exception.BPMException;
import net.brirozo.bpm.util.EngineConfig;
import net.brirozo.bpm.util.TaskConfig;

public class RoleManager
{
	public static final String ROLE_TYPE_PROCESS = "process";
	public static final String ROLE_TYPE_WORKITEM = "workitem";
	private String XMLString;
	private String configfile;
	private static final String PRE_STR = "BRIROZO_TASK_";

	private RoleManager(String domain, String roleType) throws BPMException
	{
		// Any roleType other than "process" goes down the task branch.
		if (roleType.equals(ROLE_TYPE_PROCESS)) {
			this.configfile = EngineConfig.getConfig(domain).getRoleConfig();
		} else {
			TaskConfig config = TaskConfig.getConfig(domain);
			if (config == null) {
				// 引擎初始化之前任务配置尚未载入, 先载入
				TaskConfig.Init(EngineConfig.getEngineHome() + "/task.config");
				config = TaskConfig.getConfig(domain);
			}
			// If the task configuration is still absent after loading, configfile stays null and
			// myinit loads nothing.
			if (config != null) {
				this.configfile = TaskConfig.getConfig(domain).getRoleConfig();
			}
		}
		myinit();
	}

	public static RoleManager getManager(String domain) throws BPMException
	{
		if (domain == null) {
			return null;
		}
		RoleManager manager = (RoleManager) roleManagerMap.get(domain);
		if (manager == null) {
			manager = new RoleManager(domain, ROLE_TYPE_PROCESS);
			roleManagerMap.put(domain, manager);
		}
		return manager;
	}

	public static RoleManager getTaskManager(String domain) throws BPMException
	{
        if (domain == null)
        {
            return null;
        }
        // The prefix keeps a task manager from sharing a cache entry with the process manager of
        // the same domain.
        String task_domain = PRE_STR + domain;
        RoleManager manager = (RoleManager) roleManagerMap.get(task_domain);
        if (manager == null)
        {
            manager = new RoleManager(domain, ROLE_TYPE_WORKITEM);
            roleManagerMap.put(task_domain, manager);
        }
        return manager;
	}

	/**
	 * Keyed by role id. Duplicate ids in the file collapse, and the later one wins.
	 */
	HashMap roleMap = new HashMap();

	private static HashMap roleManagerMap = new HashMap();

	private void myinit() throws BPMException
	{
		String xmlstring = "";
		if (configfile == null || configfile.equals(""))
			return;
		try
		{
			File file = new File(configfile);
			if (!file.exists())
			{
				// A missing file is created empty, which then yields an empty role set.
				file.createNewFile();
			}

			FileInputStream in = null;

			try
			{
				in = new FileInputStream(configfile);
			}
			catch (FileNotFoundException e)
			{
				File temp = new File(configfile);
				temp.createNewFile();
				in = new FileInputStream(configfile);
			}

			InputStreamReader isr = new InputStreamReader(in, "UTF-8");
			BufferedReader reader = new BufferedReader(isr);
			String line = reader.readLine();
			while (line != null)
			{
				// Lines are joined without separators, so line breaks are dropped before parsing.
				xmlstring = xmlstring + line;
				line = reader.readLine();

			}
			in.close();
			// An empty or blank file leaves roleMap empty and XMLString null.
			if (xmlstring.trim().equals(""))
			{

				return;
			}
			init(xmlstring);
			XMLString = xmlstring;

		}
		catch (BPMException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			// Other failures, such as I/O errors, are only printed, and the manager stays usable
			// with whatever roleMap held.
			e.printStackTrace();
		}
	}

	public void init(String xmlstring) throws BPMException
	{
		if (xmlstring == null)
		{
			return;
		}

		ArrayList roleList = new ArrayList();
		XStream xstream = intiXStream();
		try
		{
			// The root element must map to an ArrayList of Role, per intiXStream's aliases. Any
			// other root type fails the cast and becomes the BPMException below.
			roleList = (ArrayList) xstream.fromXML(xmlstring);
		}
		catch (Exception e)
		{
			throw new BPMException("XML_ERROR", configfile + ": " + e);
		}
		// Cleared only after a successful parse, so malformed XML leaves the previous roles in
		// place.
		roleMap.clear();
		for (int i = 0; i < roleList.size(); i++)
		{
			Role role = (Role) roleList.get(i);
			roleMap.put(role.getId(), role);
		}

	}

	private XStream intiXStream()
	{
		XStream xstream = new XStream();
		// The same aliases serve reading and save, so a saved file can be read back by init.
		xstream.alias("role_config", java.util.ArrayList.class);
		xstream.alias("role", Role.class);
		xstream.alias("acls", ACL.class);
		return xstream;
	}

	public ArrayList getRoleByACLItem(String aclItem)
	{
		ArrayList list = new ArrayList();

		Iterator iter = roleMap.values().iterator();

		while (iter.hasNext())
		{
			Role role = (Role) iter.next();
			// A role is included when getACL returns non-null for the item. The result order
			// follows HashMap iteration, not file order.
			ACL acl = role.getACL(aclItem);
			if (acl != null)
			{
				list.add(role);
			}

		}

		return list;
	}

	public Role getRoleById(String id)
	{

		Iterator iter = roleMap.values().iterator();

		while (iter.hasNext())
		{
			Role role = (Role) iter.next();

			// Scans values and matches on each role's own id. A role with a null id makes this
			// throw NullPointerException.
			if (role.getId().equals(id))
			{
				return role;
			}
		}

		return null;
	}

	public String getXMLString()
	{
		// Holds the text read at load time. save does not update it.
		return XMLString;
	}

	public String getConfigName()
	{
		// A fixed name, independent of the configfile path actually read.
		return "role.config";
	}

	public boolean addRole(Role role)
	{
		if (roleMap.get(role.getId()) != null)
		{
			// A duplicate id changes nothing and writes nothing.
			return false;
		}
		roleMap.put(role.getId(), role);
		save();

		return true;
	}

	public void save()
	{
		try
		{
			// Truncates and rewrites the whole file from roleMap. The in-memory change made by the
			// caller stays even if this write fails.
			FileOutputStream out = new FileOutputStream(configfile);

			XStream xstream = intiXStream();

			ArrayList list = new ArrayList();

			Iterator iter = roleMap.values().iterator();

			while (iter.hasNext())
			{
				Role role = (Role) iter.next();

				list.add(role);
			}

			// Roles are written in HashMap iteration order, so the file order can differ from the
			// order roles were added.
			String xml = xstream.toXML(list);
			out.write(xml.getBytes("UTF-8"));
			out.close();

		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

	}

	public boolean deleteRole(String roleId)
	{
		// Returns true and rewrites the file even when no role had that id.
		roleMap.remove(roleId);
		save();
		return true;
	}

	public List getRoleList()
	{
		// A new list each call, so adding to or removing from it leaves roleMap unchanged, but the
		// Role objects are the ones held in the map.
		ArrayList list = new ArrayList();

		Iterator iter = roleMap.values().iterator();

		while (iter.hasNext())
		{
			Role role = (Role) iter.next();

			list.add(role);
		}

		return list;

	}
}
