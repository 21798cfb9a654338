/*
 * Reads one Java-serialized object through a class filter and returns it only when it is an
 * instance of the requested type; every failure becomes null.
 */
package com.torrerio.services.rest.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;

/**
 * Java 序列化流转换器，用于 .java 资源。
 */
public class JavaStreamConverter {

    /**
     * 只读入 .java 资源所传的类：本库的类型及其所用的 java.lang、java.util 类。
     */
    private static final ObjectInputFilter filter = ObjectInputFilter.Config
            .createFilter("com.torrerio.services.**;java.lang.*;java.util.*;!*");

    /**
     * 从 Java 序列化流读取对象；读取失败或流不是该类型的对象时返回 null。
     */
    public <T> T toObject(InputStream inputStream, Class<T> type) {
        // Creating the ObjectInputStream already reads the stream header, so input that is not
        // Java serialization fails here as an IOException. try-with-resources also closes the
        // caller's stream.
        try (ObjectInputStream in = new ObjectInputStream(inputStream)) {
            // The filter has to be set before readObject. A rejected class raises
            // InvalidClassException, an IOException, which ends in null.
            in.setObjectInputFilter(filter);
            Object object = in.readObject();
            // A readable object of the wrong type gives null instead of a ClassCastException.
            return type.isInstance(object) ? type.cast(object) : null;
        } catch (IOException | ClassNotFoundException e) {
            return null;
        }
    }
}
