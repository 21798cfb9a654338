/*
 * Extends the shared REST settings with an output directory and its public address. These fields
 * belong to this class, since it does not extend MapProviderSetting.
 */
package com.torrerio.services.providers;

import com.torrerio.services.components.spi.RestProviderSetting;

/**
 * RestMapProvider 的配置。
 */
public class RestMapProviderSetting extends RestProviderSetting {

    private static final long serialVersionUID = 1L;

    /**
     * 符号资源及缓存图片的输出目录。
     */
    public String outputPath;

    /**
     * 输出目录对外访问的地址。
     */
    public String outputSite;

    public String getOutputPath() {
        return outputPath;
    }

    public String getOutputSite() {
        return outputSite;
    }
}
