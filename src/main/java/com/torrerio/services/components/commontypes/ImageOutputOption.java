/*
 * Output settings for a rendered map image: format, transparency and background colour. The format
 * defaults to PNG.
 */
package com.torrerio.services.components.commontypes;

import java.io.Serializable;

/**
 * 地图图片的输出选项。
 */
public class ImageOutputOption implements Serializable {

    private static final long serialVersionUID = 1L;

    public OutputFormat format = OutputFormat.PNG;

    public boolean transparent;

    public Color backColor;

    public ImageOutputOption() {
    }

    /**
     * Copies field by field. backColor is shared with the source, not copied, and a null option
     * throws NullPointerException.
     */
    public ImageOutputOption(ImageOutputOption option) {
        this.format = option.format;
        this.transparent = option.transparent;
        this.backColor = option.backColor;
    }
}
