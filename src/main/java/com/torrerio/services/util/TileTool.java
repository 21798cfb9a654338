/*
 * Helpers for producing map images from tiles. They complete and rectify a MapParameter, compute
 * tile indices and tile extents on a grid whose origin is at the top-left, and crop a stitched
 * tile mosaic to the requested view. The image helpers encode BufferedImages to PNG or JPG bytes,
 * decode bytes, create blank images and write files. Encoding failures yield an empty array and
 * decoding failures yield null, instead of exceptions.
 */
package com.torrerio.services.util;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;

import com.torrerio.services.components.commontypes.Color;
import com.torrerio.services.components.commontypes.ImageOutputOption;
import com.torrerio.services.components.commontypes.MapParameter;
import com.torrerio.services.components.commontypes.OutputFormat;
import com.torrerio.services.components.commontypes.Point2D;
import com.torrerio.services.components.commontypes.Rectangle2D;
import com.torrerio.services.components.commontypes.RectifyType;

/**
 * 瓦片出图工具：地图参数校正、瓦片索引与范围、图片的裁剪、编码与输出。
 */
public final class TileTool {

    private TileTool() {
    }

    /**
     * 用默认地图参数补全投影与校正方式，并按校正方式校正地图参数。
     */
    public static void rectifyMapParameter(MapParameter mapParam, MapParameter defaultMapParam) {
        if (defaultMapParam == null) {
            return;
        }
        // Missing fields are filled before rectify runs, so MapParameter.rectify always sees a
        // projection from the default when one exists, and a rectify type.
        if (mapParam.prjCoordSys == null) {
            mapParam.prjCoordSys = defaultMapParam.prjCoordSys;
        }
        if (mapParam.rectifyType == null) {
            // With view bounds present, rectification goes by them; otherwise it goes by center
            // and map scale.
            mapParam.rectifyType = mapParam.viewBounds != null ? RectifyType.BYVIEWBOUNDS
                    : RectifyType.BYCENTERANDMAPSCALE;
        }
        mapParam.rectify(defaultMapParam, mapParam.rectifyType);
    }

    /**
     * 空白图片（透明，或背景色，缺省为白色）的 PNG 数据。
     */
    public static byte[] getBlankImageByte(Color backColor, int width, int height, boolean transparent) {
        // New ARGB pixels are fully transparent, so the transparent case needs no drawing.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        if (!transparent) {
            Graphics2D g = image.createGraphics();
            // Only the red, green and blue values are used, giving an opaque fill.
            g.setColor(backColor == null ? java.awt.Color.WHITE
                    : new java.awt.Color(backColor.red, backColor.green, backColor.blue));
            g.fillRect(0, 0, width, height);
            g.dispose();
        }
        return getBytesFromBufferedImage(image, OutputFormat.PNG.name());
    }

    public static BufferedImage getBufferedImageFromBytes(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        try {
            return ImageIO.read(new ByteArrayInputStream(data));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * 把图片编码为指定格式（JPG，其余按 PNG）。
     */
    public static byte[] getBytesFromBufferedImage(BufferedImage image, String format) {
        // Any format other than JPG (case-insensitive), including null, is written as png.
        String formatName = getImageFilePostfix(OutputFormat.JPG.name().equalsIgnoreCase(format) ? OutputFormat.JPG
                : OutputFormat.PNG);
        BufferedImage output = image;
        // JPEG has no alpha channel, so an image with alpha is first drawn onto white in an RGB
        // copy.
        if (OutputFormat.JPG.name().equalsIgnoreCase(format) && image.getColorModel().hasAlpha()) {
            output = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = output.createGraphics();
            g.drawImage(image, 0, 0, java.awt.Color.WHITE, null);
            g.dispose();
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ImageIO.write(output, formatName, bytes);
        } catch (IOException e) {
            return new byte[0];
        }
        return bytes.toByteArray();
    }

    public static String getImageFilePostfix(OutputFormat format) {
        return OutputFormat.JPG.equals(format) ? "jpg" : "png";
    }

    public static void outputImageToFile(String fileName, BufferedImage image, ImageOutputOption outputOption)
            throws IOException {
        OutputFormat format = outputOption == null ? null : outputOption.format;
        // The postfix "jpg" or "png" also serves as the format name; a null option or null format
        // gives PNG.
        byte[] bytes = getBytesFromBufferedImage(image, getImageFilePostfix(format));
        FileUtils.writeByteArrayToFile(new File(fileName), bytes);
    }

    /**
     * 坐标差 (start - end) 所跨的瓦片数，不足一个像素的余量视为对齐。
     *
     * @param roundUp 为 true 时向上取整（结束索引），否则向下取整（起始索引）
     */
    public static int getTileIndex(double start, double end, double tileSpan, int tilePixels, boolean roundUp) {
        // Example: start 350, end 0, span 100 and 256 pixels give 3.5; floor(3.5 + 1/256) is 3 and
        // ceil(3.5 - 1/256) is 4. A value of 2.999 lies within one pixel of 3, so floor also gives
        // 3.
        double index = (start - end) / tileSpan;
        double pixel = 1.0 / tilePixels;
        return (int) (roundUp ? Math.ceil(index - pixel) : Math.floor(index + pixel));
    }

    /**
     * 第 x 列、第 y 行瓦片的地理范围，原点在左上角。
     */
    public static Rectangle2D getBounds(int x, int y, double resolution, int tileWidth, int tileHeight,
            Point2D origin) {
        // Columns grow rightward from origin.x and rows grow downward from origin.y, hence the
        // subtraction. Example: x 2, y 1, resolution 0.5, 256-pixel tiles and origin (0,0) give
        // left 256, top -128, right 384 and bottom -256.
        double left = origin.x + x * tileWidth * resolution;
        double top = origin.y - y * tileHeight * resolution;
        return new Rectangle2D(left, top - tileHeight * resolution, left + tileWidth * resolution, top);
    }

    /**
     * 从瓦片拼成的大图中裁出视图范围，分辨率不受支持时重采样到出图窗口大小。
     *
     * @param width 视图范围在大图中的像素宽度
     * @param height 视图范围在大图中的像素高度
     */
    public static BufferedImage spiltImage(MapParameter mapParam, double resolution, int width, int height,
            BufferedImage bigImage, boolean isSupportResolution, boolean transparent, Point2D origin,
            int tilePixWidth, int tilePixHeight) {
        Rectangle2D viewBounds = mapParam.viewBounds;
        // Arguments are ordered so that start minus end is positive: view left minus origin x for
        // columns, origin y minus view top for rows. The result is the first tile column and row,
        // which the mosaic is taken to begin at.
        int beginCol = getTileIndex(viewBounds.getLeft(), origin.x, resolution * tilePixWidth, tilePixWidth, false);
        int beginRow = getTileIndex(origin.y, viewBounds.getTop(), resolution * tilePixHeight, tilePixHeight, false);
        // Pixel offset of the view's top-left corner inside the mosaic: its distance from the
        // origin in pixels, minus the pixels of the tiles before beginCol. Example: left 350,
        // origin 0, resolution 1 and 256-pixel tiles give beginCol 1 and x = 350 - 256 = 94.
        int x = (int) Math.round((viewBounds.getLeft() - origin.x) / resolution) - beginCol * tilePixWidth;
        int y = (int) Math.round((origin.y - viewBounds.getTop()) / resolution) - beginRow * tilePixHeight;
        // The output size comes from the viewer, not from width and height, so any difference
        // between them scales the cropped region.
        int outWidth = mapParam.viewer.getWidth();
        int outHeight = mapParam.viewer.getHeight();
        BufferedImage result = new BufferedImage(outWidth, outHeight,
                transparent ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = result.createGraphics();
        if (!transparent) {
            g.setColor(java.awt.Color.WHITE);
            g.fillRect(0, 0, outWidth, outHeight);
        }
        if (!isSupportResolution) {
            // Bilinear interpolation is requested only when resampling for an unsupported
            // resolution; otherwise the default hint applies.
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        }
        // The source rectangle from (x, y) to (x + width, y + height) is drawn stretched over the
        // whole output image.
        g.drawImage(bigImage, 0, 0, outWidth, outHeight, x, y, x + width, y + height, null);
        g.dispose();
        return result;
    }
}
