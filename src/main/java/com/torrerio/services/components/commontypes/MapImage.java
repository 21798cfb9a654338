/*
 * A rendered map returned as a URL, as raw bytes or as a BufferedImage, together with the map
 * parameters used and a last-modified time.
 */
package com.torrerio.services.components.commontypes;

import java.awt.image.BufferedImage;

/**
 * 地图图片：按返回方式为图片地址、二进制数据或 BufferedImage，以及出图所用的地图参数。
 */
public class MapImage {

    public MapParameter mapParam;

    public String imageUrl;

    public byte[] imageData;

    public BufferedImage image;

    public long lastModified;

    public MapImage() {
    }

    public MapImage(MapParameter mapParam) {
        this.mapParam = mapParam;
    }
}
