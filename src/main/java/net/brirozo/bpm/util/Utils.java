package net.brirozo.bpm.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.brirozo.bpm.definition.BPMAbstractNode;
import net.brirozo.bpm.engine.execute.BPMCase;
import net.brirozo.bpm.engine.wapi.CaseDetailLog;
import net.brirozo.bpm.engine.wapi.CaseLog;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * 流程定义解析和流程运行中用到的公共方法
 */
public class Utils {

    /**
     * 节点在case日志中没有任何记录时的状态, 即流程还没有到达该节点
     */
    private static final int STATE_NONE = 0;

    private Utils() {
    }

    /**
     * 把XML节点的所有属性读取到Map中, 键为属性名, 值为属性值。
     * 不存在的属性从Map中取出为 null, 与 Element.attributeValue 一致。
     * 
     * @param node
     *        XML节点
     * @return 属性名到属性值的Map
     */
    public static Map<String, String> getNodeAttributes(Element node) {
        Map<String, String> attributes = new HashMap<String, String>();
        if (node == null) {
            return attributes;
        }
        for (Iterator i = node.attributeIterator(); i.hasNext();) {
            Attribute attribute = (Attribute) i.next();
            attributes.put(attribute.getName(), attribute.getValue());
        }
        return attributes;
    }

    /**
     * 把字符串中所有匹配正则表达式的部分替换为指定的文本(按字面替换, 不解释 $ 和 \)。
     * 
     * @param oldString
     *        原字符串, 为 null 时返回 null
     * @param regExp
     *        正则表达式
     * @param newString
     *        替换成的文本
     * @return 替换后的字符串
     */
    public static String specailCharReplacement(String oldString, String regExp, String newString) {
        if (oldString == null) {
            return null;
        }
        Matcher matcher = Pattern.compile(regExp).matcher(oldString);
        return matcher.replaceAll(Matcher.quoteReplacement(newString));
    }

    /**
     * 判断节点当前是否处于给定的某个状态。
     * 节点的状态取自case日志中该节点最后一条详细日志(CaseDetailLog的STATE_*),
     * 没有记录时为 0, 表示流程还没有到达该节点。
     * 
     * @param theCase
     *        case实例
     * @param nodeId
     *        节点id
     * @param states
     *        要判断的状态, 例如 0 和 CaseDetailLog.STATE_CANCEL
     * @return 节点状态是其中之一时返回 true
     */
    public static boolean isThisState(BPMCase theCase, String nodeId, int... states) {
        return contains(states, getNodeState(theCase, nodeId));
    }

    /**
     * 判断知会节点或join节点当前是否处于给定的某个状态, 状态取自case日志中该节点的记录,
     * 没有记录时为 0, 表示流程还没有到达(join节点还没有合并)。
     * 
     * @param theCase
     *        case实例
     * @param node
     *        知会节点或join节点
     * @param states
     *        要判断的状态
     * @return 节点状态是其中之一时返回 true
     */
    public static boolean isThisStateInform(BPMCase theCase, BPMAbstractNode node, int... states) {
        return isThisState(theCase, node.getId(), states);
    }

    /**
     * 判断用户是否在以分号分隔的用户列表中(不区分大小写)
     * 
     * @param userId
     *        用户id
     * @param str
     *        分号分隔的用户id列表
     * @return 用户在列表中时返回 true, 任一参数为空时返回 false
     */
    public static boolean userInString(String userId, String str) {
        if (userId == null || userId.equals("") || str == null || str.equals("")) {
            return false;
        }
        String[] users = str.split(";");
        for (int i = 0; i < users.length; i++) {
            if (userId.equalsIgnoreCase(users[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * 取节点在case中的状态: 该节点最后一条详细日志的状态, 没有记录时为 0。
     * 节点被暂停(STATE_STOP)后, 只有重新就绪(STATE_READY)的记录才能改变它的状态。
     */
    private static int getNodeState(BPMCase theCase, String nodeId) {
        int state = STATE_NONE;
        List caseLogs = theCase.getCaseLogList();
        if (caseLogs == null) {
            return state;
        }
        for (int i = 0; i < caseLogs.size(); i++) {
            List frames = ((CaseLog) caseLogs.get(i)).getDetailLogList();
            if (frames == null) {
                continue;
            }
            for (int j = 0; j < frames.size(); j++) {
                CaseDetailLog frame = (CaseDetailLog) frames.get(j);
                if (!nodeId.equals(frame.nodeId)) {
                    continue;
                }
                if (state != CaseDetailLog.STATE_STOP || frame.getState() == CaseDetailLog.STATE_READY) {
                    state = frame.getState();
                }
            }
        }
        return state;
    }

    private static boolean contains(int[] states, int state) {
        for (int i = 0; i < states.length; i++) {
            if (states[i] == state) {
                return true;
            }
        }
        return false;
    }
}
