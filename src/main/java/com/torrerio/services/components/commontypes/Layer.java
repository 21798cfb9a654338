/*
 * A map layer with a name, visibility, bounds and an optional tree of sub-layers. The copy
 * constructor and copy() recurse through that tree to make a deep copy. equals and hashCode
 * compare the whole tree by value.
 */
package com.torrerio.services.components.commontypes;

import java.io.Serializable;
import java.util.Objects;

/**
 * 地图图层。
 */
public class Layer implements Serializable {

    private static final long serialVersionUID = 1L;

    public String name;

    /**
     * New layers are visible unless set otherwise.
     */
    public boolean visible = true;

    public Rectangle2D bounds;

    public LayerCollection subLayers;

    public Layer() {
    }

    public Layer(Layer layer) {
        this.name = layer.name;
        this.visible = layer.visible;
        // Bounds are duplicated, so the copy's extent can change without touching the source.
        this.bounds = layer.bounds == null ? null : new Rectangle2D(layer.bounds);
        // A null subLayers stays null in the copy rather than becoming an empty collection, so
        // equals still matches the source.
        if (layer.subLayers != null) {
            this.subLayers = new LayerCollection();
            for (Layer subLayer : layer.subLayers) {
                // Each sub-layer copies itself, recursing to any depth; entries must be non-null.
                this.subLayers.add(subLayer.copy());
            }
        }
    }

    public Layer copy() {
        return new Layer(this);
    }

    @Override
    public boolean equals(Object obj) {
        // Requires the exact class, unlike the instanceof checks elsewhere, so a subclass instance
        // never equals a plain Layer.
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        Layer other = (Layer) obj;
        // Sub-layers compare element by element, in order, through ArrayList.equals.
        return Objects.equals(name, other.name) && visible == other.visible && Objects.equals(bounds, other.bounds)
                && Objects.equals(subLayers, other.subLayers);
    }

    @Override
    public int hashCode() {
        // Includes the sub-layer list, so hashing walks the whole tree.
        return Objects.hash(name, visible, bounds, subLayers);
    }
}
