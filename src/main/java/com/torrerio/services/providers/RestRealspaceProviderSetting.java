/*
 * Adds userName and password as public String fields to the shared REST settings.
 */
package com.torrerio.services.providers;

import com.torrerio.services.components.spi.RestProviderSetting;

/**
 * RestRealspaceProvider 的配置：服务地址及访问三维数据的用户名、密码。
 */
public class RestRealspaceProviderSetting extends RestProviderSetting {

    private static final long serialVersionUID = 1L;

    public String userName;

    public String password;
}
