/*
 * A serializable list of per-centre ServiceAreaResult entries, typed by the kind of centre.
 */
package com.torrerio.services.components.commontypes;

import java.util.ArrayList;

/**
 * 服务区分析结果，T 为服务中心的类型：结点 ID（Integer）或坐标点（Point2D）。
 */
public class ServiceAreaResults<T> extends ArrayList<ServiceAreaResult> {

    private static final long serialVersionUID = 1L;
}
