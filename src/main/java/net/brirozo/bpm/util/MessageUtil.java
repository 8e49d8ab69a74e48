/*
 * Reads message text from one resource bundle and fills in MessageFormat arguments, falling back
 * to the key (or pattern) followed by its arguments when no usable text is found. Every public
 * getter goes through format or lookup, and lookup obtains the bundle from a synchronized lazy
 * loader that attempts the load only once. After a failed load every lookup returns null, so every
 * message comes out in its fallback form.
 */
package net.brirozo.bpm.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 引擎消息文本的读取类。<br>
 * 消息保存在资源文件 net/brirozo/bpm/util/BPMMessages.properties 中,
 * 以 java.text.MessageFormat 的格式书写, 用 {0}、{1} 等表示参数。<br>
 * 找不到的键返回键本身(有参数时把参数附加在后面), 所有方法都不抛出异常,
 * 可以在其他类的静态初始化中使用。
 */
public class MessageUtil {

    private static final Log log = LogFactory.getLog(MessageUtil.class);

    private static final String BUNDLE_NAME = "net.brirozo.bpm.util.BPMMessages";

    private static ResourceBundle bundle;

    /**
     * Set before the load attempt, so a missing bundle is not retried on later calls and the error
     * is logged once.
     */
    private static boolean bundleLoaded = false;

    private MessageUtil() {
    }

    /**
     * 取得不带参数的消息
     * 
     * @param key
     *        消息的键
     * @return 消息文本, 找不到时返回键本身
     */
    public static String getString(String key) {
        return format(key, null);
    }

    /**
     * 取得带一个参数的消息
     * 
     * @param key
     *        消息的键
     * @param arg
     *        替换 {0} 的参数
     * @return 消息文本, 找不到时返回键本身加上参数
     */
    public static String getString(String key, Object arg) {
        return format(key, new Object[] { arg });
    }

    /**
     * 取得带多个参数的消息
     * 
     * @param key
     *        消息的键
     * @param args
     *        依次替换 {0}、{1}... 的参数
     * @return 消息文本, 找不到时返回键本身加上参数
     */
    public static String getString(String key, Object[] args) {
        return format(key, args);
    }

    /**
     * 按代码取得消息并填入参数, BPMException 用它生成异常信息。<br>
     * 数值参数按原样输出(不加千位分隔符), 消息中有而 args 中没有的参数按空串输出。
     * 
     * @param code
     *        消息的键或异常代码
     * @param args
     *        参数, 可以为 null
     * @return 格式化后的消息, 找不到时返回代码本身加上参数
     */
    public static String format(String code, Object[] args) {
        String pattern = lookup(code);
        if (pattern == null) {
            return missing(code, args);
        }
        try {
            MessageFormat messageFormat = new MessageFormat(pattern);
            // getFormatsByArgumentIndex has one slot per index up to the highest placeholder, e.g.
            // pattern "{0} of {2}" gives 3; with args of length 1, count is 3 and values becomes
            // {arg0, "", ""}, so unfilled placeholders print as empty text instead of "{2}".
            int count = Math.max(messageFormat.getFormatsByArgumentIndex().length,
                    args == null ? 0 : args.length);
            Object[] values = new Object[count];
            for (int i = 0; i < count; i++) {
                Object value = (args != null && i < args.length) ? args[i] : "";
                // Numbers are passed as strings so MessageFormat does not apply its locale number
                // format, e.g. 12345 prints "12345" rather than "12,345".
                values[i] = (value instanceof Number) ? String.valueOf(value) : value;
            }
            // Trimming drops surrounding whitespace, such as a trailing space left when a final
            // placeholder is filled with the empty string.
            return messageFormat.format(values).trim();
        } catch (IllegalArgumentException e) {
            log.warn("Bad message pattern for key " + code + ": " + pattern, e);
            // When MessageFormat rejects the pattern, the fallback text is built from the raw
            // pattern rather than the key.
            return missing(pattern, args);
        }
    }

    /**
     * 取得公共显示名称(如节点权限的名称), 不做参数替换
     * 
     * @param key
     *        名称的键
     * @return 名称, 找不到时返回键本身
     */
    public static String getCommonString(String key) {
        String value = lookup(key);
        return value == null ? key : value;
    }

    /**
     * 在资源文件中查找键对应的文本
     * 
     * @return 文本, 键为 null、找不到或资源文件不存在时返回 null
     */
    private static String lookup(String key) {
        ResourceBundle messages = getBundle();
        if (messages == null || key == null) {
            return null;
        }
        try {
            // ResourceBundle.getString throws MissingResourceException for an absent key; it is
            // turned into null so callers fall back to the key.
            return messages.getString(key);
        } catch (MissingResourceException e) {
            log.debug("Message key not found: " + key);
            return null;
        }
    }

    /**
     * 找不到消息时的输出: 键本身, 有参数时在后面附加参数
     */
    private static String missing(String key, Object[] args) {
        if (args == null || args.length == 0) {
            return key;
        }
        // String.valueOf lets a null key print as "null"; e.g. key "E01" with args {"a", 5} gives
        // "E01: a, 5".
        StringBuffer buffer = new StringBuffer(String.valueOf(key));
        buffer.append(':');
        for (int i = 0; i < args.length; i++) {
            buffer.append(i == 0 ? " " : ", ");
            buffer.append(args[i]);
        }
        return buffer.toString();
    }

    /**
     * 第一次使用时装载资源文件, 装载失败只记录一次日志
     */
    private static synchronized ResourceBundle getBundle() {
        if (!bundleLoaded) {
            bundleLoaded = true;
            try {
                // The locale and class loader are fixed at the first call; the bundle is then
                // cached, so later changes to the default locale have no effect.
                bundle = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(),
                        MessageUtil.class.getClassLoader());
            } catch (MissingResourceException e) {
                log.error("Message bundle " + BUNDLE_NAME + " not found", e);
            }
        }
        return bundle;
    }
}
