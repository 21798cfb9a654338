/*
 * Builds a MapParameter from a MapContent. It copies the name, bounds, view bounds, center, scale,
 * viewer, projection and visible scales, then attaches the given layer list.
 */
package com.torrerio.services.rest.util;

import java.util.ArrayList;

import com.torrerio.services.components.commontypes.Layer;
import com.torrerio.services.components.commontypes.MapParameter;
import com.torrerio.services.components.commontypes.RectifyType;
import com.torrerio.services.rest.commontypes.MapContent;

/**
 * 地图资源相关的转换工具。
 */
public final class MapRestUtil {

    private MapRestUtil() {
    }

    /**
     * 由地图内容和图层列表构造地图参数，地图参数的名称即地图名。
     */
    public static MapParameter getMapParameter(MapContent mapContent, ArrayList<Layer> layers) {
        MapParameter mapParam = new MapParameter();
        mapParam.name = mapContent.name;
        mapParam.bounds = mapContent.bounds;
        mapParam.viewBounds = mapContent.viewBounds;
        mapParam.center = mapContent.center;
        mapParam.scale = mapContent.scale;
        mapParam.viewer = mapContent.viewer;
        mapParam.prjCoordSys = mapContent.prjCoordSys;
        mapParam.visibleScales = mapContent.visibleScales;
        // The list is stored by reference, so later changes to the caller's list show up in the
        // parameter.
        mapParam.layers = layers;
        // Because the rectify type is already set, TileTool.rectifyMapParameter keeps this choice
        // instead of picking one from the view bounds.
        mapParam.rectifyType = RectifyType.BYVIEWBOUNDS;
        return mapParam;
    }
}
