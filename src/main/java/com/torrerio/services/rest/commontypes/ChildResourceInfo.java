/*
 * Serializable holder for one child resource, carrying only its name.
 */
package com.torrerio.services.rest.commontypes;

import java.io.Serializable;

/**
 * 子资源信息。
 */
public class ChildResourceInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public String name;
}
