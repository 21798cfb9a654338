/*
 * MapProviderSetting plus one flag, true unless changed, for using cached tile images;
 * isUseTileImage reads it.
 */
package com.torrerio.services.components.spi;

/**
 * AbstractRestMapProvider 的配置。
 */
public class AbstractRestMapProviderSetting extends MapProviderSetting {

    private static final long serialVersionUID = 1L;

    /**
     * 是否使用已缓存的瓦片图片。
     */
    public boolean useTileImage = true;

    public boolean isUseTileImage() {
        return useTileImage;
    }
}
