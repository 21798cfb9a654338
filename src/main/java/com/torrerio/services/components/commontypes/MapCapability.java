/*
 * Lists what a map provider can offer: rendered images or a cache.
 */
package com.torrerio.services.components.commontypes;

/**
 * 地图服务提供者的能力。
 */
public enum MapCapability {
    MapImage,
    Cache
}
