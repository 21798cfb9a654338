/*
 * Checked exception for 3D service failures, constructed only around an underlying cause.
 */
package com.torrerio.services.components.commontypes;

/**
 * 三维服务异常。
 */
public class RealspaceException extends Exception {

    private static final long serialVersionUID = 1L;

    public RealspaceException(Throwable cause) {
        super(cause);
    }
}
