/*
 * Four constants, one for each way a map image is returned.
 */
package com.torrerio.services.components.commontypes;

/**
 * 地图图片的返回方式。
 */
public enum ReturnType {
    URL,
    BINARY,
    BUFFEREDIMAGE,
    FILEURI
}
