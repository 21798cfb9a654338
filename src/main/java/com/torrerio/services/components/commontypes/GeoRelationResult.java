/*
 * One source object with the related reference objects and their count.
 */
package com.torrerio.services.components.commontypes;

/**
 * 空间关系分析结果：源对象（要素或 ID）、与其满足空间关系的参考对象及其数目。
 */
public class GeoRelationResult<T> {
    public T source;
    public int count;
    public T[] result;
}
