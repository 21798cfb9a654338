/*
 * Lets a map provider list the projected coordinate systems a named map supports.
 */
package com.torrerio.services.components.spi;

import java.util.List;

import com.torrerio.services.components.commontypes.PrjCoordSys;

/**
 * 支持动态投影的地图服务提供者。
 */
public interface DynamicProjectionable {

    List<PrjCoordSys> getDynamicPrjCoordsyses(String mapName);
}
