/*
 * Image dataset info that adds a palette, one RGB value per entry.
 */
package com.torrerio.services.components.commontypes;

/**
 * 影像数据集信息。
 */
public class DatasetImageInfo extends DatasetInfo {
    private static final long serialVersionUID = 1L;

    /**
     * 调色板，每项一个 RGB 颜色值。
     */
    public int[] palette;
}
