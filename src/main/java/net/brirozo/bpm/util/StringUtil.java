package net.brirozo.bpm.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 字符串处理的公共方法, 分隔符和替换内容都按字面处理(不是正则表达式)
 */
public class StringUtil {

    private StringUtil() {
    }

    /**
     * 按分隔符拆分字符串, 保留空的部分。<br>
     * 例如 split("data.attr", ".") 返回 {"data", "attr"}; 没有分隔符时返回只含原字符串的数组,
     * 所以结果至少有一个元素。
     * 
     * @param str
     *        要拆分的字符串, 为 null 时按空串处理, 返回 {""}
     * @param delimiter
     *        分隔符, 为 null 或空串时不拆分
     * @return 拆分后的字符串数组
     */
    public static String[] split(String str, String delimiter) {
        if (str == null) {
            str = "";
        }
        if (delimiter == null || delimiter.length() == 0) {
            return new String[] { str };
        }
        List<String> parts = new ArrayList<String>();
        int begin = 0;
        int end = str.indexOf(delimiter);
        while (end >= 0) {
            parts.add(str.substring(begin, end));
            begin = end + delimiter.length();
            end = str.indexOf(delimiter, begin);
        }
        parts.add(str.substring(begin));
        return parts.toArray(new String[parts.size()]);
    }

    /**
     * 把字符串中出现的所有 mark 替换为 replacement
     * 
     * @param str
     *        原字符串, 为 null 时返回 null
     * @param mark
     *        要替换的内容, 为 null 或空串时不替换
     * @param replacement
     *        替换成的内容, 为 null 时按空串处理
     * @return 替换后的字符串
     */
    public static String replaceMarkAll(String str, String mark, String replacement) {
        if (str == null || mark == null || mark.length() == 0) {
            return str;
        }
        if (replacement == null) {
            replacement = "";
        }
        StringBuffer buffer = new StringBuffer(str.length());
        int begin = 0;
        int end = str.indexOf(mark);
        while (end >= 0) {
            buffer.append(str, begin, end).append(replacement);
            begin = end + mark.length();
            end = str.indexOf(mark, begin);
        }
        buffer.append(str, begin, str.length());
        return buffer.toString();
    }
}
