/*
 * Serializable provider settings with getters: outputPath for written images and outputSite for
 * their address, the same pair ImageCacheHelperImpl's constructor takes.
 */
package com.torrerio.services.components.spi;

import java.io.Serializable;

/**
 * 地图服务提供者的配置：出图目录及其对外访问地址。
 */
public class MapProviderSetting implements Serializable {

    private static final long serialVersionUID = 1L;

    public String outputPath;

    public String outputSite;

    public String getOutputPath() {
        return outputPath;
    }

    public String getOutputSite() {
        return outputSite;
    }
}
