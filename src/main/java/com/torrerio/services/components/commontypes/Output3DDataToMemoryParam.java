/*
 * Serializable parameter type for writing 3D data to memory; it declares no fields.
 */
package com.torrerio.services.components.commontypes;

import java.io.Serializable;

/**
 * 三维数据输出到内存的参数。
 */
public class Output3DDataToMemoryParam implements Serializable {

    private static final long serialVersionUID = 1L;
}
