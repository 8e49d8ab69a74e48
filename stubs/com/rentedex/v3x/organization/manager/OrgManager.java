/* Stand-in for the V3X platform class com.rentedex.v3x.organization.manager.OrgManager: only the members the engine calls. */
package com.rentedex.v3x.organization.manager;

import com.rentedex.v3x.common.exceptions.BusinessException;
import com.rentedex.v3x.organization.domain.V3xOrgAccount;
import com.rentedex.v3x.organization.domain.V3xOrgDepartment;
import com.rentedex.v3x.organization.domain.V3xOrgEntity;
import com.rentedex.v3x.organization.domain.V3xOrgLevel;
import com.rentedex.v3x.organization.domain.V3xOrgMember;
import com.rentedex.v3x.organization.domain.V3xOrgPost;
import com.rentedex.v3x.organization.domain.V3xOrgRole;
import com.rentedex.v3x.organization.domain.V3xOrgTeam;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * The organisation: accounts, departments, posts, levels, teams, roles and members, read from an
 * organisation data file (the format is described in the {@code v3x-org.xml} that ships in
 * {@code stubs/}).
 * <p>
 * The data come from the file named by the system property {@code v3x.org.data}, or, when it is
 * not set, from the classpath resource {@code /v3x-org.xml}. The source is checked on every call:
 * when the property names another file, or the file's modification time changed, the data are read
 * again, and {@link #getModifiedTimeStamp(String, Long)} answers the new modification time.
 * <p>
 * Lists of members hold enabled ({@code valid}) members only, sorted by sort id; the look-ups by id
 * ({@link #getMemberById(Long)}, {@link #getEntity(String, Long)}, ...) also find disabled members.
 * External members are not among {@link #getAllMembers(Long)}, but among {@link #getAllExtMembers(Long)}.
 * Look-ups of unknown ids answer null or an empty list; malformed input (ids that are no numbers,
 * unknown type names) and data that cannot be read raise {@link BusinessException}; the data file
 * itself is taken as it is.
 * {@link V3xOrgEntity#VIRTUAL_ACCOUNT_ID} as an account id stands for all accounts.
 */
public class OrgManager {

    private static final Log log = LogFactory.getLog(OrgManager.class);

    /** System property naming the organisation data file. */
    static final String DATA_FILE_PROPERTY = "v3x.org.data";

    /** Classpath resource read when the property is not set. */
    static final String DEFAULT_RESOURCE = "/v3x-org.xml";

    private static final String ACCOUNT = "Account";
    private static final String DEPARTMENT = "Department";
    private static final String LEVEL = "Level";
    private static final String MEMBER = "Member";
    private static final String POST = "Post";
    private static final String ROLE = "Role";
    private static final String TEAM = "Team";

    private static final List<String> TYPES = Arrays.asList(ACCOUNT, DEPARTMENT, LEVEL, MEMBER, POST, ROLE, TEAM);

    private static final String SENDER_PREFIX = "Sender";
    private static final String NODE_USER_PREFIX = "NodeUser";
    private static final String SUPERIOR_PREFIX = "Super";

    private static final Comparator<V3xOrgMember> MEMBER_ORDER = new Comparator<V3xOrgMember>() {
        public int compare(V3xOrgMember a, V3xOrgMember b) {
            int sa = a.getSortId() == null ? Integer.MAX_VALUE : a.getSortId().intValue();
            int sb = b.getSortId() == null ? Integer.MAX_VALUE : b.getSortId().intValue();
            if (sa != sb) {
                return sa < sb ? -1 : 1;
            }
            return a.getId().compareTo(b.getId());
        }
    };

    /** The data last read, with where and when from. */
    private Data data;
    private String loadedFrom;
    private long loadedStamp;

    public OrgManager() {
    }

    // ------------------------------------------------------------------ time stamps

    /**
     * @param type Account, Department, Level, Member, Post, Role or Team
     * @param accountId an account, or {@link V3xOrgEntity#VIRTUAL_ACCOUNT_ID} for all accounts
     * @return the modification time of the data file (or the time it was read, for a source without one)
     */
    public Date getModifiedTimeStamp(String type, Long accountId) throws BusinessException {
        return new Date(data().version.getTime());
    }

    // ------------------------------------------------------------------ accounts

    /** @return all accounts, in the order of the data file */
    public List<V3xOrgAccount> getAllAccounts() throws BusinessException {
        return new ArrayList<V3xOrgAccount>(data().accounts.values());
    }

    /** @return the account, or null when {@code accountId} is no account */
    public V3xOrgAccount getAccountById(Long accountId) throws BusinessException {
        return data().accounts.get(accountId);
    }

    // ------------------------------------------------------------------ members

    /** @return the enabled members of the account (all accounts for the virtual id) who are not external */
    public List<V3xOrgMember> getAllMembers(Long accountId) throws BusinessException {
        Data d = data();
        List<V3xOrgMember> result = new ArrayList<V3xOrgMember>();
        for (V3xOrgMember m : d.members.values()) {
            if (!d.memberInfo.get(m.getId()).external && inAccount(m, accountId)) {
                result.add(m);
            }
        }
        return enabledSorted(result);
    }

    /** @return the enabled external members of the account (all accounts for the virtual id) */
    public List<V3xOrgMember> getAllExtMembers(Long accountId) throws BusinessException {
        Data d = data();
        List<V3xOrgMember> result = new ArrayList<V3xOrgMember>();
        for (V3xOrgMember m : d.members.values()) {
            if (d.memberInfo.get(m.getId()).external && inAccount(m, accountId)) {
                result.add(m);
            }
        }
        return enabledSorted(result);
    }

    /** @return the member (enabled or not), or null */
    public V3xOrgMember getMemberById(Long memberId) throws BusinessException {
        return data().members.get(memberId);
    }

    /**
     * @param departmentId a department
     * @param firstLayerOnly true: the members of that department only; false: also those of all
     *        its sub-departments, at any depth
     * @return the enabled members
     */
    public List<V3xOrgMember> getMembersByDepartment(Long departmentId, boolean firstLayerOnly)
            throws BusinessException {
        Data d = data();
        Set<Long> deps = new LinkedHashSet<Long>();
        if (d.departments.containsKey(departmentId)) {
            deps.add(departmentId);
            if (!firstLayerOnly) {
                deps.addAll(d.descendants(departmentId, false));
            }
        }
        List<V3xOrgMember> result = new ArrayList<V3xOrgMember>();
        for (V3xOrgMember m : d.members.values()) {
            if (deps.contains(d.memberInfo.get(m.getId()).department)) {
                result.add(m);
            }
        }
        return enabledSorted(result);
    }

    /** @return the enabled members holding the post */
    public List<V3xOrgMember> getMembersByPost(Long postId) throws BusinessException {
        Data d = data();
        List<V3xOrgMember> result = new ArrayList<V3xOrgMember>();
        for (V3xOrgMember m : d.members.values()) {
            if (postId != null && postId.equals(d.memberInfo.get(m.getId()).post)) {
                result.add(m);
            }
        }
        return enabledSorted(result);
    }

    /** @return the enabled members of the department (not of its sub-departments) holding the post */
    public List<V3xOrgMember> getMembersByPost(Long departmentId, Long postId) throws BusinessException {
        Data d = data();
        List<V3xOrgMember> result = new ArrayList<V3xOrgMember>();
        for (V3xOrgMember m : d.members.values()) {
            MemberInfo info = d.memberInfo.get(m.getId());
            if (postId != null && postId.equals(info.post) && departmentId != null
                    && departmentId.equals(info.department)) {
                result.add(m);
            }
        }
        return enabledSorted(result);
    }

    /** @return the enabled members of the level */
    public List<V3xOrgMember> getMembersByLevel(Long levelId) throws BusinessException {
        Data d = data();
        List<V3xOrgMember> result = new ArrayList<V3xOrgMember>();
        for (V3xOrgMember m : d.members.values()) {
            if (levelId != null && levelId.equals(d.memberInfo.get(m.getId()).level)) {
                result.add(m);
            }
        }
        return enabledSorted(result);
    }

    /** @return the enabled members of the team */
    public List<V3xOrgMember> getTeamMember(Long teamId) throws BusinessException {
        Data d = data();
        List<V3xOrgMember> result = new ArrayList<V3xOrgMember>();
        List<Long> ids = d.teamMembers.get(teamId);
        if (ids != null) {
            for (Long id : ids) {
                result.add(d.members.get(id));
            }
        }
        return enabledSorted(result);
    }

    // ------------------------------------------------------------------ departments, posts, levels, teams

    /** @return the departments of the account (all accounts for the virtual id), in file order */
    public List<V3xOrgDepartment> getAllDepartments(Long accountId) throws BusinessException {
        return inAccount(data().departments.values(), accountId);
    }

    /** @return the department, or null */
    public V3xOrgDepartment getDepartmentById(Long departmentId) throws BusinessException {
        return data().departments.get(departmentId);
    }

    /**
     * @param departmentId a department
     * @param firstLayerOnly true: its direct sub-departments; false: all sub-departments at any depth
     * @return a new list of the sub-departments (empty when there are none)
     */
    public List<V3xOrgDepartment> getChildDepartments(Long departmentId, boolean firstLayerOnly)
            throws BusinessException {
        Data d = data();
        List<V3xOrgDepartment> result = new ArrayList<V3xOrgDepartment>();
        for (Long id : d.descendants(departmentId, firstLayerOnly)) {
            result.add(d.departments.get(id));
        }
        return result;
    }

    /** @return the levels of the account (all accounts for the virtual id) */
    public List<V3xOrgLevel> getAllLevels(Long accountId) throws BusinessException {
        return inAccount(data().levels.values(), accountId);
    }

    /** @return the posts of the account (all accounts for the virtual id) */
    public List<V3xOrgPost> getAllPosts(Long accountId) throws BusinessException {
        return inAccount(data().posts.values(), accountId);
    }

    /** @return the teams of the account (all accounts for the virtual id) */
    public List<V3xOrgTeam> getAllTeams(Long accountId) throws BusinessException {
        return inAccount(data().teams.values(), accountId);
    }

    /** @return the team, or null */
    public V3xOrgTeam getTeamById(Long teamId) throws BusinessException {
        return data().teams.get(teamId);
    }

    /**
     * The post of an account that stands for a benchmark post.
     *
     * @param bmPostId a post: either one of the account's own posts, or a post other accounts' posts
     *        name as their benchmark ({@code bmPost}), or a post that itself names a benchmark
     * @param accountId the account
     * @return the post itself when it belongs to the account; else the account's post that is, or
     *         names as benchmark, the same benchmark post; null when the account has none
     */
    public V3xOrgPost getAccountPostByBMPostId(Long bmPostId, Long accountId) throws BusinessException {
        Data d = data();
        V3xOrgPost post = d.posts.get(bmPostId);
        if (post == null || accountId == null) {
            return null;
        }
        if (accountId.equals(post.getOrgAccountId())) {
            return post;
        }
        Long benchmark = d.bmPost.containsKey(bmPostId) ? d.bmPost.get(bmPostId) : bmPostId;
        for (V3xOrgPost p : d.posts.values()) {
            if (accountId.equals(p.getOrgAccountId())
                    && (benchmark.equals(p.getId()) || benchmark.equals(d.bmPost.get(p.getId())))) {
                return p;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ entities

    /**
     * @param type Account, Department, Level, Member, Post, Role or Team
     * @return the entity of that kind with that id; null when there is none or the type is no such name
     */
    public V3xOrgEntity getEntity(String type, Long id) throws BusinessException {
        Map<Long, ? extends V3xOrgEntity> kind = data().kind(type);
        return kind == null ? null : kind.get(id);
    }

    /** @return the entity with that id that is an instance of {@code entityClass}, or null */
    public V3xOrgEntity getEntityById(Class<?> entityClass, Long id) throws BusinessException {
        Data d = data();
        for (String type : TYPES) {
            V3xOrgEntity e = d.kind(type).get(id);
            if (e != null && entityClass != null && entityClass.isInstance(e)) {
                return e;
            }
        }
        return null;
    }

    /**
     * The entities a member belongs to.
     *
     * @param memberId a member
     * @param types kinds asked for: Account (the member's account), Department (the member's department
     *        and all departments above it), Post, Level, Team (the teams naming the member), Role (the
     *        roles the member holds), Member (the member); other names are ignored
     * @return the entities, kind by kind in the order of {@code types}; empty for an unknown member
     */
    public List<V3xOrgEntity> getUserDomain(Long memberId, String[] types) throws BusinessException {
        Data d = data();
        List<V3xOrgEntity> result = new ArrayList<V3xOrgEntity>();
        V3xOrgMember member = d.members.get(memberId);
        if (member == null || types == null) {
            return result;
        }
        MemberInfo info = d.memberInfo.get(memberId);
        for (String type : types) {
            if (ACCOUNT.equals(type)) {
                addIfNotNull(result, d.accounts.get(member.getOrgAccountId()));
            } else if (DEPARTMENT.equals(type)) {
                for (Long dep = info.department; dep != null; dep = d.parentDepartment.get(dep)) {
                    addIfNotNull(result, d.departments.get(dep));
                }
            } else if (POST.equals(type)) {
                addIfNotNull(result, d.posts.get(info.post));
            } else if (LEVEL.equals(type)) {
                addIfNotNull(result, d.levels.get(info.level));
            } else if (TEAM.equals(type)) {
                for (Map.Entry<Long, List<Long>> team : d.teamMembers.entrySet()) {
                    if (team.getValue().contains(memberId)) {
                        result.add(d.teams.get(team.getKey()));
                    }
                }
            } else if (ROLE.equals(type)) {
                for (Map.Entry<Long, List<Holder>> role : d.roleHolders.entrySet()) {
                    for (Holder h : role.getValue()) {
                        if (h.member.equals(memberId)) {
                            result.add(d.roles.get(role.getKey()));
                            break;
                        }
                    }
                }
            } else if (MEMBER.equals(type)) {
                result.add(member);
            }
        }
        return result;
    }

    // ------------------------------------------------------------------ parsing of participants

    /**
     * The members a workflow participant stands for.
     *
     * @param type the participant type: Member (or user), Account, Department (with all sub-departments),
     *        Post, Level, Team, Role, Account_Role, Department_Role, Department_Post
     * @param id the participant id; for the compound types the ids joined by "_" (e.g.
     *        {@code departmentId_postId}); a role is given by its id or its name
     * @param accountId for Role: the account whose holders are wanted (blank: all accounts); otherwise unused
     * @return the enabled members, sorted; empty when the id names nothing
     */
    public List<V3xOrgMember> parseMember(String type, String id, String accountId) throws BusinessException {
        if (type == null || id == null || id.trim().length() == 0) {
            throw new BusinessException("participant type and id are required, got " + type + "/" + id);
        }
        Data d = data();
        String[] parts = id.trim().split("_");
        if (MEMBER.equals(type) || "user".equals(type)) {
            List<V3xOrgMember> result = new ArrayList<V3xOrgMember>();
            addIfNotNull(result, d.members.get(parseId(id)));
            return enabledSorted(result);
        } else if (ACCOUNT.equals(type)) {
            Long account = parseId(id);
            return d.accounts.containsKey(account) ? getAllMembers(account)
                    : new ArrayList<V3xOrgMember>(0);
        } else if (DEPARTMENT.equals(type)) {
            return getMembersByDepartment(parseId(id), false);
        } else if (POST.equals(type)) {
            return getMembersByPost(parseId(id));
        } else if (LEVEL.equals(type)) {
            return getMembersByLevel(parseId(id));
        } else if (TEAM.equals(type)) {
            return getTeamMember(parseId(id));
        } else if (ROLE.equals(type)) {
            Long account = isBlank(accountId) ? null : parseId(accountId);
            return holders(d, d.rolesByRef(id.trim(), account), null, account);
        } else if ("Account_Role".equals(type) || "Department_Role".equals(type)) {
            if (parts.length != 2) {
                throw new BusinessException(type + " id must be unitId_role, got " + id);
            }
            Long unit = parseId(parts[0]);
            return holders(d, d.rolesByRef(parts[1], null), unit, null);
        } else if ("Department_Post".equals(type)) {
            if (parts.length != 2) {
                throw new BusinessException(type + " id must be departmentId_postId, got " + id);
            }
            return getMembersByPost(parseId(parts[0]), parseId(parts[1]));
        }
        throw new BusinessException("unknown participant type: " + type);
    }

    /**
     * The members holding a role relative to a member or a department.
     *
     * @param relativeRole the role, prefixed by {@code Sender} or {@code NodeUser} (e.g.
     *        {@code SenderDepManager}); a {@code Super} after the prefix asks for the role of the
     *        superior department (or account), e.g. {@code NodeUserSuperDepManager}
     * @param nodeType what {@code nodeId} is: Member (or user), Department or Account
     * @param nodeId id of that member, department or account
     * @param accountId the account the case runs in; when given, account-scoped roles are looked up there
     * @return the enabled holders of the role: for a department-scoped role, those holding it for the
     *         member's department (or the department, or with {@code Super} its parent); for an
     *         account-scoped role, those holding it for the account; empty when there is no such unit
     */
    public List<V3xOrgMember> parseMember4RelativeRole(String relativeRole, String nodeType, String nodeId,
            Long accountId) throws BusinessException {
        if (relativeRole == null || nodeType == null || nodeId == null) {
            throw new BusinessException("relative role, node type and node id are required");
        }
        Data d = data();
        String roleRef = relativeRole;
        if (roleRef.startsWith(SENDER_PREFIX)) {
            roleRef = roleRef.substring(SENDER_PREFIX.length());
        } else if (roleRef.startsWith(NODE_USER_PREFIX)) {
            roleRef = roleRef.substring(NODE_USER_PREFIX.length());
        }
        boolean superior = false;
        if (roleRef.startsWith(SUPERIOR_PREFIX) && d.rolesByRef(roleRef, null).isEmpty()) {
            superior = true;
            roleRef = roleRef.substring(SUPERIOR_PREFIX.length());
        }
        List<V3xOrgRole> roles = d.rolesByRef(roleRef, null);
        if (roles.isEmpty()) {
            throw new BusinessException("unknown role in " + relativeRole);
        }

        Long department;
        Long account;
        if (MEMBER.equals(nodeType) || "user".equals(nodeType)) {
            V3xOrgMember member = d.members.get(parseId(nodeId));
            if (member == null) {
                return new ArrayList<V3xOrgMember>(0);
            }
            department = d.memberInfo.get(member.getId()).department;
            account = member.getOrgAccountId();
        } else if (DEPARTMENT.equals(nodeType)) {
            V3xOrgDepartment dep = d.departments.get(parseId(nodeId));
            if (dep == null) {
                return new ArrayList<V3xOrgMember>(0);
            }
            department = dep.getId();
            account = dep.getOrgAccountId();
        } else if (ACCOUNT.equals(nodeType)) {
            department = null;
            account = parseId(nodeId);
        } else {
            throw new BusinessException("unknown node type: " + nodeType);
        }
        if (accountId != null) {
            account = accountId;
        }
        if (superior) {
            department = department == null ? null : d.parentDepartment.get(department);
            V3xOrgAccount acc = d.accounts.get(account);
            account = acc == null ? null : acc.getSuperior();
        }

        List<V3xOrgMember> result = new ArrayList<V3xOrgMember>();
        for (V3xOrgRole role : roles) {
            Long unit = ACCOUNT.equals(d.roleScope.get(role.getId())) ? account : department;
            if (unit != null) {
                result.addAll(holders(d, Collections.singletonList(role), unit, null));
            }
        }
        return enabledSorted(result);
    }

    /**
     * The members holding a post in a member's department.
     *
     * @param memberId the member (e.g. a case's sender)
     * @param postId the post
     * @param accountId the account the post was resolved for (unused: the post belongs to one account)
     * @return the enabled members of the member's department holding the post; when there are none,
     *         those of the nearest department above it that has some; empty when no department has one
     */
    public List<V3xOrgMember> parseMember4DepartPost(Long memberId, Long postId, Long accountId)
            throws BusinessException {
        Data d = data();
        MemberInfo info = d.memberInfo.get(memberId);
        if (info == null) {
            return new ArrayList<V3xOrgMember>(0);
        }
        for (Long dep = info.department; dep != null; dep = d.parentDepartment.get(dep)) {
            List<V3xOrgMember> found = getMembersByPost(dep, postId);
            if (!found.isEmpty()) {
                return found;
            }
        }
        return new ArrayList<V3xOrgMember>(0);
    }

    // ------------------------------------------------------------------ helpers

    private static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    private static Long parseId(String s) throws BusinessException {
        try {
            return Long.valueOf(s.trim());
        } catch (RuntimeException e) {
            throw new BusinessException("not an id: " + s);
        }
    }

    private static boolean inAccount(V3xOrgEntity e, Long accountId) {
        return accountId == null || V3xOrgEntity.VIRTUAL_ACCOUNT_ID.equals(accountId)
                || accountId.equals(e.getOrgAccountId());
    }

    private static <E extends V3xOrgEntity> List<E> inAccount(Collection<E> all, Long accountId) {
        List<E> result = new ArrayList<E>();
        for (E e : all) {
            if (inAccount(e, accountId)) {
                result.add(e);
            }
        }
        return result;
    }

    private static <E> void addIfNotNull(List<? super E> list, E e) {
        if (e != null) {
            list.add(e);
        }
    }

    /** A new list of the enabled members of {@code members}, each once, sorted by sort id. */
    private static List<V3xOrgMember> enabledSorted(Collection<V3xOrgMember> members) {
        List<V3xOrgMember> result = new ArrayList<V3xOrgMember>(new LinkedHashSet<V3xOrgMember>(members));
        for (Iterator<V3xOrgMember> it = result.iterator(); it.hasNext();) {
            V3xOrgMember m = it.next();
            if (m == null || !m.isValid()) {
                it.remove();
            }
        }
        Collections.sort(result, MEMBER_ORDER);
        return result;
    }

    /**
     * The enabled holders of the roles: for {@code unit} only when it is given; else, when
     * {@code account} is given, for that account or its departments; else all holders.
     */
    private static List<V3xOrgMember> holders(Data d, List<V3xOrgRole> roles, Long unit, Long account) {
        List<V3xOrgMember> result = new ArrayList<V3xOrgMember>();
        for (V3xOrgRole role : roles) {
            for (Holder h : d.roleHolders.get(role.getId())) {
                boolean match;
                if (unit != null) {
                    match = unit.equals(h.unit);
                } else if (account != null) {
                    V3xOrgDepartment dep = d.departments.get(h.unit);
                    match = account.equals(h.unit) || (dep != null && account.equals(dep.getOrgAccountId()));
                } else {
                    match = true;
                }
                if (match) {
                    addIfNotNull(result, d.members.get(h.member));
                }
            }
        }
        return enabledSorted(result);
    }

    /** The current data, read again when the source or its modification time changed. */
    private synchronized Data data() throws BusinessException {
        String path = System.getProperty(DATA_FILE_PROPERTY);
        URL url;
        String source;
        long stamp;
        try {
            if (!isBlank(path)) {
                File file = new File(path.trim()).getAbsoluteFile();
                if (!file.isFile()) {
                    throw new BusinessException("organisation data file not found: " + file);
                }
                url = file.toURI().toURL();
                source = file.getPath();
                stamp = file.lastModified();
            } else {
                url = OrgManager.class.getResource(DEFAULT_RESOURCE);
                if (url == null) {
                    throw new BusinessException("organisation data not found: no system property "
                            + DATA_FILE_PROPERTY + " and no classpath resource " + DEFAULT_RESOURCE);
                }
                source = url.toString();
                stamp = "file".equals(url.getProtocol()) ? new File(url.toURI()).lastModified() : 0L;
            }
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            throw new BusinessException("organisation data source unusable: " + e.getMessage(), e);
        }
        if (data != null && source.equals(loadedFrom) && stamp == loadedStamp) {
            return data;
        }
        Data fresh = Data.read(url, stamp > 0 ? new Date(stamp) : new Date());
        log.info("organisation data read from " + source + ": " + fresh.accounts.size() + " accounts, "
                + fresh.departments.size() + " departments, " + fresh.members.size() + " members");
        data = fresh;
        loadedFrom = source;
        loadedStamp = stamp;
        return data;
    }

    /** What the data say about a member beyond the entity itself. */
    private static final class MemberInfo {
        Long department;
        Long post;
        Long level;
        boolean external;
    }

    /** A member holding a role for a unit (department or account). */
    private static final class Holder {
        final Long unit;
        final Long member;

        Holder(Long unit, Long member) {
            this.unit = unit;
            this.member = member;
        }
    }

    /** One reading of the organisation data; not changed after it is read. */
    private static final class Data {
        final Date version;
        final Map<Long, V3xOrgAccount> accounts = new LinkedHashMap<Long, V3xOrgAccount>();
        final Map<Long, V3xOrgDepartment> departments = new LinkedHashMap<Long, V3xOrgDepartment>();
        final Map<Long, Long> parentDepartment = new HashMap<Long, Long>();
        final Map<Long, V3xOrgPost> posts = new LinkedHashMap<Long, V3xOrgPost>();
        final Map<Long, Long> bmPost = new HashMap<Long, Long>();
        final Map<Long, V3xOrgLevel> levels = new LinkedHashMap<Long, V3xOrgLevel>();
        final Map<Long, V3xOrgTeam> teams = new LinkedHashMap<Long, V3xOrgTeam>();
        final Map<Long, List<Long>> teamMembers = new LinkedHashMap<Long, List<Long>>();
        final Map<Long, V3xOrgRole> roles = new LinkedHashMap<Long, V3xOrgRole>();
        final Map<Long, String> roleScope = new HashMap<Long, String>();
        final Map<Long, List<Holder>> roleHolders = new LinkedHashMap<Long, List<Holder>>();
        final Map<Long, V3xOrgMember> members = new LinkedHashMap<Long, V3xOrgMember>();
        final Map<Long, MemberInfo> memberInfo = new HashMap<Long, MemberInfo>();

        private Data(Date version) {
            this.version = version;
        }

        Map<Long, ? extends V3xOrgEntity> kind(String type) {
            if (ACCOUNT.equals(type)) {
                return accounts;
            } else if (DEPARTMENT.equals(type)) {
                return departments;
            } else if (LEVEL.equals(type)) {
                return levels;
            } else if (MEMBER.equals(type)) {
                return members;
            } else if (POST.equals(type)) {
                return posts;
            } else if (ROLE.equals(type)) {
                return roles;
            } else if (TEAM.equals(type)) {
                return teams;
            }
            return null;
        }

        /** The sub-departments of a department: direct ones, or all at any depth (depth first). */
        List<Long> descendants(Long departmentId, boolean firstLayerOnly) {
            List<Long> result = new ArrayList<Long>();
            for (Long id : departments.keySet()) { // in file order
                if (departmentId != null && departmentId.equals(parentDepartment.get(id))) {
                    result.add(id);
                    if (!firstLayerOnly) {
                        result.addAll(descendants(id, false));
                    }
                }
            }
            return result;
        }

        /** Roles named by {@code ref}: the role with that id, or the roles with that name (of the account or the group). */
        List<V3xOrgRole> rolesByRef(String ref, Long account) {
            List<V3xOrgRole> result = new ArrayList<V3xOrgRole>();
            if (ref == null) {
                return result;
            }
            boolean digits = ref.length() > 0;
            for (int i = 0; i < ref.length(); i++) {
                digits &= Character.isDigit(ref.charAt(i));
            }
            if (digits) {
                addIfNotNull(result, roles.get(Long.valueOf(ref)));
                return result;
            }
            for (V3xOrgRole role : roles.values()) {
                if (ref.equals(role.getName()) && (account == null
                        || V3xOrgEntity.VIRTUAL_ACCOUNT_ID.equals(role.getOrgAccountId())
                        || account.equals(role.getOrgAccountId()))) {
                    result.add(role);
                }
            }
            return result;
        }

        static Data read(URL url, Date version) throws BusinessException {
            Document doc;
            try {
                doc = new SAXReader().read(url);
            } catch (DocumentException e) {
                throw new BusinessException("organisation data unreadable (" + url + "): " + e.getMessage(), e);
            }
            Element root = doc.getRootElement();
            Data d = new Data(version);

            for (Element e : children(root, "accounts", "account")) {
                Long id = id(e, "id");
                d.accounts.put(id, new V3xOrgAccount(id, e.attributeValue("name"), e.attributeValue("shortname"),
                        id(e, "superior")));
            }
            for (Element e : children(root, "departments", "department")) {
                Long id = id(e, "id");
                d.departments.put(id, new V3xOrgDepartment(id, e.attributeValue("name"), id(e, "account")));
                Long parent = id(e, "parent");
                if (parent != null) {
                    d.parentDepartment.put(id, parent);
                }
            }
            for (Element e : children(root, "posts", "post")) {
                Long id = id(e, "id");
                d.posts.put(id, new V3xOrgPost(id, e.attributeValue("name"), id(e, "account")));
                Long bm = id(e, "bmPost");
                if (bm != null) {
                    d.bmPost.put(id, bm);
                }
            }
            for (Element e : children(root, "levels", "level")) {
                Long id = id(e, "id");
                d.levels.put(id, new V3xOrgLevel(id, e.attributeValue("name"), id(e, "account")));
            }
            for (Element e : children(root, "members", "member")) {
                Long id = id(e, "id");
                Long account = id(e, "account");
                String sort = e.attributeValue("sortId");
                d.members.put(id, new V3xOrgMember(id, e.attributeValue("name"), e.attributeValue("loginName"),
                        account, d.accounts.get(account).getShortname(), sort == null ? null : Integer.valueOf(sort.trim()),
                        !"false".equalsIgnoreCase(e.attributeValue("valid"))));
                MemberInfo info = new MemberInfo();
                info.department = id(e, "department");
                info.post = id(e, "post");
                info.level = id(e, "level");
                info.external = "true".equalsIgnoreCase(e.attributeValue("external"));
                d.memberInfo.put(id, info);
            }
            for (Element e : children(root, "teams", "team")) {
                Long id = id(e, "id");
                String type = e.attributeValue("type");
                d.teams.put(id, new V3xOrgTeam(id, e.attributeValue("name"), id(e, "account"), id(e, "depId"),
                        type == null ? 0 : Integer.parseInt(type.trim())));
                List<Long> ids = new ArrayList<Long>();
                for (Object o : e.elements("member")) {
                    ids.add(id((Element) o, "id"));
                }
                d.teamMembers.put(id, ids);
            }
            for (Element e : children(root, "roles", "role")) {
                Long id = id(e, "id");
                Long account = id(e, "account");
                d.roles.put(id, new V3xOrgRole(id, e.attributeValue("name"),
                        account == null ? V3xOrgEntity.VIRTUAL_ACCOUNT_ID : account));
                d.roleScope.put(id, ACCOUNT.equals(e.attributeValue("scope")) ? ACCOUNT : DEPARTMENT);
                List<Holder> holders = new ArrayList<Holder>();
                for (Object o : e.elements("holder")) {
                    holders.add(new Holder(id((Element) o, "unit"), id((Element) o, "member")));
                }
                d.roleHolders.put(id, holders);
            }
            return d;
        }

        @SuppressWarnings("unchecked")
        private static List<Element> children(Element root, String section, String name) {
            List<Element> result = new ArrayList<Element>();
            for (Object s : root.elements(section)) {
                result.addAll(((Element) s).elements(name));
            }
            return result;
        }

        /** The attribute as an id, or null when it is absent or blank. */
        private static Long id(Element e, String attribute) {
            String value = e.attributeValue(attribute);
            return value == null || value.trim().length() == 0 ? null : Long.valueOf(value.trim());
        }
    }
}
