package com.torrerio.services.rest.util;

/**
 * 集合字段的解码设置：elementRemain 为 true 时保留基础对象中该字段的元素。
 */
public class CollectionFieldDecoderSetting {

    public String fieldName;

    public boolean elementRemain;
}
