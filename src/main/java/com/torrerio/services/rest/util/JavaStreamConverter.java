package com.torrerio.services.rest.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

/**
 * Java 序列化流转换器，用于 .java 资源。
 */
public class JavaStreamConverter {

    /**
     * 从 Java 序列化流读取对象；读取失败时返回 null。
     */
    @SuppressWarnings("unchecked")
    public <T> T toObject(InputStream inputStream, Class<T> type) {
        try (ObjectInputStream in = new ObjectInputStream(inputStream)) {
            return (T) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            return null;
        }
    }
}
