/*
 * Checked exception that every Data method declares, carrying only a message.
 */
package com.torrerio.services.components;

/**
 * 数据服务异常。
 */
public class DataException extends Exception {
    private static final long serialVersionUID = 1L;

    public DataException(String message) {
        super(message);
    }
}
