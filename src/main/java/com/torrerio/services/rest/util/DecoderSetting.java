/*
 * Options handed to a JSON decode: a base object, an element-keeping flag, and collection field
 * settings grouped per class.
 */
package com.torrerio.services.rest.util;

import java.util.List;
import java.util.Map;

/**
 * 解码设置：以 reference 为基础对象解码（目标类型需有以自身类型为参数的构造函数）。
 */
@SuppressWarnings("rawtypes")
public class DecoderSetting {

    public Object reference;

    public boolean elementRemain;

    public Map<Class, List<CollectionFieldDecoderSetting>> fieldSettingMap;
}
