package net.brirozo.bpm.engine.processdef;

import com.rentedex.v3x.common.workflow.engine.org.WorkFlowOrgManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import net.brirozo.bpm.definition.BPMAbstractNode;
import net.brirozo.bpm.definition.BPMDefinitionManager;
import net.brirozo.bpm.definition.BPMProcess;
import net.brirozo.bpm.definition.ObjectName;
import net.brirozo.bpm.engine.exception.BPMException;
import net.brirozo.bpm.engine.execute.ProcessChecker;
import net.brirozo.bpm.engine.wapi.Activity;
import net.brirozo.bpm.engine.wapi.FormDatas;
import net.brirozo.bpm.engine.wapi.ProcessDefManager;
import net.brirozo.bpm.engine.wapi.ProcessInfo;
import net.brirozo.bpm.engine.wapi.ProcessObject;
import net.brirozo.bpm.role.RoleManager;
import net.brirozo.bpm.util.DomainConfig;
import net.brirozo.bpm.util.EngineConfig;
import net.brirozo.bpm.util.MessageUtil;
import net.brirozo.bpm.util.ObjectTypeTree;
import net.brirozo.bpm.xml.StringXMLElement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 流程定义管理：一个引擎域的流程定义保存在引擎目录下的
 * <code>&lt;domain&gt;/dev</code>（开发中）和 <code>&lt;domain&gt;/ready</code>（已生效）两个目录，
 * 每个流程一个文件 <code>&lt;processId&gt;.xml</code>，内容为流程的XML（UTF-8）.
 * <p>
 * 接口中名为domain的第一个参数，调用者传入的是操作的用户（如"admin"），
 * 这里总是使用管理器自己的域（setDomain）.
 * <p>
 * 生效的流程有index：运行中的流程按index区分版本，每次把开发中的流程设为生效都生成新的index
 * （processId_时间戳），已在运行的流程实例继续使用原来版本的定义.
 */
public class ProcessDefManagerImpl implements ProcessDefManager {
    private static final Log log = LogFactory.getLog(ProcessDefManagerImpl.class);

    public static final String DEV = "dev";
    public static final String READY = "ready";
    private static final String SUFFIX = ".xml";

    /**
     * Last millisecond handed out by createIndex. It is static, so indexes stay distinct across
     * all managers and domains in this JVM. It is read and written only under the class lock.
     */
    private static long lastIndexTime = 0;

    private String domain;

    public ProcessDefManagerImpl() {
    }

    public ProcessDefManagerImpl(String domain) throws BPMException {
        setDomain(domain);
    }

    public String getDomain() {
        return domain;
    }

    /**
     * 设置管理器的引擎域，并建立域的dev、ready目录.
     */
    public void setDomain(String domain) throws BPMException {
        this.domain = domain;
        // A null domain is accepted and creates no directories. An empty domain throws from
        // getDir.
        if (domain != null) {
            getDir(DEV);
            getDir(READY);
        }
    }

    /**
     * @return 域的流程分类树，域没有配置时为null
     */
    public ObjectTypeTree getTypeTree() {
        DomainConfig config = EngineConfig.getConfig(domain);
        if (config == null)
            return null;
        // The tree is created once and kept in the shared domain config, so every manager of the
        // domain sees the same instance.
        if (config.processTypeTree == null)
            config.processTypeTree = new ObjectTypeTree();
        return config.processTypeTree;
    }

    // ------------------------------------------------------------------ files

    private File getDir(String kind) throws BPMException {
        if (domain == null || domain.equals(""))
            throw new BPMException("ENGINE_DOMAIN_NOT_EXIST", domain);
        String home = EngineConfig.getEngineHome();
        if (home == null)
            throw new BPMException("IO_ERROR", "ENGINE_HOME");
        // For example, home /opt/bpm, domain Engine_1 and kind dev give /opt/bpm/Engine_1/dev.
        File dir = new File(home + File.separatorChar + domain + File.separatorChar + kind);
        // Missing directories are created. IO_ERROR is thrown when the path cannot become a
        // directory, for example when a plain file already has that name.
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new BPMException("IO_ERROR", dir.getPath());
        return dir;
    }

    /**
     * 流程文件名：流程id，文件名中不能用的字符（及%）写为%XX.
     */
    static String getFileName(String processId) {
        StringBuilder name = new StringBuilder();
        for (int i = 0; i < processId.length(); i++) {
            char ch = processId.charAt(i);
            // '%' is escaped too, so distinct ids always give distinct file names. For example,
            // "a/b" gives "a%2Fb.xml" and "50%" gives "50%25.xml". Names are never decoded:
            // readAll takes ids from the file contents.
            if (ch < 0x20 || "\\/:*?\"<>|%".indexOf(ch) >= 0)
                name.append('%').append(String.format("%02X", Integer.valueOf(ch)));
            else
                name.append(ch);
        }
        return name.append(SUFFIX).toString();
    }

    private File getFile(String kind, String processId) throws BPMException {
        return new File(getDir(kind), getFileName(processId));
    }

    private BPMProcess read(File file) throws BPMException {
        // A missing file is not an error: callers get null and decide. An existing file that
        // cannot be loaded throws XML_ERROR.
        if (!file.isFile())
            return null;
        BPMProcess process;
        try {
            process = BPMDefinitionManager.LoadProcess(file.getPath());
        } catch (RuntimeException e) {
            log.error("read process " + file, e);
            throw new BPMException("XML_ERROR", file.getPath() + ": " + e);
        }
        if (process == null)
            throw new BPMException("XML_ERROR", file.getPath());
        return process;
    }

    private BPMProcess read(String kind, String processId) throws BPMException {
        // A null or empty id reads nothing, rather than resolving to the file ".xml".
        if (processId == null || processId.equals(""))
            return null;
        return read(getFile(kind, processId));
    }

    private void write(String kind, BPMProcess process) throws BPMException {
        File file = getFile(kind, process.getId());
        BPMDefinitionManager.SaveProcessToFile(file.getPath(), process);
        log.info("process " + process.getId() + " saved in " + domain + "/" + kind);
    }

    private void delete(String kind, String processId) throws BPMException {
        if (processId == null || processId.equals(""))
            return;
        File file = getFile(kind, processId);
        // Deleting an id that has no file succeeds quietly. Only a failed delete throws.
        if (file.exists() && !file.delete())
            throw new BPMException("IO_ERROR", file.getPath());
        log.info("process " + processId + " deleted from " + domain + "/" + kind);
    }

    /**
     * 读取目录中的所有流程，不能读取的文件记录日志后跳过.
     */
    private List readAll(String kind) throws BPMException {
        List list = new ArrayList();
        File[] files = getDir(kind).listFiles();
        // listFiles gives null when the directory cannot be listed, and that case is treated as an
        // empty directory.
        if (files == null)
            return list;
        for (int i = 0; i < files.length; i++) {
            // Only .xml files count. A file that fails to load is skipped, so one broken file does
            // not hide the rest of the list.
            if (!files[i].isFile() || !files[i].getName().endsWith(SUFFIX))
                continue;
            try {
                list.add(read(files[i]));
            } catch (BPMException e) {
                log.warn("skip process file " + files[i] + ": " + e.getMessage());
            }
        }
        return list;
    }

    // ------------------------------------------------------------- processes

    /**
     * 转换为BPMProcess，检查id，补齐保存时必需的属性.
     */
    private BPMProcess toProcess(ProcessObject proc) throws BPMException {
        if (proc == null)
            throw new BPMException("XML_ERROR", MessageUtil.getString("Process.NotAProcess"));
        BPMProcess process;
        // A BPMProcess is used as is and is changed in place by the defaults below. Any other
        // ProcessObject is written to XML and parsed into a new BPMProcess.
        if (proc instanceof BPMProcess) {
            process = (BPMProcess) proc;
        } else {
            StringXMLElement root = new StringXMLElement("processes");
            proc.toXML(root);
            process = parse(root.toString());
        }
        // Checked after the conversion, because the id names the file the process is saved to.
        if (process.getId() == null || process.getId().trim().equals(""))
            throw new BPMException("XML_ERROR", MessageUtil.getString("Process.IdIsEmpty"));
        // Dates already set are kept. Missing ones both get the same moment.
        Date now = new Date();
        if (process.getCreateDate() == null)
            process.setCreateDate(now);
        if (process.getUpdateDate() == null)
            process.setUpdateDate(now);
        if (process.getFlowType() == null || process.getFlowType().equals(""))
            process.setFlowType(ProcessObject.FLOWTYPE_WORKFLOW);
        return process;
    }

    private static BPMProcess parse(String xml) throws BPMException {
        BPMProcess process;
        try {
            process = BPMProcess.fromXML(xml);
        } catch (RuntimeException e) {
            log.error("parse process xml", e);
            throw new BPMException("XML_ERROR", MessageUtil.getString("Process.NotAProcess") + " " + e);
        }
        if (process == null)
            throw new BPMException("XML_ERROR", MessageUtil.getString("Process.NotAProcess"));
        return process;
    }

    /**
     * 新的流程版本标识：processId_时间（毫秒），同一时刻的多次调用依次加一.
     */
    private static synchronized String createIndex(String processId) {
        long time = System.currentTimeMillis();
        // Keeps indexes strictly increasing even when calls fall in the same millisecond or the
        // clock goes back. For example, two calls at 1000 ms give p_1000 and p_1001.
        if (time <= lastIndexTime)
            time = lastIndexTime + 1;
        lastIndexTime = time;
        return processId + "_" + time;
    }

    public ProcessObject LoadProcessFromFile(String processId) {
        try {
            BPMProcess process = read(DEV, processId);
            if (process == null)
                process = read(READY, processId);
            // As a last resort, the id is taken as a path to a process file.
            if (process == null && processId != null && new File(processId).isFile())
                process = read(new File(processId));
            return process;
        } catch (BPMException e) {
            // Errors are logged and give null, the same result as a process that does not exist.
            log.error("load process " + processId + ": " + e.getMessage());
            return null;
        }
    }

    public ProcessObject getProcessInDev(String user, String processId) throws BPMException {
        return read(DEV, processId);
    }

    public ProcessObject getProcessInReady(String user, String processId) throws BPMException {
        return read(READY, processId);
    }

    /**
     * The lock belongs to this manager, so writes through another manager of the same domain are
     * not excluded.
     */
    public synchronized void deleteProcessInDev(String user, String processId) throws BPMException {
        delete(DEV, processId);
    }

    public synchronized void deleteProcessInReady(String user, String processId) throws BPMException {
        delete(READY, processId);
    }

    /**
     * 把开发中的流程复制为生效的流程（开发中的保留，可以继续修改）.
     * 
     * @param ready
     *            false：作为新版本生效，生成新的index，运行中的实例继续用原来的版本；
     *            true：流程已经生效，替换生效的版本并沿用它的index（运行中按该index取定义的实例随之使用新的定义），
     *            还没有生效的版本时同false
     */
    public synchronized void setProcessInDevReady(String user, String processId, boolean ready)
            throws BPMException {
        BPMProcess process = read(DEV, processId);
        if (process == null)
            throw new BPMException("PROCESS_NOT_EXITE_IN_DEV", processId);
        String index = null;
        if (ready) {
            BPMProcess old = read(READY, processId);
            if (old != null)
                index = old.getIndex();
        }
        // An empty stored index counts as none and gets a fresh one.
        if (index == null || index.equals(""))
            index = createIndex(process.getId());
        // The index is set on the object read from dev. Only the ready file receives it, because
        // the dev file is not rewritten here.
        process.setIndex(index);
        write(READY, toProcess(process));
    }

    /**
     * 保存生效的流程：已有index的沿用，没有的生成新的index.
     */
    public synchronized void saveOrUpdateProcessInReady(ProcessObject proc) throws BPMException {
        BPMProcess process = toProcess(proc);
        // A blank or whitespace-only index counts as missing.
        if (process.getIndex() == null || process.getIndex().trim().equals(""))
            process.setIndex(createIndex(process.getId()));
        write(READY, process);
    }

    /**
     * @return 流程不在开发目录中时为false，不保存
     */
    public synchronized boolean updateProcessInDev(String user, ProcessObject proc) throws BPMException {
        BPMProcess process = toProcess(proc);
        // Only an existing dev file is updated. The update date is always reset here, whereas
        // toProcess keeps one that is already set.
        if (!getFile(DEV, process.getId()).isFile())
            return false;
        process.setUpdateDate(new Date());
        write(DEV, process);
        return true;
    }

    public synchronized void addProcessInDev(ProcessObject proc) throws BPMException {
        BPMProcess process = toProcess(proc);
        // exists is used, not isFile, so a directory of the same name also blocks the add.
        if (getFile(DEV, process.getId()).exists())
            throw new BPMException("PROCESS_EXITE", process.getId());
        write(DEV, process);
    }

    public void addProcessInDev(String xml) throws BPMException {
        addProcessInDev(parse(xml));
    }

    // ---------------------------------------------------------------- lists

    /**
     * domainFlag为流程分类（BPMProcess.getType），为空或"all"时不过滤.
     */
    private static boolean matchType(BPMProcess process, String domainFlag) {
        // "all" matches in any case. Otherwise the type must match after trimming both sides, and
        // a process without a type matches only when no filter is given.
        if (domainFlag == null || domainFlag.trim().equals("") || domainFlag.equalsIgnoreCase("all"))
            return true;
        return process.getType() != null && domainFlag.trim().equals(process.getType().trim());
    }

    /**
     * 按分类过滤，按sortIndex、名称、id排序，从第start个起取offset个（offset&lt;=0时取到最后）.
     */
    private static List select(List processes, String domainFlag, int start, int offset) {
        List list = new ArrayList();
        for (int i = 0; i < processes.size(); i++) {
            BPMProcess process = (BPMProcess) processes.get(i);
            if (matchType(process, domainFlag))
                list.add(process);
        }
        Collections.sort(list, new Comparator() {
            public int compare(Object o1, Object o2) {
                BPMProcess p1 = (BPMProcess) o1;
                BPMProcess p2 = (BPMProcess) o2;
                // Sorted by sortIndex ascending, then name, then id, with null names and ids
                // first, so pages come out in the same order on every call.
                if (p1.getSortIndex() != p2.getSortIndex())
                    return p1.getSortIndex() < p2.getSortIndex() ? -1 : 1;
                int c = compareString(p1.getName(), p2.getName());
                if (c != 0)
                    return c;
                return compareString(p1.getId(), p2.getId());
            }
        });
        // A negative start counts as 0, and a start past the end gives an empty list. For example,
        // 10 matches with start 8 and offset 5 give items 8 and 9.
        if (start < 0)
            start = 0;
        if (start >= list.size())
            return new ArrayList();
        int end = list.size();
        if (offset > 0 && start + offset < end)
            end = start + offset;
        // Returns a copy, not a view, so callers may change the result.
        return new ArrayList(list.subList(start, end));
    }

    private static int compareString(String s1, String s2) {
        if (s1 == null)
            return s2 == null ? 0 : -1;
        if (s2 == null)
            return 1;
        return s1.compareTo(s2);
    }

    private static ProcessInfo createInfo(BPMProcess process) {
        // Sets the default flow type on the process itself before the info is built.
        if (process.getFlowType() == null)
            process.setFlowType(ProcessObject.FLOWTYPE_WORKFLOW);
        return process.createProcessInfo();
    }

    private List createInfoList(List processes, boolean check) {
        List list = new ArrayList();
        for (int i = 0; i < processes.size(); i++) {
            BPMProcess process = (BPMProcess) processes.get(i);
            ProcessInfo info = createInfo(process);
            if (check)
                check(process, info);
            list.add(info);
        }
        return list;
    }

    /**
     * 用ProcessChecker检查流程，结果写入ProcessInfo.
     */
    private void check(BPMProcess process, ProcessInfo info) {
        try {
            ProcessChecker checker = new ProcessChecker(domain, process);
            process.check(checker);
            info.checkOK = checker.isOK();
            info.checkInfo = checker.getResult();
        } catch (RuntimeException e) {
            log.error("check process " + process.getId(), e);
            info.checkOK = false;
            info.checkInfo = e.toString();
        }
    }

    /**
     * @return 开发中的流程（ProcessInfo）
     */
    public List getAllProcessInDev(String user, String domainFlag, int start, int offset) throws BPMException {
        return createInfoList(select(readAll(DEV), domainFlag, start, offset), false);
    }

    /**
     * @return 开发中的流程（ProcessInfo），带流程检查的结果（checkOK、checkInfo）
     */
    public List getAllProcessInDevWithCheckInfo(String user, String domainFlag, int start, int offset)
            throws BPMException {
        return createInfoList(select(readAll(DEV), domainFlag, start, offset), true);
    }

    /**
     * @return 生效的流程（ProcessInfo）
     */
    public List getAllProcessInReady(String user, String domainFlag, int start, int offset) throws BPMException {
        return createInfoList(select(readAll(READY), domainFlag, start, offset), false);
    }

    /**
     * @return 生效的流程（ProcessInfo），带流程检查的结果（checkOK、checkInfo）
     */
    public List getAllProcessInReadyWithCheckInfo(String user, String domainFlag, int start, int offset)
            throws BPMException {
        return createInfoList(select(readAll(READY), domainFlag, start, offset), true);
    }

    /**
     * @param user
     *            用户id
     * @return 生效的流程中用户有权启动（有可以启动的开始状态）的流程（ProcessInfo）
     */
    public List getHumenStartProcess(String user, String domainFlag) throws BPMException {
        // Offset 0 takes every ready process.
        List processes = select(readAll(READY), domainFlag, 0, 0);
        WorkFlowOrgManager orgManager = WorkFlowOrgManager.getWorkFlowOrgManager(domain);
        RoleManager roleManager = RoleManager.getManager(domain);
        List list = new ArrayList();
        for (int i = 0; i < processes.size(); i++) {
            BPMProcess process = (BPMProcess) processes.get(i);
            // A process without a start node is never offered as startable.
            if (process.getStart() == null)
                continue;
            List statusList = process.getCanHumenStartStatusList(orgManager, roleManager, user);
            if (statusList != null && !statusList.isEmpty())
                list.add(createInfo(process));
        }
        return list;
    }

    // ------------------------------------------------------- process content

    /**
     * 取流程：生效的优先，其次开发中的.
     */
    private BPMProcess findProcess(String processId) throws BPMException {
        BPMProcess process = read(READY, processId);
        if (process == null)
            process = read(DEV, processId);
        return process;
    }

    /**
     * 调用者传入（流程id，节点id）；也接受接口命名的（域，流程id），此时取流程的开始节点.
     */
    private Object[] findProcessAndNode(String first, String second) throws BPMException {
        // The first argument is tried as a process id first. If it names a process, the second is
        // never looked up as one. Otherwise the second is taken as the id with no node, so the
        // start node is used.
        BPMProcess process = findProcess(first);
        if (process != null)
            return new Object[] { process, second };
        process = findProcess(second);
        if (process != null)
            return new Object[] { process, null };
        throw new BPMException("START_PROCESS_NOT_FOUND", first);
    }

    /**
     * @param processId
     *            流程id（生效的优先）
     * @param nodeId
     *            节点id，为空时取开始节点
     * @return 节点的输入表单数据定义
     */
    public FormDatas getStartFormDatas(String processId, String nodeId) throws BPMException {
        Object[] found = findProcessAndNode(processId, nodeId);
        return ((BPMProcess) found[0]).getStartFormDatas((String) found[1]);
    }

    /**
     * @param processId
     *            流程id（生效的优先）
     * @param nodeId
     *            节点id，为空时取开始节点
     * @return 节点的返回表单数据定义
     */
    public FormDatas getReturnFormDatas(String processId, String nodeId) throws BPMException {
        Object[] found = findProcessAndNode(processId, nodeId);
        String node = (String) found[1];
        // A blank node id is passed on as null, which means the start node.
        if (node != null && node.trim().equals(""))
            node = null;
        return ((BPMProcess) found[0]).getReturnFormDatas(node);
    }

    private static boolean isXML(String text) {
        // Any text that starts with '<' after trimming is taken as XML. Anything else is taken as
        // a user or process id.
        return text != null && text.trim().startsWith("<");
    }

    /**
     * 可以委托的人工活动.
     * 
     * @param userOrXml
     *            用户id：生效流程中用户有委托权限（WorkItem.Delegate）的人工活动；
     *            或一个流程的XML：该流程的全部人工活动
     * @return Activity列表
     */
    public List getAllCanDelegateActivity(String userOrXml) {
        List list = new ArrayList();
        try {
            List processes;
            String user = null;
            if (isXML(userOrXml)) {
                processes = new ArrayList();
                processes.add(parse(userOrXml));
            } else {
                // A user id filters the ready processes by ACL. XML gives every human activity of
                // that one process with no ACL check.
                processes = select(readAll(READY), null, 0, 0);
                user = userOrXml;
            }
            WorkFlowOrgManager orgManager = null;
            RoleManager roleManager = null;
            if (user != null) {
                orgManager = WorkFlowOrgManager.getWorkFlowOrgManager(domain);
                DomainConfig config = EngineConfig.getConfig(domain);
                // The role manager is the one for the domain's task. Without a domain config, the
                // domain name is used as the task.
                roleManager = RoleManager.getTaskManager(config == null ? domain : config.getTask());
            }
            for (int i = 0; i < processes.size(); i++) {
                BPMProcess process = (BPMProcess) processes.get(i);
                List activities = process.getActivitiesList();
                for (int j = 0; j < activities.size(); j++) {
                    BPMAbstractNode node = (BPMAbstractNode) activities.get(j);
                    if (node.getBPMObjectType() != ObjectName.BPMHumenActivity)
                        continue;
                    if (user != null
                            && !node.checkACL(orgManager, roleManager, user, "WorkItem", "WorkItem.Delegate"))
                        continue;
                    list.add(new Activity(node.getId(), node.getName(), process.getId(), process.getName()));
                }
            }
        } catch (BPMException e) {
            // A BPMException is only logged. The caller gets whatever was collected before it,
            // possibly an empty list.
            log.error("getAllCanDelegateActivity " + e.getMessage());
        }
        return list;
    }

    /**
     * 下一步的人工活动.
     * 
     * @param processXmlOrId
     *            流程的XML，或流程id（生效的优先）
     * @param activityName
     *            起始节点id，为空时从开始节点
     * @return NodeInfo列表，流程中没有该节点时为null
     */
    public List getNextHumenActivitis(String processXmlOrId, String activityName) throws BPMException {
        BPMProcess process;
        if (isXML(processXmlOrId)) {
            process = parse(processXmlOrId);
        } else {
            process = findProcess(processXmlOrId);
            if (process == null)
                throw new BPMException("START_PROCESS_NOT_FOUND", processXmlOrId);
        }
        List subProcessIds = new ArrayList();
        process.getSubProcessIds(subProcessIds);
        List subProcessList = null;
        for (int i = 0; i < subProcessIds.size(); i++) {
            // Sub-processes that cannot be found are left out. The list stays null when none is
            // found.
            BPMProcess subProcess = findProcess((String) subProcessIds.get(i));
            if (subProcess == null)
                continue;
            if (subProcessList == null)
                subProcessList = new ArrayList();
            subProcessList.add(subProcess);
        }
        // A blank node id means starting from the start node.
        if (activityName != null && activityName.trim().equals(""))
            activityName = null;
        return process.getNextHumenActivities(activityName, subProcessList, 0);
    }
}
