/*
 * A 3D scene's name, layer list and XML description.
 */
package com.torrerio.services.components.commontypes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 三维场景信息。
 */
public class SceneInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public String name;

    public List<Layer3D> layers;

    /**
     * 场景的 XML 描述。
     */
    public String xml;

    public SceneInfo() {
    }

    public SceneInfo(SceneInfo sceneInfo) {
        this.name = sceneInfo.name;
        // The copy gets its own list, but the Layer3D objects in it are shared with the source, so
        // editing a layer changes both.
        this.layers = sceneInfo.layers == null ? null : new ArrayList<Layer3D>(sceneInfo.layers);
        this.xml = sceneInfo.xml;
    }
}
