/*
 * Base style settings for scene layers. It holds only the opacity rate, and subclasses extend it
 * per kind of data.
 */
package com.torrerio.services.components.commontypes;

import java.io.Serializable;

/**
 * 三维图层风格设置（通用、模型等）。
 */
public class Layer3DSetting implements Serializable {

    private static final long serialVersionUID = 1L;

    public double opaqueRate;
}
