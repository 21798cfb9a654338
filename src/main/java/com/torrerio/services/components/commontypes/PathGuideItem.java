/*
 * One step of driving directions: a text description and the length it covers.
 */
package com.torrerio.services.components.commontypes;

import java.io.Serializable;

/**
 * 行驶导引子项。
 */
public class PathGuideItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public String description;

    public double length;
}
