/*
 * Caches the participants of an organization, one instance per domain. The cache is a map from
 * participant type id to a map from participant id to PartyMap, plus an ordered list of
 * participant types. Lookups go through getPartyTypeMap, which calls init when the map is empty.
 * init rebuilds only when OrgManager's modification timestamps differ from those of the last load.
 * onChanged, called by the organization this instance registers with, empties the map and the
 * timestamps, so the next lookup reloads. The cache can also be written to and read from XML.
 */
package net.brirozo.bpm.resource;

import com.rentedex.v3x.common.web.util.ApplicationContextHolder;
import com.rentedex.v3x.organization.domain.V3xOrgEntity;
import com.rentedex.v3x.organization.manager.OrgManager;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.brirozo.bpm.definition.BPMParticipant;
import net.brirozo.bpm.definition.BPMParticipantType;
import net.brirozo.bpm.engine.wapi.WAPIFactory;
import net.brirozo.bpm.resource.api.Group;
import net.brirozo.bpm.resource.api.GroupType;
import net.brirozo.bpm.resource.api.OrgChangeListner;
import net.brirozo.bpm.resource.api.OrgManagement;
import net.brirozo.bpm.resource.api.User;
import net.brirozo.bpm.util.DomainConfig;
import net.brirozo.bpm.util.EngineConfig;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Logger;

/**
 * 一个组织的参与方管理器,实现了对不同的组织进行分离处理。
 */
public class PartyManager implements OrgChangeListner {
    private static Log log = LogFactory.getLog(PartyManager.class);
    /**
     * Domain to manager; null until the first getPartyManager call and set back to null by init().
     */
    private transient static Map managerMap = null;
    /**
     * Resolved from the domain configuration on the first load that gets that far, then reused.
     */
    private transient OrgManagement orgManagement = null;

    /**
     * Load order: the person type first, then one type per group type, then the dynamic role.
     */
    private ArrayList partyTypeList = new ArrayList();
    /**
     * The person map is keyed by user id and each group map by group id. This map is also the lock
     * for loading and clearing.
     */
    private HashMap partyType_party_Map = new HashMap();
    private String domain;
    /**
     * Timestamps from the last load, keyed by entity name. They are emptied when a load fails or
     * the organization reports a change, which makes the next check report a change.
     */
    private Map<String,Long> updateOrgTimestamp = new HashMap<String,Long>();

    private PartyManager() {
    }

    /**
     * Drops every per-domain manager, so the next getPartyManager call creates new, empty ones;
     * unlike init(String) it loads nothing.
     */
    public static void init() {
        managerMap = null;
    }

    private OrgManager orgManager = null;

    /**
     * 该方法用于判断组织的人员类数据与最近一次加载是否一致，不一致时返回true并记录新的时间戳
     */
    private boolean checkNeedLoadOrgData(){
        // The bean lookup sits outside the try block, so a failure here reaches the caller instead
        // of being logged.
        if(orgManager==null){
            orgManager = (OrgManager)ApplicationContextHolder.getBean("OrgManager");
        }
        boolean result = false;
        try {
            // All six timestamps are read for the virtual account id. On the first call the stored
            // map is empty, get returns null and equals(null) is false, so the result is true and
            // a load follows.
            Long accountId = V3xOrgEntity.VIRTUAL_ACCOUNT_ID;
            Long accountTime = orgManager.getModifiedTimeStamp("Account", accountId).getTime();
            Long departmentTime = orgManager.getModifiedTimeStamp("Department", accountId).getTime();
            Long levelTime = orgManager.getModifiedTimeStamp("Level", accountId).getTime();
            Long memberTime = orgManager.getModifiedTimeStamp("Member", accountId).getTime();
            Long postTime = orgManager.getModifiedTimeStamp("Post", accountId).getTime();
            Long teamTime = orgManager.getModifiedTimeStamp("Team", accountId).getTime();

            result = !(accountTime.equals(updateOrgTimestamp.get("Account"))
                && departmentTime.equals(updateOrgTimestamp.get("Department"))
                && levelTime.equals(updateOrgTimestamp.get("Level"))
                && memberTime.equals(updateOrgTimestamp.get("Member"))
                && postTime.equals(updateOrgTimestamp.get("Post"))
                && teamTime.equals(updateOrgTimestamp.get("Team")));
            if(result){
                updateOrgTimestamp.put("Account", accountTime);
                updateOrgTimestamp.put("Department", departmentTime);
                updateOrgTimestamp.put("Level", levelTime);
                updateOrgTimestamp.put("Member", memberTime);
                updateOrgTimestamp.put("Post", postTime);
                updateOrgTimestamp.put("Team", teamTime);
            }
        }
        catch (Exception e) {
            // A failure while reading timestamps is logged and treated as no change, so init keeps
            // the current cache.
            log.error("", e);
        }
        return result;
    }

    /**
     * Synchronized so concurrent calls for one domain share a single instance; any exception is
     * printed and null returned.
     */
    public static  synchronized PartyManager getPartyManager(String domain) {
        try {
            if (managerMap == null) {
                managerMap = new HashMap();
            }
            PartyManager manager = (PartyManager) managerMap.get(domain);
            if (manager == null) {
                manager = new PartyManager();
                managerMap.put(domain, manager);
            }
            manager.domain = domain;
            return manager;
        }catch(Exception e) {
            e.printStackTrace();
            return null ;
        }
    }

    public String getPartyConfigName(){
    	return "party";
    } 
    public String getPartyTypeConfigName(){
    	return "partyType";
    }

    private Map getPartyTypeMap() {
        synchronized (partyType_party_Map) {
            // An empty map occurs before the first load, after a failed load and after onChanged.
            // Each case also leaves the timestamps empty, so init goes ahead unless reading the
            // timestamps fails.
            if (partyType_party_Map.isEmpty() || partyType_party_Map.size() == 0) {
                init(domain);
            }
        }
        return partyType_party_Map;
    }

    /**
     * Returns early when the timestamp check reports no change. With the in-memory test
     * organization, a load gives the keys user, department and position and the type list [user,
     * department, position, Role].
     */
    public void init(String domain) {
        if(!checkNeedLoadOrgData()){
            return ;
        }
        try {
            synchronized (partyType_party_Map) {
                // The organization is resolved, and this manager registered as its listener, only
                // once. A missing configuration or organization clears the timestamps so the next
                // call retries.
                if (orgManagement == null) {
                    DomainConfig domainConfig = EngineConfig.getConfig(domain);
                    if (domainConfig == null) {
                        log.error("DomainConfig == null");
                        updateOrgTimestamp.clear();
                        return;
                    }
                    String orgId = domainConfig.getOrg_manager();
                    orgManagement = WAPIFactory.getOrgManagement(orgId);
                    if (orgManagement == null) {
                        log.error("org == null");
                        updateOrgTimestamp.clear();
                        return;
                    }
                    orgManagement.addChangeListner(this);
                }
                // Clearing first means anything put in place by initParty or initPartyType is
                // replaced by fresh data.
                partyType_party_Map.clear();
                partyTypeList.clear();

                List list = orgManagement.getAllUser();
                // user_num is static, so with several domains it holds the count from whichever
                // domain loaded last.
                user_num = list.size();
                HashMap userMap = new HashMap();
                for (int i = 0; i < list.size(); i++) {
                    User user = (User) list.get(i);
                    BPMParticipant party = new BPMParticipant(user.getId(), user.
                            getName(), user.getAccountId(),user.getAccountShortName());
                    party.setType(PARTY_TYPE_PERSON);
                    PartyMap map = new PartyMap(party);
                    map.setUser(user);
                    userMap.put(user.getId(), map);
                }
                partyType_party_Map.put(PARTY_TYPE_ID_PERSON, userMap);

                partyTypeList.add(PARTY_TYPE_PERSON);

                list = orgManagement.getAllGroupType();
                for (int i = 0; i < list.size(); i++) {
                    GroupType type = (GroupType) list.get(i);
                    BPMParticipantType partyType = new BPMParticipantType(type.
                            getId());
                    partyTypeList.add(partyType);
                    List grouplist = orgManagement.getAllGroupByType(type.getId());
                    HashMap partyMap = new HashMap();
                    for (int j = 0; j < grouplist.size(); j++) {
                        Group group = (Group) grouplist.get(j);
                        BPMParticipant party = new BPMParticipant(group.getId(),
                            group.getName());
                        party.setType(partyType);
                        // The parent id kept here is what getChildList, getChildrenParty and
                        // getParentGroup follow to walk the tree.
                        party.setParentId(group.getParentId());
                        PartyMap map = new PartyMap(party);
                        partyMap.put(group.getId(), map);
                        map.setGroup(group);
                        List userlist = orgManagement.getUserByGroup(type.getId(),
                            group.getId());
                        for (int k = 0; k < userlist.size(); k++) {
                            map.addUser((User) userlist.get(k));
                        }
                    }
                    partyType_party_Map.put(type.getId(), partyMap);
                }
                // The dynamic role is listed as a type but gets no entry in the map; getGroup
                // answers for it without the cache.
                partyTypeList.add(PARTY_TYPE_DYNAMIC_ROLE);
            }
        }
        catch (Exception e) {
        // A failure part way through leaves no partial cache: the map and the timestamps are both
        // cleared, so the next lookup retries.
        log.error("",e);
        partyType_party_Map.clear();
        updateOrgTimestamp.clear();
        }
    }

    /**
     * Null when the person map is missing or the id is not cached.
     */
    public User getUserById(String userId) {
        Map userMap = (Map) getPartyTypeMap().get(
                PARTY_TYPE_ID_PERSON);
        if (userMap == null) {
            return null;
        }
        PartyMap map = (PartyMap) userMap.get(userId);
        if(map == null)
            return null;
        return map.getUser();
    }
    /**
     * Scans every type map, the person map included, collecting each party whose PartyMap reports
     * the user; order follows HashMap iteration.
     */
    public List getPartyByUser(String userId) {
        ArrayList list = new ArrayList();
        Iterator iter = getPartyTypeMap().entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry1 = (Map.Entry) iter.next();

            HashMap partyMap = (HashMap) entry1.getValue();
            Iterator iter2 = partyMap.entrySet().iterator();
            while (iter2.hasNext()) {
                Map.Entry entry = (Map.Entry) iter2.next();
                PartyMap map = (PartyMap) entry.getValue();
                if (map.isIncludeUser(userId)) {
                    list.add(map.getParty());
                }
            }
        }
        return list;
    }

    /**
     * Returns the group of the first match in HashMap order, so with several matches which one
     * comes back is not fixed. Null for an unknown type or no match.
     */
    public Group getGroupByUserAndGroupType(String userId, String groupType) {
        HashMap partyMap = (HashMap) getPartyTypeMap().get(groupType);
        if (partyMap == null) {
            return null;
        }
        Iterator iter2 = partyMap.entrySet().iterator();
        while (iter2.hasNext()) {
            Map.Entry entry = (Map.Entry) iter2.next();
            PartyMap map = (PartyMap) entry.getValue();
            if (map.isIncludeUser(userId)) {
                return map.getGroup();
            }
        }
        return null;
    }

    /**
     * Returns null, not an empty list, both for an unknown type and when no group matches, so
     * callers must check for null.
     */
    public List getAllGroupByUserAndGroupType(String userId, String groupType) {
        HashMap partyMap = (HashMap) getPartyTypeMap().get(groupType);
        if (partyMap == null) {
            return null;
        }
        List list = null;
        Iterator iter2 = partyMap.entrySet().iterator();
        while (iter2.hasNext()) {
            Map.Entry entry = (Map.Entry) iter2.next();
            PartyMap map = (PartyMap) entry.getValue();
            if (map.isIncludeUser(userId)) {
                if (list == null) {
                    list = new ArrayList();
                }
                list.add(map.getGroup());
            }
        }
        return list;
    }

    /**
     * Takes the group id first and the type id second. For the dynamic role type a new Group with
     * the given id and a fixed name is made, without touching the cache.
     */
    public Group getGroup(String groupId, String groupTypeId) {
        if(PARTY_TYPE_DYNAMIC_ROLE.id.equals(groupTypeId)){
        	Group group = new Group();
        	group.setGroupTypeId(PARTY_TYPE_DYNAMIC_ROLE.id);
        	group.setId(groupId);
        	group.setName("动态角色");
        	return group;
        }
        HashMap partyMap = (HashMap) getPartyTypeMap().get(groupTypeId);
        if (partyMap == null) {
            return null;
        }
        Iterator iter2 = partyMap.entrySet().iterator();
        while (iter2.hasNext()) {
            Map.Entry entry = (Map.Entry) iter2.next();
            PartyMap map = (PartyMap) entry.getValue();
            // Compares group ids across the values and skips entries that have no group.
            if (map.getGroup() != null && map.getGroup().getId().equals(groupId)) {
                return map.getGroup();
            }
        }
        return null;
    }

    /**
     * Follows level parent links within the group's own type map; level 1 gives the direct parent.
     * With the test organization's position groups, starting at test, level 2 reaches CTO and then
     * CEO. Level 3 looks up CEO's null parent id, finds no entry and returns null.
     */
    public Group getParentGroup(Group group, int level) {
        if (level <= 0 || group == null) {
            return null;
        }
        HashMap partyMap = (HashMap) getPartyTypeMap().get(group.getGroupTypeId());
        if (partyMap == null) {
            return null;
        }
        while (level > 0) {
            PartyMap map = (PartyMap) partyMap.get(group.getParentId());
    		if(map==null){
    			return null;
    		}
            group = map.getGroup();
            if(group==null) return null;
            level--;
        }
        return group;
    }

    /**
     * 目前总是返回空列表。
     */
    public List getUserByPartyFromDB(BPMParticipant party,
                                              boolean includedChild, Map context) {
        return new ArrayList();
    }

    /**
     * 从缓存中获得参与方的所有用户: 人员参与方是该用户, 组参与方是组织为该组给出的用户,
     * includedChild 时再加上各级下级组(以 parentId 相连)的用户, 每个用户只出现一次。
     * @param party 参与方(人员或组)
     * @param includedChild 是否包含下级组的用户
     * @param context 未使用
     * @return List 用户列表(User), 参与方不存在时为空列表
     */
    public List getUserByParty(BPMParticipant party,
                               boolean includedChild, Map context) {
        ArrayList list = new ArrayList();
        if (party == null || party.getType() == null) {
            return list;
        }
        HashMap partyMap = (HashMap) getPartyTypeMap().get(party.getType().id);
        if (partyMap == null) {
            return list;
        }
        PartyMap map = (PartyMap) partyMap.get(party.getId());
        if (map == null) {
            return list;
        }
        // A person entry holds its user directly, so that user alone is returned.
        if (map.getUser() != null) {
            list.add(map.getUser());
            return list;
        }
        // Copied so that appending descendants leaves the PartyMap's own list untouched.
        ArrayList all = new ArrayList(map.getUserList());
        if (includedChild) {
            getChildList(all, partyMap, party.getId());
        }
        // Keeps the first occurrence of each user id, in order. With the test organization,
        // company with includedChild has no direct members. Its children add user1 to user8, plus
        // user1, user2, user7 and user8 again for guanlibu, so the result is the eight users once
        // each.
        HashMap seen = new HashMap();
        for (int i = 0; i < all.size(); i++) {
            User user = (User) all.get(i);
            if (!seen.containsKey(user.getId())) {
                seen.put(user.getId(), user);
                list.add(user);
            }
        }
        return list;
    }

    /**
     * 用于从内存中获得所有的子人员
     * @param list ArrayList
     * @param partyMap HashMap
     * @param partyId String
     */
    private void getChildList(ArrayList list, HashMap partyMap, String
                              partyId) {
        // Depth first: each direct child's users are appended, then those of that child's own
        // children. Parent links must not form a cycle, or the recursion never ends.
        Iterator iter = partyMap.values().iterator();
        while (iter.hasNext()) {
            PartyMap map = (PartyMap) iter.next();
            if (map.getParty().getParentId() == null) {
                continue;
            }
            if (map.getParty().getParentId().equals(partyId)) {
                list.addAll(map.getUserList());
                getChildList(list, partyMap, map.getParty().getId());
            }
        }
    }

    /**
     * Every party of one type, in HashMap order; empty for an unknown type id.
     */
    public List getPartyByType(String partyTypeId) {
        ArrayList list = new ArrayList();
        HashMap partyMap = (HashMap) getPartyTypeMap().get(partyTypeId);
        if (partyMap == null) {
            return list;
        }
        Iterator iter2 = partyMap.entrySet().iterator();
        while (iter2.hasNext()) {
            Map.Entry entry = (Map.Entry) iter2.next();
            PartyMap map = (PartyMap) entry.getValue();
            {
                list.add(map.getParty());
            }
        }
        return list;
    }

    /**
     * Only direct children; the party and its type must be non-null.
     */
    public List getChildrenParty(BPMParticipant party) {
        ArrayList list = new ArrayList();
        HashMap partyMap = (HashMap) getPartyTypeMap().get(party.getType().id);
        if (partyMap == null) {
            return list;
        }
        Iterator iter2 = partyMap.entrySet().iterator();
        while (iter2.hasNext()) {
            Map.Entry entry = (Map.Entry) iter2.next();
            PartyMap map = (PartyMap) entry.getValue();
            if (map.getParty().getParentId() == null) {
                continue;
            }
            if (map.getParty().getParentId().equals(party.getId())) {
                list.add(map.getParty());
            }
        }
        return list;
    }

    /**
     * Returns the live list. It stays empty until a lookup through the type map has loaded data or
     * initPartyType has run.
     */
    public ArrayList getPartyTypeList() {
        return partyTypeList;
    }

    /**
     * Linear search by id; it never triggers a load, so before one it returns null.
     */
    public BPMParticipantType getPartyType(String typeId) {
        if (typeId == null) {
            return null;
        }
        for (int i = 0; i < partyTypeList.size(); i++) {
            BPMParticipantType type = (BPMParticipantType) partyTypeList.get(i);
            if (type.id.equals(typeId)) {
                return type;
            }
        }
        return null;
    }

    /**
     * A person party matches only on an equal id. For other types the user's parties are compared
     * by id alone, so a party of another type with the same id also counts.
     */
    public boolean isInParty(String userId, BPMParticipant party) {
        if (party.getType().id.equals(PARTY_TYPE_ID_PERSON)) {
            if (party.getId().equals(userId)) {
                return true;
            }
            else {
                return false;
            }
        }
        List partylist = getPartyByUser(userId);
        for (int i = 0; i < partylist.size(); i++) {
            if (((BPMParticipant) partylist.get(i)).getId().equals(party.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the participant of whichever person entry HashMap iteration yields first, or null if
     * none is cached.
     */
    public BPMParticipant getPersonParty() {
        HashMap partyMap = (HashMap) getPartyTypeMap().get(
                PARTY_TYPE_ID_PERSON);
        if (partyMap == null) {
            return null;
        }
        Iterator iter2 = partyMap.entrySet().iterator();
        if (iter2.hasNext()) {
            Map.Entry entry = (Map.Entry) iter2.next();
            PartyMap map = (PartyMap) entry.getValue();
            return map.getParty();
        }
        return null;
    }


    public OrgManagement getOrgManagement() {
        return orgManagement;
    }

    /**
     * 从载入的数据进行初始化。
     */
    public void initParty(String configString) {
        XStream xstream = createReadingXStream();
        partyType_party_Map.clear();
        // The timestamps are left untouched and the map is now non-empty, so this data stays until
        // onChanged empties the map.
        partyType_party_Map = (HashMap) xstream.fromXML(configString);
    }


    public String getPartyXMLString() {
        XStream xstream = new XStream();
        // Loads the cache first if it is empty, then serializes the whole type map.
        return xstream.toXML(getPartyTypeMap());
    }

    public void initPartyType(String configString) {
        XStream xstream = createReadingXStream();
        partyTypeList.clear();
        // The deserialized list replaces the field until the next successful init rebuilds it.
        partyTypeList = (ArrayList) xstream.fromXML(configString);
    }

    public String getPartyTypeXMLString() {
        XStream xstream = new XStream();
        return xstream.toXML(partyTypeList);
    }

    /**
     * Starts from no allowed types, then permits null, primitives, String, Date, any Collection or
     * Map, and classes under net.brirozo.bpm. The two read methods accept only these types.
     */
    private static XStream createReadingXStream() {
        XStream xstream = new XStream();
        xstream.addPermission(NoTypePermission.NONE);
        xstream.addPermission(NullPermission.NULL);
        xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
        xstream.allowTypes(new Class[] {String.class, Date.class});
        xstream.allowTypeHierarchy(Collection.class);
        xstream.allowTypeHierarchy(Map.class);
        xstream.allowTypesByWildcard(new String[] {"net.brirozo.bpm.**"});
        return xstream;
    }



    /**
     * Both the key of the person map and the id of the person type.
     */
    public static final String PARTY_TYPE_ID_PERSON = "user";
    /**
     * Static; each load overwrites it with the number of users read, and it is 10 until then.
     */
    public static int user_num = 10;
    public static final BPMParticipantType PARTY_TYPE_PERSON = new
            BPMParticipantType(PARTY_TYPE_ID_PERSON);
    /**
     * Listed last in the type list by init, but never given a map of its own.
     */
    public static final BPMParticipantType PARTY_TYPE_DYNAMIC_ROLE = new
    BPMParticipantType("Role");

    public static final Logger logger = Logger.getLogger(PartyManager.class);


    /**
     * 组织发生改变时，丢弃已缓存的所有参与方。
     * @param org 发生改变的组织
     */
    public void onChanged(OrgManagement org) {
        // Clearing the timestamps too makes the next check report a change, so the next lookup
        // reloads even if the organization's timestamps did not move.
        synchronized (partyType_party_Map) {
            partyType_party_Map.clear();
            updateOrgTimestamp.clear();
        }
    }

}
