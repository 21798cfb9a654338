/*
 * Holds the geometries to highlight; the list starts empty and stays non-null unless it is
 * reassigned.
 */
package com.torrerio.services.components.commontypes;

import java.util.ArrayList;
import java.util.List;

/**
 * 跟踪图层：出图时高亮显示的几何对象。
 */
public class TrackingLayer {

    public List<Geometry> highlightTargets = new ArrayList<Geometry>();
}
