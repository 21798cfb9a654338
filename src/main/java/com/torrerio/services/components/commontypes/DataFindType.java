/*
 * How 3D data is located: by row and column index or by relative path.
 */
package com.torrerio.services.components.commontypes;

/**
 * 三维数据的查找方式：按行列号或按相对路径。
 */
public enum DataFindType {
    FINDBYINDEX, FINDBYPATH
}
