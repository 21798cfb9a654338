/*
 * Holds one writable decode target, either a reflected field or a single-argument setter, together
 * with the object it was found on. getType and getGenericType read from whichever member is
 * present. getValue reads the field's current value from that owner, while set writes into a
 * target object passed by the caller, which may be a different instance. Each typed setter boxes
 * its argument and goes through set.
 */
package com.torrerio.services.rest.util;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;

/**
 * 解码时写入的字段：公共字段，或只有 set 方法的属性。
 */
class JsonField {

    private final Field field;
    private final Method setter;
    /**
     * owner is read only by getValue; writes always go to the target passed to set.
     */
    private final Object owner;

    JsonField(Field field, Object owner) {
        this.field = field;
        this.setter = null;
        this.owner = owner;
    }

    JsonField(Method setter, Object owner) {
        this.field = null;
        this.setter = setter;
        this.owner = owner;
    }

    Class<?> getType() {
        // The setter's first parameter supplies the type, so a setter-backed instance needs a
        // method with at least one parameter.
        return field != null ? field.getType() : setter.getParameterTypes()[0];
    }

    Type getGenericType() {
        return field != null ? field.getGenericType() : setter.getGenericParameterTypes()[0];
    }

    /**
     * 基础对象中该字段的值，set 方法属性返回 null。
     */
    Object getValue() throws IllegalAccessException {
        // Setter-backed properties have no readable value here, so callers get null and have no
        // base value to start from.
        return field != null ? field.get(owner) : null;
    }

    void set(Object target, Object value) throws IllegalAccessException, InvocationTargetException {
        if (field != null) {
            field.set(target, value);
        } else {
            // An exception thrown inside the setter reaches the caller wrapped in
            // InvocationTargetException.
            setter.invoke(target, value);
        }
    }

    void setInt(Object target, int value) throws IllegalAccessException, InvocationTargetException {
        set(target, value);
    }

    void setShort(Object target, short value) throws IllegalAccessException, InvocationTargetException {
        set(target, value);
    }

    void setByte(Object target, byte value) throws IllegalAccessException, InvocationTargetException {
        set(target, value);
    }

    void setChar(Object target, char value) throws IllegalAccessException, InvocationTargetException {
        set(target, value);
    }

    void setBoolean(Object target, boolean value) throws IllegalAccessException, InvocationTargetException {
        set(target, value);
    }

    void setLong(Object target, long value) throws IllegalAccessException, InvocationTargetException {
        set(target, value);
    }

    void setFloat(Object target, float value) throws IllegalAccessException, InvocationTargetException {
        set(target, value);
    }

    void setDouble(Object target, double value) throws IllegalAccessException, InvocationTargetException {
        set(target, value);
    }
}
