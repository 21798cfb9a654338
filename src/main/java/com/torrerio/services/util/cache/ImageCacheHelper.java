package com.torrerio.services.util.cache;

import com.torrerio.services.components.commontypes.ImageOutputOption;
import com.torrerio.services.components.commontypes.MapParameter;

/**
 * 地图图片缓存文件的命名与访问地址。
 */
public interface ImageCacheHelper {

    /**
     * 缓存图片的文件全路径，同一地图、出图窗口、视图范围与输出格式得到同一路径。
     */
    String getImageFileName(MapParameter mapParam, ImageOutputOption imageOutputOption);

    /**
     * 缓存目录下的文件路径对应的访问地址。
     */
    String pathToUrl(String path);
}
