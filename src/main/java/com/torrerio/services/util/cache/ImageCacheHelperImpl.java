/*
 * Builds a cache image path under outputPath from the map name, viewer size, view bounds,
 * transparency and format. pathToUrl turns such a path back into an address under outputSite. Two
 * requests with equal values map to the same file, because the name holds only these values.
 */
package com.torrerio.services.util.cache;

import java.io.File;

import com.torrerio.services.components.commontypes.ImageOutputOption;
import com.torrerio.services.components.commontypes.MapParameter;
import com.torrerio.services.components.commontypes.Rectangle2D;
import com.torrerio.services.util.TileTool;
import com.torrerio.services.util.Tool;

/**
 * 以 输出目录/地图名/宽x高/地图名_宽x高_范围_是否透明.格式 存放缓存图片，对外地址为输出地址加相对路径。
 */
public class ImageCacheHelperImpl implements ImageCacheHelper {

    private final String outputPath;

    private final String outputSite;

    public ImageCacheHelperImpl(String outputPath, String outputSite) {
        // The path is made absolute so that the prefix test in pathToUrl compares absolute paths
        // with each other.
        this.outputPath = new File(outputPath).getAbsolutePath();
        // A trailing slash is added once, so pathToUrl can append the relative part directly.
        this.outputSite = outputSite.endsWith("/") ? outputSite : outputSite + "/";
    }

    @Override
    public String getImageFileName(MapParameter mapParam, ImageOutputOption imageOutputOption) {
        Rectangle2D viewBounds = mapParam.viewBounds;
        // Bounds and the transparency flag go into the name, so a transparent and an opaque image
        // of the same view get separate files.
        String bounds = viewBounds.getLeft() + "_" + viewBounds.getBottom() + "_" + viewBounds.getRight() + "_"
                + viewBounds.getTop() + "_" + imageOutputOption.transparent;
        String size = mapParam.viewer.getWidth() + "x" + mapParam.viewer.getHeight();
        String fileName = mapParam.name + "_" + size + "_" + bounds + "."
                + TileTool.getImageFilePostfix(imageOutputOption.format);
        // The directories nest as map name, then width x height; the size therefore appears both
        // as a folder and inside the file name.
        return new File(new File(new File(outputPath, mapParam.name), size), fileName).getPath();
    }

    @Override
    public String pathToUrl(String path) {
        String relative = new File(path).getAbsolutePath();
        // A path outside outputPath keeps its whole absolute form, made relative below only by
        // losing its leading slashes.
        if (relative.startsWith(outputPath)) {
            relative = relative.substring(outputPath.length());
        }
        // Windows separators become URL slashes before the leading slashes are stripped.
        relative = relative.replace('\\', '/');
        while (relative.startsWith("/")) {
            relative = relative.substring(1);
        }
        // Only the relative part is URL-encoded; outputSite is used as given.
        return outputSite + Tool.encodeURLWithUTF8(relative);
    }
}
