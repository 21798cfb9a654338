/*
 * Wraps one JavaBeanJsonUtils instance to convert between Java objects and JSON, and adds static
 * helpers for scalar values. addTypeRestrict, toObject and toFormatedObject all call that same
 * per-converter instance. toJson is static and goes straight to the JavaBeanJsonUtils class
 * instead.
 */
package com.torrerio.services.rest.util;

import java.math.BigDecimal;

import org.json.JSONException;

/**
 * JSON 转换器：JavaBean 与 JSON 之间的转换，由 JavaBeanJsonUtils 实现。
 */
public class JsonConverter {

    /**
     * Each converter owns one utils object, so restrictions added through one converter are passed
     * only to its own utils.
     */
    private final JavaBeanJsonUtils utils = new JavaBeanJsonUtils();

    /**
     * 字段的类型信息，用于限定 Object 或泛型集合字段的类型。
     */
    @SuppressWarnings("rawtypes")
    public static class FieldInfo {
        public Class type;
        public Class[] elementTypes;
    }

    /**
     * 把对象转换为 JSONObject、JSONArray 或 JSON 原生值，其 toString() 即 JSON 字符串；null 转换为 null。
     */
    public Object toFormatedObject(Object object) {
        return object == null ? null : utils.toFormatedObject(object);
    }

    public static String toJson(Object object) {
        return JavaBeanJsonUtils.toJson(object);
    }

    public <T> T toObject(String jsonStr, Class<T> returnType) throws JSONException {
        return utils.toObject(jsonStr, returnType);
    }

    public void addTypeRestrict(Class<?> type, String field, FieldInfo restrict) {
        utils.addTypeRestrict(type, field, restrict);
    }

    /**
     * 是否为基本类型、其包装类型或字符串。
     */
    public static boolean isEncapsulation(Class<?> type) {
        // Because && binds tighter than ||, the java.lang test applies only to Number subclasses.
        // Integer and Double qualify; BigDecimal in java.math and AtomicInteger in
        // java.util.concurrent.atomic do not.
        return type.isPrimitive() || type == String.class || type == Boolean.class || type == Character.class
                || Number.class.isAssignableFrom(type) && type.getName().startsWith("java.lang.");
    }

    /**
     * 把字符串转换为基本类型的包装类型或字符串；不是这些类型时返回 null。
     */
    public static Object getEncapsulation(String value, Class<?> type) {
        // String is checked first, so null and the literal text "null" come back unchanged for
        // String targets.
        if (type == String.class) {
            return value;
        }
        // For every other type, null and the text "null" both give null, even for primitive
        // targets, so callers must handle a null result for int as well.
        if (value == null || "null".equals(value)) {
            return null;
        }
        if (type == Boolean.class || type == Boolean.TYPE) {
            return Boolean.valueOf(value);
        }
        if (type == Character.class || type == Character.TYPE) {
            // Only the first character is kept: "abc" gives 'a', and an empty string gives null.
            return value.isEmpty() ? null : value.charAt(0);
        }
        if (type == Integer.class || type == Integer.TYPE) {
            // Integral types parse through BigDecimal, so "3.9" gives 3 and "1e2" gives 100.
            // Out-of-range values keep only the low-order bits, and malformed text throws
            // NumberFormatException.
            return new BigDecimal(value).intValue();
        }
        if (type == Long.class || type == Long.TYPE) {
            return new BigDecimal(value).longValue();
        }
        if (type == Short.class || type == Short.TYPE) {
            return new BigDecimal(value).shortValue();
        }
        if (type == Byte.class || type == Byte.TYPE) {
            return new BigDecimal(value).byteValue();
        }
        if (type == Float.class || type == Float.TYPE) {
            return Float.valueOf(value);
        }
        if (type == Double.class || type == Double.TYPE) {
            return Double.valueOf(value);
        }
        // Any other type, such as an enum or BigDecimal, gives null.
        return null;
    }

    /**
     * 是否为自定义了字符串形式的枚举（toString() 与名称不同），此类枚举以 toString() 编码。
     */
    public static boolean isCustomEnum(Object object) {
        // An enum whose toString returns its constant name is not custom; one whose toString
        // returns a different label is.
        return object instanceof Enum && !((Enum<?>) object).name().equals(object.toString());
    }
}
