/*
 * Unchecked exception for an edit the data service does not allow or support. Because it is a
 * RuntimeException, it can be thrown without appearing in the Data signatures.
 */
package com.torrerio.services.components;

/**
 * 数据服务不允许或不支持所请求的编辑时抛出。
 */
public class NotSupportedEditException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public NotSupportedEditException(String message) {
        super(message);
    }
}
