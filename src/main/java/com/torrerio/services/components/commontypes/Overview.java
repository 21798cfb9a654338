/*
 * An overview map image: its map name, image URL, extent, pixel window and modification time.
 */
package com.torrerio.services.components.commontypes;

/**
 * 地图鹰眼。
 */
public class Overview {

    public String mapName;

    public String imageUrl;

    public Rectangle2D viewBounds;

    public Rectangle viewer;

    public long lastModified;
}
