/*
 * Describes one map render request: which map, the visible extent and scale, the pixel viewer
 * window, the projection, the layers and drawing switches. The copy constructor gives the copy its
 * own bounds, view bounds, center, scale list, viewer and layer tree, and shares the other object
 * fields with the source. rectify() then makes viewBounds, center and scale agree with the
 * viewer's pixel size. It uses a default MapParameter to convert between scale and map units per
 * pixel.
 */
package com.torrerio.services.components.commontypes;

import java.util.ArrayList;
import java.util.List;

/**
 * 地图参数：出图的地图名、范围、比例尺、图层及显示设置。
 */
public class MapParameter {

    public String name;

    public Rectangle2D bounds;

    public Rectangle2D viewBounds;

    public Point2D center;

    /**
     * Compared with defaultMapParam.scale in rectify; it must be positive for center-and-scale
     * mode to run.
     */
    public double scale;

    public double[] visibleScales;

    /**
     * 出图窗口，像素坐标。
     */
    public Rectangle viewer;

    public PrjCoordSys prjCoordSys;

    public boolean dynamicProjection;

    public List<Layer> layers;

    public TrackingLayer trackingLayer;

    /**
     * rectify takes its own rectifyType argument and does not read this field.
     */
    public RectifyType rectifyType;

    public ReturnType returnType;

    public boolean returnImage = true;

    public boolean cacheEnabled = true;

    public Style backgroundStyle;

    public String customParams;

    public String tileversion;

    public Geometry clipRegion;

    public boolean clipRegionEnabled;

    public Rectangle2D customEntireBounds;

    public boolean customEntireBoundsEnabled;

    public double angle;

    public boolean antialias;

    public boolean markerAngleFixed;

    public double maxVisibleTextSize;

    public int maxVisibleVertex;

    public double minVisibleTextSize;

    public boolean overlapDisplayed;

    public boolean paintBackground;

    public boolean textAngleFixed;

    public boolean textOrientationFixed;

    public MapParameter() {
    }

    /**
     * Duplicates the geometry objects, arrays and layers, so changing the copy's extent or layers
     * leaves the source intact.
     */
    public MapParameter(MapParameter mapParam) {
        this.name = mapParam.name;
        this.bounds = mapParam.bounds == null ? null : new Rectangle2D(mapParam.bounds);
        this.viewBounds = mapParam.viewBounds == null ? null : new Rectangle2D(mapParam.viewBounds);
        this.center = mapParam.center == null ? null : new Point2D(mapParam.center);
        this.scale = mapParam.scale;
        this.visibleScales = mapParam.visibleScales == null ? null : mapParam.visibleScales.clone();
        this.viewer = mapParam.viewer == null ? null : new Rectangle(mapParam.viewer);
        // The projection is shared with the source, not copied.
        this.prjCoordSys = mapParam.prjCoordSys;
        this.dynamicProjection = mapParam.dynamicProjection;
        if (mapParam.layers != null) {
            this.layers = new ArrayList<Layer>();
            for (Layer layer : mapParam.layers) {
                // Null layer entries stay null, so list positions match the source.
                this.layers.add(layer == null ? null : layer.copy());
            }
        }
        // From here on, object fields such as trackingLayer, backgroundStyle, clipRegion and
        // customEntireBounds are shared references, not copies.
        this.trackingLayer = mapParam.trackingLayer;
        this.rectifyType = mapParam.rectifyType;
        this.returnType = mapParam.returnType;
        this.returnImage = mapParam.returnImage;
        this.cacheEnabled = mapParam.cacheEnabled;
        this.backgroundStyle = mapParam.backgroundStyle;
        this.customParams = mapParam.customParams;
        this.tileversion = mapParam.tileversion;
        this.clipRegion = mapParam.clipRegion;
        this.clipRegionEnabled = mapParam.clipRegionEnabled;
        this.customEntireBounds = mapParam.customEntireBounds;
        this.customEntireBoundsEnabled = mapParam.customEntireBoundsEnabled;
        this.angle = mapParam.angle;
        this.antialias = mapParam.antialias;
        this.markerAngleFixed = mapParam.markerAngleFixed;
        this.maxVisibleTextSize = mapParam.maxVisibleTextSize;
        this.maxVisibleVertex = mapParam.maxVisibleVertex;
        this.minVisibleTextSize = mapParam.minVisibleTextSize;
        this.overlapDisplayed = mapParam.overlapDisplayed;
        this.paintBackground = mapParam.paintBackground;
        this.textAngleFixed = mapParam.textAngleFixed;
        this.textOrientationFixed = mapParam.textOrientationFixed;
    }

    /**
     * 按校正方式使视图范围、中心点、比例尺与出图窗口一致；比例尺与分辨率的换算以默认地图参数为准。
     * 按视图范围校正时，范围向窗口的宽高比扩展以完整包含原范围。
     */
    public void rectify(MapParameter defaultMapParam, RectifyType rectifyType) {
        // Without a default parameter, or without a viewer of positive width and height, there is
        // nothing to convert against, so every field stays unchanged.
        if (defaultMapParam == null || viewer == null || !viewer.isValid()) {
            return;
        }
        // Map units per pixel in the default view; the default's viewBounds and viewer must be
        // set. Example: a default view 1000 units wide in a 500-pixel viewer gives 2 units per
        // pixel.
        double defaultResolution = defaultMapParam.viewBounds.width() / defaultMapParam.viewer.getWidth();
        double halfWidth;
        double halfHeight;
        // Center-and-scale mode. Resolution is inversely proportional to scale, and center and
        // scale are kept. Example: default resolution 2 at scale 0.001 with a requested scale of
        // 0.002 gives 1 unit per pixel. A 400×300 viewer around center (100, 50) then yields
        // viewBounds (-100, -100, 300, 200). If rectifyType matches neither mode, or its fields
        // are missing, nothing changes.
        if (RectifyType.BYCENTERANDMAPSCALE.equals(rectifyType) && center != null && scale > 0) {
            double resolution = defaultResolution * defaultMapParam.scale / scale;
            halfWidth = resolution * viewer.getWidth() / 2;
            halfHeight = resolution * viewer.getHeight() / 2;
            viewBounds = new Rectangle2D(center.x - halfWidth, center.y - halfHeight, center.x + halfWidth,
                    center.y + halfHeight);
        } else if (RectifyType.BYVIEWBOUNDS.equals(rectifyType) && viewBounds != null) {
            double xResolution = viewBounds.width() / viewer.getWidth();
            double yResolution = viewBounds.height() / viewer.getHeight();
            center = viewBounds.center();
            // Example: bounds 0..800 by 0..300 in a 400×300 viewer give an x resolution of 2 and a
            // y resolution of 1. The height becomes 2 × 300 = 600 around y = 150, so bottom is
            // -150 and top is 450.
            if (xResolution > yResolution) {
                halfHeight = xResolution * viewer.getHeight() / 2;
                viewBounds = new Rectangle2D(viewBounds.getLeft(), center.y - halfHeight, viewBounds.getRight(),
                        center.y + halfHeight);
            } else if (yResolution > xResolution) {
                halfWidth = yResolution * viewer.getWidth() / 2;
                viewBounds = new Rectangle2D(center.x - halfWidth, viewBounds.getBottom(), center.x + halfWidth,
                        viewBounds.getTop());
            }
            // Scale follows from the chosen resolution by the same inverse rule. With a default
            // resolution of 2 at scale 0.001 and a resolution of 2 here, the scale stays 0.001.
            scale = defaultMapParam.scale * defaultResolution / Math.max(xResolution, yResolution);
        }
    }
}
