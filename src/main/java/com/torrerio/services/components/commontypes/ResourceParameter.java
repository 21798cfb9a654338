/*
 * Requests a rendered symbol image for a map: resource type, style, pixel size and output options.
 * Each instance starts with its own ImageOutputOption.
 */
package com.torrerio.services.components.commontypes;

/**
 * 符号资源的请求参数。
 */
public class ResourceParameter {

    public String mapName;

    public ResourceType type;

    public Style style;

    public int width;

    public int height;

    public ImageOutputOption outputOption = new ImageOutputOption();
}
