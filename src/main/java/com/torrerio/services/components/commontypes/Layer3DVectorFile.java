/*
 * A scene layer whose data comes from a vector file path.
 */
package com.torrerio.services.components.commontypes;

/**
 * 矢量文件三维图层。
 */
public class Layer3DVectorFile extends Layer3D {

    private static final long serialVersionUID = 1L;

    public String filePath;
}
