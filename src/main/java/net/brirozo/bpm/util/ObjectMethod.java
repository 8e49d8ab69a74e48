/*
 * Reads instance properties and writes static properties by reflection, logging failures instead
 * of throwing. getObjectAttr tries a public no-argument get-method, then an is-method, then a
 * public field; setObjectAttr tries a public static field, then a public static one-argument
 * set-method, turning the string into the target type with convert. Both build accessor names with
 * capitalize and search only public members, inherited ones included, through findMethod and
 * findField.
 */
package net.brirozo.bpm.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 通过反射读写对象属性的公共方法
 */
public class ObjectMethod {

    private static final Log log = LogFactory.getLog(ObjectMethod.class);

    private ObjectMethod() {
    }

    /**
     * 取对象的属性值: 依次尝试公有的 get&lt;Attr&gt;()、is&lt;Attr&gt;() 方法和名为 attr 的公有字段
     * 
     * @param object
     *        数据对象
     * @param attr
     *        属性名, 如 "name" 对应 getName()
     * @return 属性值; 对象为 null、找不到属性或取值出错时返回 null
     */
    public static Object getObjectAttr(Object object, String attr) {
        if (object == null || attr == null || attr.length() == 0) {
            return null;
        }
        Class theClass = object.getClass();
        try {
            // capitalize turns "name" into "Name", so the lookup is for getName(); with zero
            // parameters only one public method can have that name.
            Method getter = findMethod(theClass, "get" + capitalize(attr), 0);
            if (getter == null) {
                getter = findMethod(theClass, "is" + capitalize(attr), 0);
            }
            if (getter != null) {
                return getter.invoke(object, new Object[0]);
            }
            // The field fallback reads a public field whether it is static or not.
            Field field = findField(theClass, attr);
            if (field != null) {
                return field.get(object);
            }
            log.warn("Attribute " + attr + " not found in class " + theClass.getName());
        } catch (IllegalAccessException e) {
            log.warn("Cannot read attribute " + attr + " of class " + theClass.getName(), e);
        } catch (InvocationTargetException e) {
            // The exception thrown inside the getter itself is logged, not the reflection wrapper.
            log.warn("Cannot read attribute " + attr + " of class " + theClass.getName(), e.getTargetException());
        }
        return null;
    }

    /**
     * 设置类的静态属性的初始值, 用于动作组件中"静态属性"的初始化。<br>
     * 依次尝试名为 attr 的公有静态字段和公有静态方法 set&lt;Attr&gt;(x)。
     * 字符串按属性的类型转换: 字符串类型直接使用, char 取第一个字符,
     * 其他类型(包括基本类型)使用该类型的 valueOf(String) 方法或以字符串为参数的构造方法。
     * 设置失败时只记录日志, 不抛出异常。
     * 
     * @param theClass
     *        属性所在的类
     * @param value
     *        初始值的字符串
     * @param attr
     *        属性名
     */
    public static void setObjectAttr(Class theClass, String value, String attr) {
        if (theClass == null || attr == null || attr.length() == 0) {
            return;
        }
        try {
            Field field = findField(theClass, attr);
            // A public field that is not static is passed over, and the search moves on to a
            // static setter of the same name.
            if (field != null && Modifier.isStatic(field.getModifiers())) {
                field.set(null, convert(value, field.getType()));
                return;
            }
            Method setter = findMethod(theClass, "set" + capitalize(attr), 1);
            if (setter != null && Modifier.isStatic(setter.getModifiers())) {
                // Conversion uses the setter's declared parameter type, e.g. setCount(int) gets
                // Integer.valueOf(value), which reflection unboxes.
                setter.invoke(null, new Object[] { convert(value, setter.getParameterTypes()[0]) });
                return;
            }
            log.warn("Static attribute " + attr + " not found in class " + theClass.getName());
        } catch (IllegalArgumentException e) {
            log.warn("Cannot set static attribute " + attr + " of class " + theClass.getName() + " to " + value, e);
        } catch (IllegalAccessException e) {
            log.warn("Cannot set static attribute " + attr + " of class " + theClass.getName() + " to " + value, e);
        } catch (InvocationTargetException e) {
            log.warn("Cannot set static attribute " + attr + " of class " + theClass.getName() + " to " + value,
                    e.getTargetException());
        }
    }

    /**
     * 把字符串转换为指定类型的值
     * 
     * @throws IllegalArgumentException
     *         无法转换
     */
    private static Object convert(String value, Class type) throws IllegalArgumentException {
        // A null value is returned unchanged, and any type that can hold a String (String, Object,
        // CharSequence) receives the text as is.
        if (value == null || type.isAssignableFrom(String.class)) {
            return value;
        }
        if (type == char.class || type == Character.class) {
            // Exactly one character is required, so both "" and "ab" are rejected for a char
            // property.
            if (value.length() != 1) {
                throw new IllegalArgumentException("Not a single character: " + value);
            }
            return Character.valueOf(value.charAt(0));
        }
        // Primitive types are swapped for their wrapper class so its valueOf(String) or String
        // constructor can be found, e.g. int becomes Integer.
        Class target = type.isPrimitive() ? wrapper(type) : type;
        try {
            try {
                Method valueOf = target.getMethod("valueOf", new Class[] { String.class });
                // The return-type check accepts only a valueOf that yields the target type; an
                // enum's valueOf(String) qualifies, so enum constants can be set by name.
                if (Modifier.isStatic(valueOf.getModifiers()) && target.isAssignableFrom(valueOf.getReturnType())) {
                    return valueOf.invoke(null, new Object[] { value });
                }
            } catch (NoSuchMethodException e) {
                // 没有 valueOf(String), 使用构造方法
            }
            // Reached when valueOf(String) is missing or unsuitable, e.g. BigDecimal has no
            // valueOf(String) and is built with new BigDecimal(value).
            Constructor constructor = target.getConstructor(new Class[] { String.class });
            return constructor.newInstance(new Object[] { value });
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException("Cannot convert a string to " + type.getName());
        } catch (InvocationTargetException e) {
            // Carries the cause from the conversion itself, e.g. a NumberFormatException from
            // Integer.valueOf("abc").
            throw new IllegalArgumentException("Cannot convert \"" + value + "\" to " + type.getName() + ": "
                    + e.getTargetException());
        } catch (InstantiationException e) {
            throw new IllegalArgumentException("Cannot convert a string to " + type.getName());
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException("Cannot convert a string to " + type.getName());
        }
    }

    /**
     * 基本类型对应的包装类
     */
    private static Class wrapper(Class primitive) {
        if (primitive == boolean.class) return Boolean.class;
        if (primitive == byte.class) return Byte.class;
        if (primitive == short.class) return Short.class;
        if (primitive == int.class) return Integer.class;
        if (primitive == long.class) return Long.class;
        if (primitive == float.class) return Float.class;
        if (primitive == double.class) return Double.class;
        // char never reaches here, because convert handles it before calling wrapper.
        return primitive;
    }

    /**
     * 查找公有方法(包括继承的), 找不到时返回 null
     */
    private static Method findMethod(Class theClass, String name, int parameterCount) {
        // getMethods returns public methods, inherited ones included, in no particular order, so
        // with overloaded one-argument setters the one picked is not fixed.
        Method[] methods = theClass.getMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == parameterCount) {
                return methods[i];
            }
        }
        return null;
    }

    /**
     * 查找公有字段(包括继承的), 找不到时返回 null
     */
    private static Field findField(Class theClass, String name) {
        try {
            // getField finds public fields declared in the class, its superclasses or its
            // interfaces.
            return theClass.getField(name);
        } catch (NoSuchFieldException e) {
            return null;
        }
    }

    private static String capitalize(String name) {
        // Requires a non-empty name; both public callers reject an empty attr before calling it.
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }
}
