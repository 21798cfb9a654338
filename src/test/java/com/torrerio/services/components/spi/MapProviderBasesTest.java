/*
 * Tests the tiling and caching logic of AbstractRestMapProvider and TiledMapProviderBase through
 * one small subclass of each. RestTiles returns a byte stream per tile, while Tiles draws tiles
 * into the base class's drawer. Both build each tile from colour, so a pixel read from the result
 * tells which tile produced it. Both providers share one setting whose output path is a fresh
 * temporary directory and whose output site is SITE, so file paths and URLs can be checked against
 * either. Every request is built by view, which starts from the provider's default parameter for
 * "Tiles".
 */
package com.torrerio.services.components.spi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

import com.torrerio.services.components.commontypes.Color;
import com.torrerio.services.components.commontypes.ImageOutputOption;
import com.torrerio.services.components.commontypes.Layer;
import com.torrerio.services.components.commontypes.MapCapability;
import com.torrerio.services.components.commontypes.MapImage;
import com.torrerio.services.components.commontypes.MapParameter;
import com.torrerio.services.components.commontypes.OutputFormat;
import com.torrerio.services.components.commontypes.Point2D;
import com.torrerio.services.components.commontypes.Rectangle;
import com.torrerio.services.components.commontypes.Rectangle2D;
import com.torrerio.services.components.commontypes.RectifyType;
import com.torrerio.services.components.commontypes.ReturnType;
import com.torrerio.services.components.commontypes.Unit;
import com.torrerio.services.util.TileTool;

/**
 * AbstractRestMapProvider and TiledMapProviderBase through small subclasses serving one 1024 x 1024 map ("Tiles",
 * tile origin at its top left, resolutions 1 and 2) whose tiles are filled with a colour of their column, row and
 * resolution.
 */
public class MapProviderBasesTest {

    /**
     * Site prefix for the output directory; URL results are expected to start with it.
     */
    private static final String SITE = "http://site/out/";
    /**
     * Default image output option shared by all requests.
     */
    private static final ImageOutputOption PNG = new ImageOutputOption();
    private static File output;
    private static RestTiles restTiles;
    private static Tiles tiles;

    @BeforeClass
    public static void start() throws Exception {
        // A fresh temporary directory, so cache files from earlier runs do not reach these tests.
        output = Files.createTempDirectory("tiles").toFile();
        AbstractRestMapProviderSetting setting = new AbstractRestMapProviderSetting();
        setting.outputPath = output.getPath();
        setting.outputSite = SITE;
        restTiles = new RestTiles(setting);
        tiles = new Tiles(setting);
    }

    /**
     * Bounds of 0..1024 both ways, a 256 pixel square viewer at scale 1, and one layer named Base
     * covering the map.
     */
    private static Map<String, MapParameter> defaultParameter() {
        MapParameter param = new MapParameter();
        param.name = "Tiles";
        param.bounds = new Rectangle2D(0, 0, 1024, 1024);
        param.viewBounds = param.bounds;
        param.viewer = new Rectangle(0, 0, 256, 256);
        param.scale = 1;
        param.rectifyType = RectifyType.BYVIEWBOUNDS;
        param.layers = new ArrayList<Layer>();
        param.layers.add(new Layer());
        param.layers.get(0).name = "Base";
        param.layers.get(0).bounds = param.bounds;
        return Collections.singletonMap(param.name, param);
    }

    /**
     * Red is column × 50, green is row × 50 and blue is resolution × 100; the cast truncates only
     * the resolution before the multiplication.
     */
    private static Color colour(int col, int row, double resolution) {
        return new Color(col * 50, row * 50, (int) resolution * 100);
    }

    /**
     * Encoded bytes of a width × height image filled with the tile's colour.
     */
    private static byte[] tile(int col, int row, double resolution, int width, int height) {
        return TileTool.getBlankImageByte(colour(col, row, resolution), width, height, false);
    }

    /**
     * Compares only the low 24 RGB bits, dropping alpha, as hex strings so that a failure shows
     * the channels.
     */
    private static void assertColour(BufferedImage image, int x, int y, Color expected) {
        int rgb = expected.red << 16 | expected.green << 8 | expected.blue;
        assertEquals(Integer.toHexString(rgb), Integer.toHexString(image.getRGB(x, y) & 0xffffff));
    }

    /**
     * Left, bottom, right and top are in map units and width and height in pixels; a view 512 wide
     * on 512 pixels is 1 map unit per pixel.
     */
    private static MapParameter view(MapProvider provider, double left, double bottom, double right, double top,
            int width, int height, ReturnType returnType) {
        MapParameter param = provider.getDefaultMapParameter("Tiles");
        param.viewBounds = new Rectangle2D(left, bottom, right, top);
        param.viewer = new Rectangle(0, 0, width, height);
        param.returnType = returnType;
        return param;
    }

    private static BufferedImage read(byte[] bytes) throws Exception {
        return ImageIO.read(new ByteArrayInputStream(bytes));
    }

    /**
     * A tile-stream provider with no metadata to load, no setting checks, and support for every
     * capability.
     */
    static class RestTiles extends AbstractRestMapProvider {

        RestTiles(MapProviderSetting setting) {
            super(setting);
        }

        @Override
        protected boolean loadMetaData() {
            return true;
        }

        @Override
        protected List<String> initSupportedMapNames() {
            return Arrays.asList("Tiles");
        }

        @Override
        protected void checkSetting(MapProviderSetting setting) {
        }

        @Override
        protected Map<String, MapParameter> initDefaultMapParameter() {
            return defaultParameter();
        }

        @Override
        protected InputStream getTileImageStream(MapParameter param, ImageOutputOption option, int colIndex,
                int rowIndex, double resolution) {
            // The inherited tileCols and tileRows are passed as the tile image's width and height.
            return new ByteArrayInputStream(tile(colIndex, rowIndex, resolution, tileCols, tileRows));
        }

        @Override
        public double[] getSupportResolutions() {
            return new double[] {1, 2};
        }

        @Override
        protected Point2D getTileOrigin() {
            // The origin is the map's top left, so rows count downward from y = 1024.
            return new Point2D(0, 1024);
        }

        @Override
        public boolean support(String mapName, MapCapability cap) {
            return true;
        }
    }

    /**
     * Tiles of 256 x 128 pixels.
     */
    static class Tiles extends TiledMapProviderBase {

        Tiles(MapProviderSetting setting) {
            super(setting);
            // Set after super so the 128 pixel height takes effect; the tile width stays as the
            // base class sets it.
            tilePixHeight = 128;
        }

        @Override
        protected AtomicBoolean generateBigImage(TileImageDrawer drawer, TileImagePrameter[] execList) {
            for (TileImagePrameter p : execList) {
                byte[] bytes = tile(p.x, p.y, p.resolution, p.tileImageWidth, p.tileImageHeight);
                drawer.draw(p, TileTool.getBufferedImageFromBytes(bytes));
            }
            return new AtomicBoolean(true);
        }

        @Override
        public double[] getSupportResolutions(String name) {
            return new double[] {1, 2};
        }

        @Override
        protected List<String> initSupportedMapNames() {
            return Arrays.asList("Tiles");
        }

        @Override
        protected Map<String, MapParameter> initDefaultMapParameter() {
            return defaultParameter();
        }

        @Override
        public OutputFormat[] getSupportImageFormat(String name) {
            return new OutputFormat[] {OutputFormat.PNG};
        }

        @Override
        protected Point2D getOrigin(String name) {
            return new Point2D(0, 1024);
        }

        @Override
        protected boolean cacheEnabled() {
            // Caching is on, so URL requests write under temp in the output path, as the overview
            // and cache tests check.
            return true;
        }
    }

    @Test
    public void restProviderBuildsTheMosaicAndCachesIt() throws Exception {
        // A view of 128..640 by 512..896 on 512 × 384 pixels is resolution 1; pixel (10,10) lands
        // at map (138,886) in column 0, row 0, and pixel (200,200) lands at (328,696), 328 below
        // the origin, in column 1, row 1.
        MapImage image = restTiles.getMapImage(view(restTiles, 128, 512, 640, 896, 512, 384, ReturnType.BINARY), PNG);
        BufferedImage mosaic = read(image.imageData);
        assertEquals(384, mosaic.getHeight());
        assertColour(mosaic, 10, 10, colour(0, 0, 1));
        assertColour(mosaic, 200, 200, colour(1, 1, 1));
        // Asks for the same view as a file URI; the path lies in the output directory and the file
        // holds the bytes returned above.
        String path = restTiles.getMapImage(view(restTiles, 128, 512, 640, 896, 512, 384, ReturnType.FILEURI),
                PNG).imageUrl;
        assertTrue(path, path.startsWith(output.getAbsolutePath()));
        assertArrayEquals(image.imageData, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void restProviderFailsWhenATileCannotBeRead() {
        // Shares the setting, and so the output directory, with restTiles, but every tile read
        // fails with an IOException.
        RestTiles broken = new RestTiles(restTiles.getMapProviderSetting()) {
            @Override
            protected InputStream getTileImageStream(MapParameter param, ImageOutputOption option, int colIndex,
                    int rowIndex, double resolution) {
                return new InputStream() {
                    @Override
                    public int read() throws IOException {
                        throw new IOException("connection reset");
                    }
                };
            }
        };
        // The bottom-right 256 × 256 square of the map.
        MapParameter param = view(broken, 768, 0, 1024, 256, 256, 256, ReturnType.BINARY);
        // The read failure comes back as an IllegalStateException.
        assertThrows(IllegalStateException.class, () -> broken.getMapImage(param, PNG));
        // no incomplete image was kept for the next request
        assertThrows(IllegalStateException.class, () -> broken.getMapImage(param, PNG));
    }

    @Test
    public void restProviderServesTilesAfterAnotherProviderIsDisposed() throws Exception {
        // A second provider on the same setting is disposed, and restTiles must still serve tiles
        // afterwards.
        new RestTiles(restTiles.getMapProviderSetting()).dispose();
        MapParameter param = view(restTiles, 512, 0, 768, 256, 256, 256, ReturnType.BINARY);
        // The view 512..768 by 0..256 is column 2 and row 3, since its top lies 768 below the
        // origin.
        assertColour(read(restTiles.getMapImage(param, PNG).imageData), 10, 10, colour(2, 3, 1));
    }

    @Test
    public void restProviderViewsTheEntireMapFromCoarserTiles() throws Exception {
        MapParameter param = view(restTiles, 0, 0, 1, 1, 256, 256, ReturnType.BINARY);
        // With a null layer the whole 1024 map is drawn in 256 pixels, 4 map units per pixel; the
        // expected colours carry resolution 2, and pixel (200,200) at map (800,224) falls in
        // column 1, row 1 of those tiles.
        BufferedImage image = read(restTiles.viewEntire(null, param, PNG).imageData);
        assertColour(image, 10, 10, colour(0, 0, 2));
        assertColour(image, 200, 200, colour(1, 1, 2));
        // A null parameter is rejected with an IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> restTiles.getMapImage(null, PNG));
    }

    @Test
    public void resolutionToScaleConvertsUnitsToMeters() {
        // At 96 dpi a pixel is 0.0254 / 96 m, about 0.000265 m, and 0.004 km is 4 m per pixel, so
        // the scale is 0.000265 / 4, about 1 : 15118.11.
        assertEquals(1 / 15118.11, restTiles.resolutionToScale(0.004, 96, Unit.KILOMETER), 1e-9);
        // One inch per pixel at 96 pixels per inch gives 1 : 96.
        assertEquals(1 / 96.0, restTiles.resolutionToScale(1, 96, Unit.INCH), 1e-9);
    }

    @Test
    public void tiledProviderBuildsTheMosaic() throws Exception {
        // At resolution 1 with 256 × 128 tiles, pixel (300,200) is map x 300 in column 1, and 200
        // below the top puts it in row 1.
        BufferedImage aligned = read(tiles.getMapImage(view(tiles, 0, 768, 512, 1024, 512, 256, ReturnType.BINARY),
                PNG).imageData);
        assertEquals(256, aligned.getHeight());
        assertColour(aligned, 10, 10, colour(0, 0, 1));
        assertColour(aligned, 300, 200, colour(1, 1, 1));
        // 0.75 pixel above a row boundary of the 128 pixel high tiles is on it, so the view starts in row 1
        BufferedImage shifted = read(tiles.getMapImage(view(tiles, 0, 768.75, 512, 896.75, 512, 128,
                ReturnType.BINARY), PNG).imageData);
        assertColour(shifted, 10, 10, colour(0, 1, 1));
        // 384 by 192 map units on 256 × 128 pixels is resolution 1.5, drawn from resolution 1
        // tiles; pixel (10,10) is map (115,877), 147 below the top in row 1, and pixel (200,100)
        // is (400,742), column 1, row 2.
        BufferedImage resampled = tiles.getMapImage(view(tiles, 100, 700, 484, 892, 256, 128,
                ReturnType.BUFFEREDIMAGE), PNG).image;
        assertEquals(256, resampled.getWidth());
        assertColour(resampled, 10, 10, colour(0, 1, 1));
        assertColour(resampled, 200, 100, colour(1, 2, 1));
    }

    @Test
    public void tiledProviderResamplesWhileAnotherRequestRuns() {
        // tiles black left of x = 200 and red from there; an aligned request runs while the first one draws
        BufferedImage stripes = new BufferedImage(256, 128, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = stripes.getGraphics();
        graphics.setColor(java.awt.Color.RED);
        graphics.fillRect(200, 0, 56, 128);
        // Lets only the first generateBigImage call start the nested request, so the nested
        // request does not start yet another one.
        AtomicBoolean started = new AtomicBoolean();
        Tiles striped = new Tiles(tiles.getMapProviderSetting()) {
            @Override
            protected AtomicBoolean generateBigImage(TileImageDrawer drawer, TileImagePrameter[] execList) {
                if (started.compareAndSet(false, true)) {
                    // An aligned 256 × 128 request at resolution 1 on a second thread; join makes
                    // it finish before the first request draws its own tiles.
                    Thread other = new Thread(() -> outputImage(view(this, 0, 896, 256, 1024, 256, 128, null), PNG, 1));
                    other.start();
                    try {
                        other.join();
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                }
                for (TileImagePrameter p : execList) {
                    drawer.draw(p, stripes);
                }
                return new AtomicBoolean(true);
            }
        };
        // resolution 0.9 is drawn from the tile of resolution 1 and scaled: the red edge moves to x = 222
        BufferedImage image = striped.outputImage(view(striped, 0, 908.8, 230.4, 1024, 256, 128, null), PNG, 0.9);
        // 0..230.4 on 256 pixels and 908.8..1024 on 128 pixels are both 0.9 per pixel; pixel 210
        // lies left of the scaled edge at 222 and pixel 230 lies right of it.
        assertColour(image, 210, 64, new Color(0, 0, 0));
        assertColour(image, 230, 64, new Color(255, 0, 0));
    }

    @Test
    public void tiledProviderOverview() {
        // An overview of the whole map at 128 pixels square.
        MapParameter param = view(tiles, 0, 0, 1024, 1024, 128, 128, null);
        String url = tiles.getOverview(param, PNG).imageUrl;
        // Overviews are cached under temp in a directory named after the map and the viewer size.
        assertTrue(url, url.startsWith(SITE + "temp/Tiles_128x128/"));
    }

    @Test
    public void tiledProviderClearsTheCacheOfAMap() {
        // A URL result is cached under temp/Tiles_512x256 in the output path.
        String url = tiles.getMapImage(view(tiles, 0, 768, 512, 1024, 512, 256, ReturnType.URL), PNG).imageUrl;
        assertTrue(url, url.startsWith(SITE + "temp/Tiles_512x256/"));
        File cache = new File(output, "temp/Tiles_512x256");
        assertTrue(cache.isDirectory());
        // A copy of the default option with transparency on, which is cached in a separate
        // directory ending in _t.
        ImageOutputOption transparent = new ImageOutputOption(PNG);
        transparent.transparent = true;
        tiles.getMapImage(view(tiles, 0, 768, 512, 1024, 512, 256, ReturnType.URL), transparent);
        File transparentCache = new File(output, "temp/Tiles_512x256_t");
        assertTrue(transparentCache.isDirectory());
        // Clearing the map's cache with a null second argument removes both the opaque and the
        // transparent directory.
        tiles.clearCache("Tiles", null);
        assertFalse(cache.exists());
        assertFalse(transparentCache.exists());
    }
}
