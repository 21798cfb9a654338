/*
 * An ArrayList of layers, used to hold a layer's sub-layers.
 */
package com.torrerio.services.components.commontypes;

import java.util.ArrayList;

/**
 * 子图层集合。
 */
public class LayerCollection extends ArrayList<Layer> {

    private static final long serialVersionUID = 1L;
}
