package com.torrerio.services.components.commontypes;

import java.io.Serializable;

/**
 * 要素元数据：创建与最后编辑的用户和时间。
 */
public class FeatureMetadata implements Serializable {
    private static final long serialVersionUID = 1L;

    public String createUser;
    public long createTime;
    public String lastEditUser;
    public long lastEditTime;
}
