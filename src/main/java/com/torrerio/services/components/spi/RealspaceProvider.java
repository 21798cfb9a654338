/*
 * Contract for a 3D service provider, covering scene listing and info, per-data configuration and
 * index bytes, availability checks, data retrieval, tile revision and version lookups, and cache
 * control. Most methods declare the checked RealspaceException, so callers must handle it.
 * isSecurityEnabled, getCacheAccessKey, getOfflineDataPaths and getLayerPrj do not declare it.
 */
package com.torrerio.services.components.spi;

import java.util.List;

import com.torrerio.services.components.commontypes.CompressType;
import com.torrerio.services.components.commontypes.OfflineDataInfo;
import com.torrerio.services.components.commontypes.Output3DDataToMemoryParam;
import com.torrerio.services.components.commontypes.PrjCoordSys;
import com.torrerio.services.components.commontypes.RealspaceDataInfo;
import com.torrerio.services.components.commontypes.RealspaceDataParam;
import com.torrerio.services.components.commontypes.RealspaceDataResult;
import com.torrerio.services.components.commontypes.RealspaceException;
import com.torrerio.services.components.commontypes.RealspaceTilesRevisionInfo;
import com.torrerio.services.components.commontypes.SceneInfo;

/**
 * 三维服务提供者：场景、三维数据及其瓦片。
 */
public interface RealspaceProvider {

    List<String> getSceneNames() throws RealspaceException;

    SceneInfo getSceneInfo(String sceneName) throws RealspaceException;

    byte[] getDataConfig(String dataName) throws RealspaceException;

    /**
     * Overload that adds a CompressType to getDataConfig; both forms return raw bytes.
     */
    byte[] getDataConfig(String dataName, CompressType compressType) throws RealspaceException;

    byte[] getModelIndex(String dataName) throws RealspaceException;

    byte[] getVectorIndex(String dataName) throws RealspaceException;

    List<RealspaceDataInfo> getDataInfos() throws RealspaceException;

    boolean isDataAvailable(String dataName) throws RealspaceException;

    boolean isSceneAvailable(String sceneName) throws RealspaceException;

    boolean isSecurityEnabled();

    String getCacheAccessKey();

    boolean cleanCacheData(String accessKey) throws RealspaceException;

    List<OfflineDataInfo> getOfflineDataPaths(String sceneName, String layerName);

    RealspaceDataResult getData(RealspaceDataParam dataParam) throws RealspaceException;

    /**
     * Overload of getData that adds scene and layer names before the RealspaceDataParam.
     */
    RealspaceDataResult getData(String sceneName, String layerName, RealspaceDataParam dataParam)
            throws RealspaceException;

    /**
     * Returns an array of results rather than one, for the named data in the given format.
     */
    RealspaceDataResult[] outputDataToMemory(String name, String format,
            Output3DDataToMemoryParam output3DDataToMemoryParam) throws RealspaceException;

    RealspaceTilesRevisionInfo getTilesRevisionInfo(String dataName, long revision) throws RealspaceException;

    /**
     * There are two getDataVersion forms: one locates data by layer type, line, column, level and
     * image type, and the other by data name and relative path.
     */
    String getDataVersion(String layerType, int line, int column, int level, String imageType)
            throws RealspaceException;

    String getDataVersion(String dataName, String relativePath) throws RealspaceException;

    PrjCoordSys getLayerPrj(String sceneName, String layerName);
}
