/*
 * Holds a datasource's child URIs; the list starts out null, not empty.
 */
package com.torrerio.services.rest.commontypes;

import java.util.List;

/**
 * 数据源资源的内容：子资源地址列表。
 */
public class DatasourceContent {

    public List<String> childUriList;
}
