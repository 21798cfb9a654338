/*
 * Base type for scene layers: a layer name, the name of the data it shows, and a visibility flag.
 */
package com.torrerio.services.components.commontypes;

import java.io.Serializable;

/**
 * 三维图层。
 */
public class Layer3D implements Serializable {

    private static final long serialVersionUID = 1L;

    public String name;

    public String dataName;

    /**
     * Defaults to false, unlike Layer.visible.
     */
    public boolean visible;
}
