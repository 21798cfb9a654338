/*
 * Builds map images by stitching fixed-size tiles that subclasses supply, and adds helpers for
 * HTTP requests and for turning a resolution into a scale. A setting, given to the constructor or
 * through setProviderContext, goes through applySetting: it validates the setting, registers the
 * instance with the shared ehcache tile cache, loads metadata, default parameters and map names
 * from abstract hooks, and marks the provider initialized only at the end. getMapImage normalizes
 * and rectifies a request. outputImage then lists the tile indices the view covers and draws them
 * onto one canvas using a static thread pool; each task takes tile bytes from the cache or from
 * getTileImageStream. The result is written as a PNG file named by ImageCacheHelper and reused
 * while that file exists. The tile cache is reference-counted across instances, and query,
 * measure, overview, resource and cache-clearing operations throw UnsupportedOperationException.
 */
package com.torrerio.services.components.spi;

import ch.qos.cal10n.IMessageConveyor;
import ch.qos.cal10n.MessageConveyor;

import com.torrerio.services.components.commontypes.Color;
import com.torrerio.services.components.commontypes.Geometry;
import com.torrerio.services.components.commontypes.ImageOutputOption;
import com.torrerio.services.components.commontypes.Layer;
import com.torrerio.services.components.commontypes.MapImage;
import com.torrerio.services.components.commontypes.MapParameter;
import com.torrerio.services.components.commontypes.MeasureParameter;
import com.torrerio.services.components.commontypes.MeasureResult;
import com.torrerio.services.components.commontypes.OutputFormat;
import com.torrerio.services.components.commontypes.Overview;
import com.torrerio.services.components.commontypes.Point2D;
import com.torrerio.services.components.commontypes.QueryParameterSet;
import com.torrerio.services.components.commontypes.QueryResult;
import com.torrerio.services.components.commontypes.Rectangle;
import com.torrerio.services.components.commontypes.Rectangle2D;
import com.torrerio.services.components.commontypes.RectifyType;
import com.torrerio.services.components.commontypes.ResourceParameter;
import com.torrerio.services.components.commontypes.ReturnType;
import com.torrerio.services.components.commontypes.SpatialQueryMode;
import com.torrerio.services.components.commontypes.Unit;
import com.torrerio.services.components.spi.resource.ARMPResource;
import com.torrerio.services.rest.util.JsonConverter;
import com.torrerio.services.util.ResourceManager;
import com.torrerio.services.util.Tool;
import com.torrerio.services.util.cache.ImageCacheHelper;
import com.torrerio.services.util.cache.ImageCacheHelperImpl;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.locks.ReentrantLock;

import javax.imageio.ImageIO;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;

import org.apache.commons.io.IOUtils;
import org.slf4j.cal10n.LocLogger;
import org.slf4j.cal10n.LocLoggerFactory;

/**
 * 基于REST的地图服务提供者抽象类
 * <p>
 * 子类继承该抽象类需要实现的抽象接口：
 * <ul>
 * <li>{@link #loadMetaData() }</li>
 * <li>{@link #initDefaultMapParameter() }</li>
 * <li>{@link #checkSetting(MapProviderSetting) }</li>
 * <li>{@link #initSupportedMapNames() }</li>
 * <li>{@link #getTileImageStream(MapParameter, ImageOutputOption, int, int, double) }</li>
 * <li>{@link #getSupportResolutions() }</li>
 * <li>{@link #getTileOrigin() } </li>
 * </ul>
 */
public abstract class AbstractRestMapProvider implements Disposable, MapProvider, ProviderContextAware {
    public static final String QUESTION_MARK = "?";

    public static final String LINK_MARK = "&";

    public static final String URL_ENCODE = "UTF-8";

    /**
     * Absolute tolerance used by isResolutionEquals; two resolutions closer than 0.000001 count as
     * the same zoom level.
     */
    public static final double RESOLUTION_PRECESION = 1e-6;

    /**
     * Tile width in pixels; times a resolution in map units per pixel it gives a tile's ground
     * width, e.g. 256 × 0.01 = 2.56 units, and it sizes the viewer of each tile request.
     */
    public int tileCols = 256;

    /**
     * Tile height in pixels, used like tileCols for the vertical axis.
     */
    public int tileRows = 256;

    protected int defaultDPI = 96;

    private JsonConverter jsonConverter = new JsonConverter();

    /**
     * 资源化消息接口
     */
    private static IMessageConveyor messageConveyor = new MessageConveyor(Locale.getDefault());

    private static LocLoggerFactory locLoggerFactory = new LocLoggerFactory(messageConveyor);

    /**
     * 日志记录接口
     */
    protected static final LocLogger logger = locLoggerFactory.getLocLogger(AbstractRestMapProvider.class);

    /**
     * Set to true only as the last step of applySetting, so a setting that fails any step leaves
     * the provider rejecting calls through checkInitialized.
     */
    private boolean initialized = false;

    /**
     * Default parameters per map name, filled from initDefaultMapParameter; getMapImage rectifies
     * requests against them and outputImage uses their bounds to drop tiles outside the map.
     */
    private Map<String, MapParameter> defaultMapParameters;

    /**
     * Map names accepted by getMapImage and getDefaultMapParameter; getNames hands out copies of
     * this list.
     */
    private List<String> supportedMapNames;

    private ImageCacheHelper cacheHelper;

    private MapProviderSetting mapProviderSetting;

    /**
     * 资源管理类
     */
    private static ResourceManager resourceManager = new ResourceManager("com.torrerio.services.providers.ARMPResource");

    /**
     * Static, so every provider instance shares these 20 worker threads for fetching and drawing
     * tiles.
     */
    private static ExecutorService tileExecutor = Executors.newFixedThreadPool(20);

    /**
     * When false, a cached tile is reused only if the request has cacheEnabled set; otherwise the
     * tile is fetched again.
     */
    private boolean useTileImage = true;

    private CacheManager cacheManager;

    private Cache tileCache;

    protected static final String CACHEKEY = "TileCache";

    // 共用 TileCache 的提供者个数
    private static int tileCacheUsers = 0;

    /**
     * Marks whether this instance is counted in tileCacheUsers, so repeated applySetting calls
     * count it once and dispose releases it once; it is read and written under the class lock.
     */
    private boolean tileCacheHeld = false;

    /**
     * Applies the setting at once, so construction either returns an initialized provider or
     * throws.
     */
    public AbstractRestMapProvider(MapProviderSetting setting) {
        applySetting(setting);
    }

    /**
     * Leaves the provider uninitialized until setProviderContext supplies a setting.
     */
    public AbstractRestMapProvider() {
    }

    @Override
    public void setProviderContext(ProviderContext context) {
        // A missing or wrongly typed config is only logged; the provider then stays uninitialized
        // and later public calls throw IllegalStateException.
        Object setting = context.getConfig(MapProviderSetting.class);

        if (setting instanceof MapProviderSetting) {
            applySetting((MapProviderSetting) setting);
        } else {
            logger.error(ARMPResource.INVALID_CONFIG_TYPE);
        }
    }

    /**
     * 校验服务是否初始化
     */
    private void checkInitialized() {
        if (!initialized) {
            throw new IllegalStateException(resourceManager.getMessage(ARMPResource.NOT_INITED));
        }
    }

    /**
     * 加载设置
     * <p>
     * 1 加载配置文件 <br>
     * 2 初始化默认地图参数<br>
     * 3 获取地图名称<br>
     * 4 设置图片缓存工具
     * 
     * @param setting 提供者设置信息
     */
    private void applySetting(MapProviderSetting setting) {
        // Validation runs before any field is set, so a rejected setting changes nothing.
        checkSetting(setting);
        this.mapProviderSetting = setting;
        // Only the extended setting type can switch tile reuse off; any other setting keeps
        // useTileImage true.
        if (setting instanceof AbstractRestMapProviderSetting
                && !((AbstractRestMapProviderSetting) setting).isUseTileImage()) {
            this.useTileImage = false;
        }
        // Registers this instance as a tile cache user before the hooks below run, so it stays
        // counted even if a later step throws.
        initCache();

        // The boolean result is not checked; a hook that fails has to throw to stop
        // initialization.
        loadMetaData();

        Map<String, MapParameter> parameters = initDefaultMapParameter();

        if (parameters == null) {
            throw new IllegalStateException(resourceManager.getMessage(
                    ARMPResource.ABSTRACTRESTMAPPROVIDER_INIT_INITMAPSTATUS_FAILED, getClass().toString()));
        }

        // Copied into new collections, so later changes to the map and list the hooks returned do
        // not reach this provider.
        defaultMapParameters = new HashMap<String, MapParameter>();
        defaultMapParameters.putAll(parameters);

        List<String> mapNames = initSupportedMapNames();
        if (mapNames == null) {
            throw new IllegalStateException(resourceManager.getMessage(
                    ARMPResource.ABSTRACTRESTMAPPROVIDER_INIT_INITMAPLIST_FAILED, getClass().toString()));
        }
        supportedMapNames = new ArrayList<String>();
        supportedMapNames.addAll(mapNames);
        initImageCacheHelper(setting);

        initialized = true;
    }

    private void initCache() {
        // A classpath ehcache.xml, found through the thread's context class loader, takes priority
        // over the default cache manager configuration.
        URL ehcacheURL = Thread.currentThread().getContextClassLoader().getResource("ehcache.xml");

        if (ehcacheURL != null) {
            cacheManager = CacheManager.create(ehcacheURL);
        } else {
            cacheManager = CacheManager.getInstance();
        }

        tileCache = cacheManager.getCache(CACHEKEY);
        // Without a configured TileCache a fallback is built: at most 10 tiles in memory and
        // 100000 on disk, never expiring, evicting the least frequently used, and not kept across
        // restarts.
        if (tileCache == null) {
            tileCache = new Cache(CACHEKEY, 10, true, true, 0, 0);
            CacheConfiguration cacheConfig = tileCache.getCacheConfiguration();
            cacheConfig.setName(CACHEKEY);
            cacheConfig.setMaxElementsInMemory(10);
            cacheConfig.setMaxElementsOnDisk(100000);
            cacheConfig.setEternal(true);
            cacheConfig.setOverflowToDisk(true);
            cacheConfig.setDiskPersistent(false); // 在内存中缓存，不持久化
            cacheConfig.setDiskExpiryThreadIntervalSeconds(300);
            cacheConfig.setMemoryStoreEvictionPolicy("LFU");
            cacheManager.addCache(tileCache);
        }
        // tileCacheUsers is static and shared by all instances, so it is updated under the class
        // lock, the same lock dispose takes.
        synchronized (AbstractRestMapProvider.class) {
            if (!tileCacheHeld) {
                tileCacheHeld = true;
                tileCacheUsers++;
            }
        }
    }

    /**
     * 获取元数据信息
     * 
     * @return 是否成功
     */
    protected abstract boolean loadMetaData();

    /**
     * 初始化支持地图名称
     * 
     * @return 支持地图名称列表
     */
    protected abstract List<String> initSupportedMapNames();

    /**
     * 校验设置
     * 
     * @param setting 提供者设置信息
     */
    protected abstract void checkSetting(MapProviderSetting setting);

    /**
     * @see com.torrerio.services.components.spi.MapProvider#getDefaultMapParameter(String)
     */
    @Override
    public MapParameter getDefaultMapParameter(String name) {
        MapParameter pMapParam = null;
        // A null name is rejected and an unsupported name yields null; a supported name yields a
        // new MapParameter built from the stored default, not the stored instance.
        if (name == null) {
            throw new IllegalArgumentException(resourceManager.getMessage(ARMPResource.NULL_MAPPARAMETER));
        }

        if (!this.supportedMapNames.contains(name)) {
            return pMapParam;
        }

        MapParameter defaultParam = defaultMapParameters.get(name);
        pMapParam = new MapParameter(defaultParam);
        return pMapParam;
    }

    /**
     * 子类可以重写该方法 实现具体的地图参数初始化
     * 
     * @return Map<String,MapParameter>
     */
    protected abstract Map<String, MapParameter> initDefaultMapParameter();

    /**
     * 矫正视图区域边界
     * <p>
     * 根据地图显示比例计算实际需要显示的范围
     * 
     * @param parameter 地图参数
     * @return 是否成功
     */
    protected boolean rectifyViewBoundsAndViewer(MapParameter parameter) {
        // Makes both axes use the same resolution by widening the bounds on the axis with the
        // smaller one, centered on parameter.center. Example: bounds 200 × 100 on a 100 × 100
        // viewer give xResolution 2 and yResolution 1, so the height grows to 2 × 100 = 200, half
        // above and half below center.y.
        double xResolution = parameter.viewBounds.width() / parameter.viewer.getWidth();
        double yResolution = parameter.viewBounds.height() / parameter.viewer.getHeight();
        if (xResolution > yResolution) {
            double boundsHeight = xResolution * parameter.viewer.getHeight();
            parameter.viewBounds.leftBottom.y = parameter.center.y - boundsHeight / 2;
            parameter.viewBounds.rightTop.y = parameter.center.y + boundsHeight / 2;
        } else {
            double boundsWidth = yResolution * parameter.viewer.getWidth();
            parameter.viewBounds.leftBottom.x = parameter.center.x - boundsWidth / 2;
            parameter.viewBounds.rightTop.x = parameter.center.x + boundsWidth / 2;
        }
        return true;
    }

    /**
     * @see MapProvider#getMapImage(MapParameter, ImageOutputOption)
     */
    @Override
    public MapImage getMapImage(MapParameter parameter, ImageOutputOption option) {
        // Fails fast if applySetting has not completed.
        checkInitialized();
        // Works on a validated copy; the caller's parameter is still read below for name,
        // rectifyType, returnType and layers.
        MapParameter param = normalizeParameter(parameter);
        String name = parameter.name;

        if (!this.supportedMapNames.contains(name)) {
            throw new IllegalArgumentException(resourceManager.getMessage(ARMPResource.MAP_NOTEXIST, name));
        }

        MapParameter defaultParam = getDefaultMapParameter(name);
        ImageOutputOption pOption = normalizeOption(option);
        // Adjusts the copy against the map defaults by the caller's rectify type before the
        // resolution is derived from it.
        param.rectify(defaultParam, parameter.rectifyType);
        // 处理完毕之后计算resolution
        int columns = param.viewer.getWidth();
        // Resolution is map units per pixel across the width, e.g. a view 1000 units wide on a 500
        // pixel viewer gives 2.
        double resolution = param.viewBounds.width() / columns;
        MapImage result = new MapImage();
        result.mapParam = param;
        // The cache file name depends on the rectified parameter and the normalized option, so a
        // repeated request maps to the same file and skips rendering.
        String fileName = getCacheHelper().getImageFileName(param, pOption);
        File file = new File(fileName);
        if (!file.exists()) {
            outputImage(param, pOption, resolution, fileName);
        }
        // 处理返回类型
        if (null != parameter.returnType) {
            // FILEURI returns the local absolute path and any other non-null type returns the URL
            // the cache helper derives from the path; a null type leaves imageUrl unset.
            if (parameter.returnType.equals(ReturnType.FILEURI)) {
                result.imageUrl = file.getAbsolutePath();
            } else {
                result.imageUrl = getCacheHelper().pathToUrl(fileName);
            }
        }
        // This check reads the copy, and BINARY overrides the URL choice above.
        if (ReturnType.BINARY.equals(param.returnType)) {
            // 处理返回图片的二进制流数据
            result.imageData = getMapImageData(fileName);
            // 当返回图片二进制数据时默认文件上次修改时间为当前时间
            result.lastModified = System.currentTimeMillis();
            // 当返回图片二进制数据时不支持返回图片的Url地址
            result.imageUrl = null;
        }

        // The result's layer list is rebuilt from the caller's layers, copying each one and
        // skipping null entries.
        result.mapParam.layers = new ArrayList<Layer>();
        if (parameter.layers != null) {
            for (int i = 0; i < parameter.layers.size(); i++) {
                Layer parameterLayer = parameter.layers.get(i);
                if (parameterLayer != null) {
                    result.mapParam.layers.add(parameterLayer.copy());
                }
            }
        }

        return result;

    }

    /**
     * 按瓦片拼接输出地图图片
     * 
     * @param param 地图参数
     * @param option 输出图片参数
     * @param resolution 视图分辨率
     * @param fileName 文件路径
     */
    protected void outputImage(MapParameter param, ImageOutputOption option, double resolution, String fileName) {
        // 检查文件是否存在,已经存在则不需再次生成
        if (new File(fileName).exists()) {
            return;
        }

        // An unsupported resolution is replaced by the nearest supported one not above it, so
        // tiles come from an existing zoom level and are scaled to the view resolution when drawn.
        boolean isResolutionSupported = isResolutionSupported(resolution);
        double pResolution = resolution;
        if (!isResolutionSupported) {
            pResolution = findSupportedResolution(resolution);
        }

        String name = param.name;
        MapParameter defaultParam = this.defaultMapParameters.get(name);

        // Three corners are enough: left-top and right-top give the column range, and right-top
        // and right-bottom give the row range, since rows grow downward from the origin.
        Point2D tileOrigin = getTileOrigin();
        Point2D leftTop = new Point2D(param.viewBounds.getLeft(), param.viewBounds.getTop());
        Point2D rightTop = new Point2D(param.viewBounds.getRight(), param.viewBounds.getTop());
        Point2D rightBottom = new Point2D(param.viewBounds.getRight(), param.viewBounds.getBottom());

        // Example with origin (-180, 90), resolution 0.01 and 256-pixel tiles: a view from x -175
        // to -170 spans columns 1 to 3, because 5 / 2.56 and 10 / 2.56 truncate to 1 and 3.
        TileIndex leftTopIndex = getTileIndex(leftTop, pResolution, tileOrigin);
        TileIndex rightTopIndex = getTileIndex(rightTop, pResolution, tileOrigin);
        TileIndex rightBottomIndex = getTileIndex(rightBottom, pResolution, tileOrigin);

        List<TileIndex> tileIndexList = new ArrayList<TileIndex>();
        for (int i = leftTopIndex.colIndex; i <= rightTopIndex.colIndex; i++) {
            for (int j = rightTopIndex.rowIndex; j <= rightBottomIndex.rowIndex; j++) {
                TileIndex tileIndex = new TileIndex();
                tileIndex.colIndex = i;
                tileIndex.rowIndex = j;
                // Tiles that only touch or miss the map's default bounds are skipped, because
                // intersect treats an overlap with no width or no height as none.
                if (isTileInBounds(tileIndex, pResolution, defaultParam.bounds)) {
                    tileIndexList.add(tileIndex);
                }
            }
        }

        // One count per listed tile, and each task counts down in a finally block, so await
        // returns even when a task fails. With no tiles the count starts at zero and an empty
        // transparent canvas is written.
        CountDownLatch countDownLatch = new CountDownLatch(tileIndexList.size());

        // 以视图范围的大小创建新的画布
        BufferedImage buffer =
                new BufferedImage(param.viewer.getWidth(), param.viewer.getHeight(), BufferedImage.TYPE_INT_ARGB);
        // Every task draws through this single Graphics, which is why the tasks synchronize on it.
        Graphics graphics = buffer.getGraphics();
        List<Future<?>> tasks = new ArrayList<Future<?>>();
        for (TileIndex tileIndex : tileIndexList) {
            // Each tile request copies the view parameter and shrinks it to one tile: a tileCols ×
            // tileRows viewer over the tile's own geographic bounds, rectified by those bounds,
            // with caching enabled.
            MapParameter tileParam = new MapParameter(param);

            tileParam.viewer = new Rectangle(0, 0, tileCols, tileRows);

            tileParam.viewBounds = getTileBounds(pResolution, tileIndex.colIndex, tileIndex.rowIndex, getTileOrigin());

            tileParam.rectifyType = RectifyType.BYVIEWBOUNDS;

            tileParam.rectify(defaultParam, RectifyType.BYVIEWBOUNDS);
            tileParam.center = tileParam.viewBounds.center();
            tileParam.cacheEnabled = true;
            // After the task strips its directory part, this name becomes the tile's key in the
            // tile cache.
            String tileFileName = this.cacheHelper.getImageFileName(tileParam, option);
            OutputTileImageThread thread =
                    new OutputTileImageThread(tileParam, option, tileIndex.colIndex, tileIndex.rowIndex, pResolution,
                            tileFileName, countDownLatch, resolution, graphics, param);
            tasks.add(tileExecutor.submit(thread));
        }

        try {
            // Waiting on the latch and then on every future makes a failed task surface here as an
            // ExecutionException.
            countDownLatch.await();
            for (Future<?> task : tasks) {
                task.get();
            }
        } catch (InterruptedException e) {
            logger.warn(e.getMessage(), e);
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            // 有瓦片未能取得，不输出残缺的图片
            throw new IllegalStateException(e.getCause().getMessage(), e.getCause());
        }
        // After a completed await the count is zero, so the image is written once every tile has
        // been drawn.
        if (countDownLatch.getCount() == 0) {
            outputImageToFile(fileName, buffer);
        }
    }

    private double findSupportedResolution(double resolution) {
        // Sorts ascending and returns the largest supported resolution below the requested one, or
        // the smallest if none is below; the sort works in place on the array the subclass
        // returns. Example: {4, 2, 1} and request 3 sort to {1, 2, 4}, take 1, then 2, stop at 4
        // and return 2; a request of 0.5 returns 1.
        double[] resolutions = this.getSupportResolutions();
        Arrays.sort(resolutions);
        double result = resolutions[0];
        for (double tileResolution : resolutions) {
            if (tileResolution >= resolution) {
                break;
            }
            result = tileResolution;
        }
        return result;
    }

    /**
     * 判断请求的分辨率时候在支持分辩率之内
     * <p>
     * 
     * @param resolution 视图分辨率
     * @return 该分辨率是否有对应的缩放级别
     */
    protected boolean isResolutionSupported(double resolution) {
        double[] resolutions = getSupportResolutions();
        // Without a list of resolutions every resolution is accepted, and tiles are requested at
        // the view resolution itself.
        if (null == resolutions || 0 == resolutions.length) {
            return true;
        }

        boolean isSupported = false;

        for (double dResolution : resolutions) {
            if (isResolutionEquals(dResolution, resolution)) {
                isSupported = true;
                break;
            }
        }
        return isSupported;
    }

    /**
     * True when the tile's bounds overlap the given bounds with a positive area.
     */
    private boolean isTileInBounds(TileIndex tileIndex, double resolution, Rectangle2D bounds) {
        boolean inBounds = false;
        Rectangle2D tileBounds = getTileBounds(resolution, tileIndex.colIndex, tileIndex.rowIndex, getTileOrigin());
        Rectangle2D intersection = intersect(tileBounds, bounds);
        if (intersection != null) {
            inBounds = true;
        }
        return inBounds;
    }

    /**
     * 获取瓦片的左上角坐标
     * 
     * @return 瓦片的左上角地理坐标
     */
    protected abstract Point2D getTileOrigin();

    /**
     * 输出图片流到本地文件
     * 
     * @param fullPath 文件全路径
     * @param image 输出图片缓存
     */
    protected void outputImageToFile(String fullPath, BufferedImage image) {
        FileOutputStream fos = null;

        try {
            File file = new File(fullPath);
            File parent = file.getParentFile();

            // If the directory cannot be created, the method returns without writing and without
            // logging.
            if (parent != null && !parent.exists()) {
                if (!parent.mkdirs()) {
                    return;
                }
            }

            // createNewFile succeeds only when the file did not exist yet, so a file another
            // request already created is left untouched and nothing is written.
            if (file.createNewFile()) {
                fos = new FileOutputStream(fullPath);
                ImageIO.write(image, "png", fos);
            }

        } catch (FileNotFoundException e) {
            logger.warn(resourceManager.getMessage(ARMPResource.FILE_NOT_FOUND, fullPath), e);
        } catch (IOException e) {
            logger.warn(resourceManager.getMessage(ARMPResource.WRITEFILE_IO_EXCEPTION, fullPath), e);
        } finally {
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    logger.warn(resourceManager.getMessage(ARMPResource.CLOSE_FILESTREAM_ERROR, fullPath), e);
                }
            }
        }
    }

    /**
     * 输出图片流到本地文件
     * 
     * @param is 图片流
     * @param fullPath 文件全路径
     * @return 成功 true；失败 false
     */
    protected boolean outputStreamToFile(InputStream is, String fullPath) {
        FileOutputStream fos = null;
        boolean success = true;
        try {
            fos = new FileOutputStream(fullPath);
            IOUtils.copy(is, fos);
        } catch (IOException e) {
            logger.warn(resourceManager.getMessage(ARMPResource.FILE_NOT_FOUND, fullPath), e);
            success = false;
        } finally {
            // The input stream is closed in every case, so the caller must not reuse it.
            closeInputStream(is);
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                logger.warn(resourceManager.getMessage(ARMPResource.CLOSE_FILESTREAM_ERROR, fullPath), e);
                // A failed close makes the result false even after a successful copy.
                return false;
            }
        }

        return success;
    }

    /**
     * 获取指定瓦片索引的图片流
     * 
     * @param param 地图参数
     * @param option 输出的图片的配置信息
     * @param colIndex 列索引
     * @param rowIndex 行索引
     * @param resolution 分辩率
     * @return 图片流
     */
    protected abstract InputStream getTileImageStream(MapParameter param, ImageOutputOption option, int colIndex,
            int rowIndex, double resolution);

    private void closeInputStream(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                logger.warn(resourceManager.getMessage("BingMapsMapProvider.outputToFile.closeInputStream.error"), e);
            }
        }
    }

    /**
     * 获得地理坐标对应的瓦片索引
     * 
     * @param point 地理坐标点
     * @param resoution 当前地理坐标对应的分辨率
     * @param tileOrigin 瓦片起点坐标
     * @return 瓦片
     */
    protected TileIndex getTileIndex(Point2D point, double resoution, Point2D tileOrigin) {
        Point2D _tileOrigin = new Point2D(tileOrigin);

        double tileWidth = tileCols * resoution;
        double tileHeight = tileRows * resoution;

        // Columns count rightward and rows downward from the origin, both truncated to int; a
        // point 5 units right of and 5 units below an origin, with 2.56-unit tiles, lands in
        // column 1, row 1.
        int posX = (int) ((point.x - _tileOrigin.x) / tileWidth);
        int posY = (int) ((_tileOrigin.y - point.y) / tileHeight);

        TileIndex tileIndex = new TileIndex();
        tileIndex.colIndex = posX;
        tileIndex.rowIndex = posY;
        return tileIndex;
    }

    /**
     * 根据分辨率，索引获取瓦片地理坐标范围
     * 
     * @param resolution 视图分辨率
     * @param colIndex 列索引
     * @param rowIndex 行索引
     * @param tileOrigin 瓦片起点坐标
     * @return 瓦片地理坐标范围
     */
    protected Rectangle2D getTileBounds(double resolution, int colIndex, int rowIndex, Point2D tileOrigin) {
        // Inverse of getTileIndex: with origin (-180, 90), resolution 0.01 and 256-pixel tiles,
        // column 1 row 1 spans x -177.44 to -174.88 and y 84.88 to 87.44.
        double tileWidth = tileCols * resolution;
        double tileHeight = tileRows * resolution;

        double left = tileOrigin.x + (colIndex) * tileWidth;
        double right = left + tileWidth;
        double top = tileOrigin.y - (rowIndex * tileHeight);
        double bottom = top - tileHeight;

        return new Rectangle2D(left, bottom, right, top);
    }

    /**
     * 初始化图片缓存助手对象
     * 
     * @param setting 提供者设置信息
     */
    private void initImageCacheHelper(MapProviderSetting setting) {
        // With a null setting no helper is created, and getCacheHelper then returns null.
        if (setting != null) {
            // 获取图片输出路径

            String outputPath = setting.getOutputPath();
            String outputSite = setting.getOutputSite();
            if (null == outputPath || null == outputSite) {
                throw new IllegalArgumentException("Illegal cache path!");
            }
            outputPath = new File(outputPath).getAbsolutePath();
            // The {ip} placeholder in the site address is replaced by the local host IP from Tool
            // before the helper is built.
            outputSite = outputSite.replace("{ip}", Tool.getLocalHostIP());
            cacheHelper = new ImageCacheHelperImpl(outputPath, outputSite);
        }
    }

    /**
     * Reads the whole file into memory; a read failure raises ServiceRuntimeException and a close
     * failure raises IllegalStateException.
     */
    protected byte[] getMapImageData(String path) {
        byte[] buffer = null;
        InputStream bis = null;
        try {
            bis = new FileInputStream(path);

            buffer = IOUtils.toByteArray(bis);
        } catch (IOException e) {
            throw new ServiceRuntimeException(resourceManager.getMessage(ARMPResource.IO_EXCEPTION, path), e);
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    throw new IllegalStateException(resourceManager.getMessage(ARMPResource.IO_EXCEPTION, path), e);
                }
            }
        }
        return buffer;
    }

    /**
     * 给图片选项imageOutputOption设置默认值
     * 
     * @param option 图片输出的配置信息
     * @return ImageOutputOption
     */
    private ImageOutputOption normalizeOption(ImageOutputOption option) {
        // Returns a copy with a white background when none is set and PNG when the format is
        // missing or DEFAULT; a null option is rejected.
        if (option == null) {
            throw new IllegalArgumentException(resourceManager.getMessage(ARMPResource.NULL_MAPPARAMETER));
        }
        ImageOutputOption optionCopy = new ImageOutputOption(option);
        if (optionCopy.backColor == null) {
            optionCopy.backColor = new Color(255, 255, 255);
        }

        if (option.format == null || OutputFormat.DEFAULT.equals(option.format)) {
            optionCopy.format = OutputFormat.PNG;
        }

        return optionCopy;
    }

    /**
     * 对viewbounds ,viewer, center参数进行判空和比例统一
     * 
     * @param param 地图参数
     * @return 地图参数
     */
    private MapParameter normalizeParameter(MapParameter param) {
        if (param == null) {
            throw new IllegalArgumentException(resourceManager.getMessage(ARMPResource.NULL_MAPPARAMETER));
        }

        // getNames also checks initialization, so before setup this fails with
        // IllegalStateException.
        if (!getNames().contains(param.name)) {
            throw new IllegalArgumentException(resourceManager.getMessage(ARMPResource.MAP_NAME_NOT_EXIST, param.name));
        }

        if (param.viewer == null || !param.viewer.isValid()) {
            throw new IllegalArgumentException(resourceManager.getMessage(ARMPResource.MAP_NAME_NOT_EXIST, param.name));
        }

        if (param.rectifyType == null) {
            throw new IllegalArgumentException(
                    resourceManager.getMessage(ARMPResource.NULL_RECTIFYTYPEOFMAPPARAMETER));
        }

        // getMapImage rectifies this new MapParameter, not the caller's instance.
        return new MapParameter(param);
    }

    /**
     * @see MapProvider#getMapParameter(String)
     */
    @Override
    public MapParameter getMapParameter(String name) {
        // Same result as getDefaultMapParameter: null for an unsupported name.
        return getDefaultMapParameter(name);
    }

    /**
     * @see MapProvider#getOverview(MapParameter, ImageOutputOption)
     */
    @Override
    public Overview getOverview(MapParameter parameter, ImageOutputOption options) {
        // This base class always throws here; a subclass has to override the method to offer
        // overviews.
        throw new UnsupportedOperationException(
                resourceManager.getMessage(ARMPResource.ABSTRACTRESTMAPPROVIDER_GETOVERVIEW_NOTSUPPORTED));
    }

    /**
     * @see MapProvider#viewEntire(String, MapParameter, ImageOutputOption)
     */
    @Override
    public MapImage viewEntire(String layerName, MapParameter parameter, ImageOutputOption options) {
        checkInitialized();
        // Layers come from the map defaults, not from the caller's parameter.
        MapParameter defaultParam = getDefaultMapParameter(parameter.name);

        List<Layer> layers = defaultParam.layers;

        // Starts inverted, with the min corner at +MAX and the max corner at -MAX, so the first
        // layer's extent replaces it in the min/max comparisons below.
        Rectangle2D bounds = new Rectangle2D(Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);

        for (Layer layer : layers) {
            // A layer whose name equals layerName replaces whatever was merged so far and ends the
            // loop; without a match the result is the union of all layers. Example: [0,0,10,10]
            // and [5,-5,20,8] merge to [0,-5,20,10].
            if (layer.name.equals(layerName)) {
                bounds = new Rectangle2D(layer.bounds);
                break;
            }

            // 这里直接进行合并图层图层
            Rectangle2D layerBounds = layer.bounds;
            if (bounds.leftBottom.x > layerBounds.leftBottom.x) {
                bounds.leftBottom.x = layerBounds.leftBottom.x;
            }

            if (bounds.leftBottom.y > layerBounds.leftBottom.y) {
                bounds.leftBottom.y = layerBounds.leftBottom.y;
            }

            if (bounds.rightTop.x < layerBounds.rightTop.x) {
                bounds.rightTop.x = layerBounds.rightTop.x;
            }

            if (bounds.rightTop.y < layerBounds.rightTop.y) {
                bounds.rightTop.y = layerBounds.rightTop.y;
            }
        }

        MapParameter pParameter = new MapParameter(parameter);
        pParameter.viewBounds = bounds;

        // A null layer name means the whole map: the view bounds come from the parameter's own
        // bounds instead.
        if (layerName == null) {
            pParameter.viewBounds = new Rectangle2D(pParameter.bounds);
        }

        // The computed extent is passed with rectify type BYVIEWBOUNDS and rendered through the
        // normal getMapImage path.
        pParameter.rectifyType = RectifyType.BYVIEWBOUNDS;

        return getMapImage(pParameter, options);
    }

    /**
     * @see MapProvider#getNames()
     */
    @Override
    public List<String> getNames() {
        // Returns a copy, so callers cannot change the supported names; throws before
        // initialization.
        checkInitialized();
        List<String> names = new ArrayList<String>();
        names.addAll(supportedMapNames);
        return names;
    }

    /**
     * @see MapProvider#findNearest(String, Geometry, double, QueryParameterSet)
     */
    @Override
    public QueryResult findNearest(String name, Geometry geometry, double maxdistance, QueryParameterSet parameterset) {
        throw new UnsupportedOperationException(
                resourceManager.getMessage(ARMPResource.ABSTRACTRESTMAPPROVIDER_FINDNEAREST_NOTSUPPORTED));
    }

    /**
     * @see MapProvider#getResource(String, ResourceParameter)
     */
    @Override
    public String getResource(String name, ResourceParameter parameter) {
        throw new UnsupportedOperationException(
                resourceManager.getMessage(ARMPResource.ABSTRACTRESTMAPPROVIDER_GETRESOURCE_NOTSUPPORTED));
    }

    /**
     * @see MapProvider#measureArea(String, Point2D[], MeasureParameter)
     */
    @Override
    public MeasureResult measureArea(String name, Point2D[] points, MeasureParameter option) {
        throw new UnsupportedOperationException(
                resourceManager.getMessage(ARMPResource.ABSTRACTRESTMAPPROVIDER_MEASUREAREA_NOTSUPPORTED));
    }

    /**
     * @see MapProvider#measureDistance(String, Point2D[], MeasureParameter)
     */
    @Override
    public MeasureResult measureDistance(String name, Point2D[] points, MeasureParameter option) {
        throw new UnsupportedOperationException(
                resourceManager.getMessage(ARMPResource.ABSTRACTRESTMAPPROVIDER_MEASUREDISTANCE_NOTSUPPORTED));
    }

    /**
     * @see MapProvider#queryByDistance(String, Geometry, double, QueryParameterSet)
     */
    @Override
    public QueryResult queryByDistance(String name, Geometry geometry, double maxdistance,
            QueryParameterSet parameterset) {
        throw new UnsupportedOperationException(
                resourceManager.getMessage(ARMPResource.ABSTRACTRESTMAPPROVIDER_QUERYBYDISTANCE_NOTSUPPORTED));
    }

    /**
     * Static helper for subclasses: throws IllegalArgumentException naming the parameter when it
     * is null.
     */
    protected static void checkParameterNull(Object param, String paramName) {
        if (param == null) {
            throw new IllegalArgumentException(resourceManager.getMessage(ARMPResource.PARAM_NULL, paramName));
        }
    }

    @Override
    public void dispose() {
        // TileCache 由各提供者共用，最后一个提供者释放时才关闭并注销
        synchronized (AbstractRestMapProvider.class) {
            // Decrements only if this instance was counted; the last counted instance disposes the
            // shared cache and removes it from the manager, so a later provider's initCache loads
            // or builds it again.
            if (tileCacheHeld && --tileCacheUsers == 0) {
                this.tileCache.dispose();
                this.cacheManager.removeCache(CACHEKEY);
            }
            // Cleared so a second dispose call cannot decrement again.
            tileCacheHeld = false;
        }
    }

    @Override
    public void clearCache(String name, Rectangle2D bounds) {
        throw new UnsupportedOperationException(
                resourceManager.getMessage(ARMPResource.ABSTRACTRESTMAPPROVIDER_CLEARCACHE_NOTSUPPORTED));
    }

    @Override
    public QueryResult queryByGeometry(String name, Geometry geometry, SpatialQueryMode mode,
            QueryParameterSet parameterset) {
        throw new UnsupportedOperationException(
                resourceManager.getMessage(ARMPResource.ABSTRACTRESTMAPPROVIDER_QUERYBYGEOMETRY_NOTSUPPORTED));
    }

    @Override
    public QueryResult queryBySQL(String name, QueryParameterSet parameterset) {
        throw new UnsupportedOperationException(
                resourceManager.getMessage(ARMPResource.ABSTRACTRESTMAPPROVIDER_QUERYBYSQL_NOTSUPPORTED));
    }

    @Override
    public QueryResult queryByBounds(String name, Rectangle2D bounds, QueryParameterSet parameterset) {
        throw new UnsupportedOperationException(
                resourceManager.getMessage(ARMPResource.ABSTRACTRESTMAPPROVIDER_QUERYBYBOUNDS_NOTSUPPORTED));
    }

    public String getContent(String url, String method) throws IOException {
        String content = null;
        InputStream is = null;
        Map<String, Object> resultMap = sendRequestByHttpURLConnection(url, method, null);
        // sendRequestByHttpURLConnection stores the status whenever it returns normally.
        int status = ((Integer) resultMap.get("status")).intValue();
        // Error responses close the error stream and raise IllegalStateException carrying url,
        // method and status.
        if (status >= 400) {
            IOUtils.closeQuietly((InputStream) resultMap.get("ENTITY"));
            throw new IllegalStateException(resourceManager.getMessage(
                    ARMPResource.ABSTRACTRESTMAPPROVIDER_GETCONTENT_SENDREQUEST_RETURNSTATUECODE, new String[] { url,
                            method, String.valueOf(status) }));
        }
        is = (InputStream) resultMap.get("ENTITY");
        // A response without a body yields null.
        if (null == is) {
            return null;
        }
        try {
            content = Tool.getTextFromStream(is, "utf-8");
        } catch (IOException e) {
            logger.warn(resourceManager.getMessage(ARMPResource.READ_IO_EXCEPTION, url), e);
            throw e;
        }
        return content;
    }

    @Override
    public MapParameter setDefaultMapParameter(MapParameter param) {
        // Replaces the default for param.name and returns the previous one or null; the name is
        // not added to supportedMapNames, so a new name stays unreachable through
        // getDefaultMapParameter.
        return defaultMapParameters.put(param.name, param);
    }

    protected boolean isResolutionEquals(double res1, double res2) {
        // Example: 0.5 and 0.5000005 differ by 5e-7, below 1e-6, so they match.
        return Math.abs(res1 - res2) < RESOLUTION_PRECESION;
    }

    /**
     * Returns a map with key status holding the HTTP code as an Integer and key ENTITY holding the
     * response or error stream when one exists; the caller owns that stream and must close it.
     */
    protected Map<String, Object> sendRequestByHttpURLConnection(String url, String method, InputStream entity)
            throws IOException {
        HttpURLConnection conn = null;
        InputStream responseEntity = null;

        Map<String, Object> result = new HashMap<String, Object>();

        try {
            logger.debug("Request URL: " + url);
            // Parsing through URI rejects malformed URLs, which are rethrown below as
            // IllegalArgumentException; IOExceptions from the connection propagate to the caller.
            URL netUrl = new URI(url).toURL();
            conn = (HttpURLConnection) netUrl.openConnection();
            conn.setRequestMethod(method);
            // Only POST and PUT enable output, so a request body passed with any other method is
            // not sent.
            if (method.equals("POST") || method.equals("PUT")) {
                conn.setDoOutput(true);
            }
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Connecting and reading each time out after 20 seconds.
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            conn.connect();

            // The body stream is copied and then closed here, so callers hand over ownership of
            // it.
            if (entity != null && conn.getDoOutput()) {
                OutputStream os = conn.getOutputStream();
                IOUtils.copy(entity, os);
                os.flush();
                os.close();
                entity.close();
            }

            int status = conn.getResponseCode();
            result.put("status", Integer.valueOf(status));
            // Status 400 and above reads the error stream, which can be null; below 400 reads the
            // normal input stream.
            if (status >= 400) {
                responseEntity = conn.getErrorStream();
            } else {
                responseEntity = conn.getInputStream();
            }

            if (null != responseEntity) {
                result.put("ENTITY", responseEntity);
            }
        } catch (URISyntaxException e) {
            logger.warn(e.getMessage(), e.getCause());
            throw new IllegalArgumentException(e.getMessage(), e);
        }

        return result;
    }

    /**
     * 分辩率转换为比例尺
     * 
     * @param resolution 分辩率
     * @param dpi 每英寸点数
     * @param unit 单位
     * @return scale 比例尺
     */
    protected double resolutionToScale(double resolution, int dpi, Unit unit) {
        // The result is the reciprocal of the ground length one pixel covers, with the resolution
        // converted to meters, times pixels per inch and inches per meter. Example: 1 meter per
        // pixel at 96 dpi gives 1 / (96 × 39.37) ≈ 1/3780.
        double inchPerMeter = 39.37007886725774;
        double scale = -1;
        double resMeter = 1d;
        double earthRadius = 6371000.0;
        if (unit.equals(Unit.METER)) {
            resMeter = 1;
        } else if (unit.equals(Unit.DEGREE)) {
            // One degree along a great circle of the mean earth radius: 2π × 6371000 / 360 ≈
            // 111195 meters.
            resMeter = Math.PI * 2 * earthRadius / 360.0;
        } else if (unit.equals(Unit.KILOMETER)) {
            resMeter = 1000.0d;
        } else if (unit.equals(Unit.INCH)) {
            resMeter = 1 / inchPerMeter;
        } else {
            // Any other unit cannot be converted and raises IllegalStateException.
            throw new IllegalStateException(resourceManager.getMessage(
                    ARMPResource.ABSTRACTRESTMAPPROVIDER_RESOLUTIONTOSCALE_UNIT_NOTCONVERTTOMETER, unit.toString()));
        }
        scale = 1 / (resolution * dpi * inchPerMeter * resMeter);

        return scale;
    }

    /**
     * Overlap of two rectangles, or null when the overlap has no width or no height; edges that
     * only touch count as no overlap, e.g. [0,0,10,10] and [10,0,20,10] give left = right = 10 and
     * null.
     */
    private Rectangle2D intersect(Rectangle2D bounds1, Rectangle2D bounds2) {
        double left = Math.max(bounds1.getLeft(), bounds2.getLeft());
        double bottom = Math.max(bounds1.getBottom(), bounds2.getBottom());
        double right = Math.min(bounds1.getRight(), bounds2.getRight());
        double top = Math.min(bounds1.getTop(), bounds2.getTop());

        if (left >= right) {
            return null;
        }

        if (bottom >= top) {
            return null;
        }

        return new Rectangle2D(left, bottom, right, top);
    }

    public JsonConverter getJsonConverter() {
        return jsonConverter;
    }

    protected void setJsonConverter(JsonConverter jsonConverter) {
        this.jsonConverter = jsonConverter;
    }

    protected Map<String, MapParameter> getDefaultMapParameters() {
        return defaultMapParameters;
    }

    protected void setDefaultMapParameters(Map<String, MapParameter> defaultMapParameters) {
        this.defaultMapParameters = defaultMapParameters;
    }

    /**
     * Column and row of a tile counted from getTileOrigin, with columns to the right and rows
     * downward.
     */
    protected static class TileIndex {
        public int colIndex;

        public int rowIndex;
    }

    /**
     * Resolutions, in map units per pixel, at which tiles exist; null or empty means any
     * resolution is accepted.
     */
    public abstract double[] getSupportResolutions();

    protected ImageCacheHelper getCacheHelper() {
        return this.cacheHelper;
    }

    public MapProviderSetting getMapProviderSetting() {
        return mapProviderSetting;
    }

    public void setMapProviderSetting(MapProviderSetting mapProviderSetting) {
        this.mapProviderSetting = mapProviderSetting;
    }

    /**
     * Task for one tile: it loads the tile image from the shared cache or from the subclass, then
     * draws the part overlapping the requested view into the shared canvas, scaling from tile
     * resolution to view resolution.
     */
    private class OutputTileImageThread implements Runnable {

        private MapParameter tileParameter;

        private ImageOutputOption option;

        private int colIndex;

        private int rowIndex;

        /**
         * Resolution of the tile's zoom level, used for source pixel offsets.
         */
        private double tileResolution;

        /**
         * Resolution of the requested view, used for destination pixel offsets; it differs from
         * tileResolution when the view resolution was unsupported.
         */
        private double viewResolution;

        private String imageFileName;

        private CountDownLatch latch;

        private Graphics graphics;

        private MapParameter originalParameter;

        public OutputTileImageThread(MapParameter param, ImageOutputOption option, int colIndex, int rowIndex,
                double tileResolution, String imageFileName, CountDownLatch latch, double viewResolution,
                Graphics graphics, MapParameter originalParameter) {
            super();
            this.tileParameter = param;
            this.option = option;
            this.colIndex = colIndex;
            this.rowIndex = rowIndex;
            this.tileResolution = tileResolution;
            this.viewResolution = viewResolution;
            this.imageFileName = imageFileName;
            this.latch = latch;
            this.graphics = graphics;
            this.originalParameter = originalParameter;
        }

        @Override
        public void run() {
            try {
                Rectangle2D originViewBounds = originalParameter.viewBounds;
                Rectangle2D tileBounds =
                        getTileBounds(tileResolution, colIndex, rowIndex, AbstractRestMapProvider.this.getTileOrigin());
                // A tile outside the original view draws nothing; the finally block still counts
                // the latch down.
                Rectangle2D intersection = intersect(originViewBounds, tileBounds);
                if (intersection == null) {
                    return;
                }

                // The cache key is the last path segment of the tile file name, e.g. a/b/tile.png
                // gives tile.png; without a slash the whole name is used.
                String key = imageFileName;
                String[] strs = imageFileName.split("/");
                if (null != strs && strs.length != 0) {
                    key = strs[strs.length - 1];
                }

                // 在缓存中加载瓦片数据
                BufferedImage tileImage = null;
                try {
                    Element cacheElement = tileCache.get(key);
                    byte[] cacheValue = null;
                    boolean fetch = false;
                    // A cache miss fetches. A hit is decoded only when the request enables caching
                    // or tile reuse is on; otherwise, or when decoding throws, the tile is fetched
                    // again and its cache entry replaced.
                    if (cacheElement == null) {
                        fetch = true;
                    } else if (this.originalParameter.cacheEnabled || useTileImage) {
                        cacheValue = (byte[]) cacheElement.getObjectValue();
                        ByteArrayInputStream inputStream = null;
                        try {
                            inputStream = new ByteArrayInputStream(cacheValue);
                            tileImage = ImageIO.read(inputStream);

                        } catch (IOException e) {
                            // 异常则重新拉取瓦片数据
                            fetch = true;
                        }
                    } else {
                        fetch = true;
                    }

                    if (fetch) {
                        // 拉取瓦片数据
                        tileImage = fetchTileImage(key);
                    }
                } catch (IOException e) {
                    // An I/O failure while fetching becomes IllegalStateException, which
                    // outputImage sees through Future.get as an ExecutionException.
                    throw new IllegalStateException(messageConveyor.getMessage(ARMPResource.READ_IO_EXCEPTION,
                            imageFileName), e);
                }

                // Source rectangle in tile pixels, destination rectangle in canvas pixels.
                // Example: an overlap 100 units wide starting 50 units right of the tile's left
                // edge, with tileResolution 0.5 and viewResolution 1, reads source x 100 to 300
                // and draws 101 pixels wide.
                int width = (int) (intersection.width() / tileResolution);
                int height = (int) (intersection.height() / tileResolution);

                int sx1 = (int) ((intersection.getLeft() - tileBounds.getLeft()) / tileResolution);
                int sy1 = (int) ((tileBounds.getTop() - intersection.getTop()) / tileResolution);

                int sx2 = sx1 + width;
                int sy2 = sy1 + height;

                int dx1 = (int) ((intersection.getLeft() - originViewBounds.getLeft()) / viewResolution);

                int dy1 = (int) ((originViewBounds.getTop() - intersection.getTop()) / viewResolution);
                // The extra pixel in width and height makes neighbouring tiles overlap by one
                // pixel, so truncation in the int casts leaves no empty seam between them.
                int destWidth = (int) (intersection.width() / viewResolution) + 1;
                int destHeight = (int) (intersection.height() / viewResolution) + 1;

                // 各瓦片线程共用同一画布
                synchronized (graphics) {
                    graphics.drawImage(tileImage, dx1, dy1, dx1 + destWidth, dy1 + destHeight, sx1, sy1, sx2, sy2, null);
                }
            } finally {
                // Counted down on every path, including the early return and exceptions, so
                // outputImage's await cannot hang on a failed tile.
                latch.countDown();
            }
        }

        /**
         * 拉取瓦片数据并且放入瓦片缓存中
         * 
         * @param key 该缓存瓦片地址
         */
        private BufferedImage fetchTileImage(String key) throws IOException {
            // The stream is read fully and closed before decoding, and the raw bytes, not the
            // decoded image, go into the cache, since BufferedImage is not Serializable and the
            // cache may overflow to disk.
            BufferedImage tileImage;
            byte[] tileData;
            try (InputStream tileStream = getTileImageStream(tileParameter, option, colIndex, rowIndex, tileResolution)) {
                tileData = IOUtils.toByteArray(tileStream);
            }
            tileImage = ImageIO.read(new ByteArrayInputStream(tileData));
            Element element = new Element(key, tileData);
            tileCache.put(element);
            return tileImage;
        }
    }

    // CHECKSTYLE:OFF
    static class ThreadsFileLock {

        /**
         * One lock per file name, with heldCount counting the threads that hold or wait for it;
         * the entry is removed once the count drops to zero.
         */
        private Map<String, InnerFileLock> innerFileLocks = new HashMap<String, InnerFileLock>();

        public Map<String, InnerFileLock> getInnerFileLocks() {
            return innerFileLocks;
        }

        /**
         * The count is raised inside the map monitor but the lock is taken outside it, so threads
         * waiting on one file do not block locking of other files; since waiters are counted,
         * unlock never removes an entry a waiter still needs.
         */
        public void lock(String fileName) {
            ReentrantLock lock = null;
            synchronized (innerFileLocks) {
                InnerFileLock innerFileLock = innerFileLocks.get(fileName);
                if (innerFileLock == null) {
                    innerFileLock = new InnerFileLock();
                    innerFileLock.heldCount = 1;
                    innerFileLock.lock = new ReentrantLock();
                    innerFileLocks.put(fileName, innerFileLock);
                } else {
                    innerFileLock.heldCount++;
                }
                lock = innerFileLock.lock;
            }
            lock.lock();
        }

        public void unlock(String fileName) {
            ReentrantLock lock = null;
            synchronized (innerFileLocks) {
                InnerFileLock innerFileLock = innerFileLocks.get(fileName);
                if (innerFileLock == null) {
                    // Unlocking a name that has no entry, such as one never locked, throws
                    // IllegalStateException.
                    throw new IllegalStateException(" File " + fileName + " unlocked");
                }
                innerFileLock.heldCount--;
                lock = innerFileLock.lock;
                if (innerFileLock.heldCount == 0) {
                    innerFileLocks.remove(fileName);
                }

            }
            // Released after leaving the monitor; ReentrantLock itself throws if the calling
            // thread does not hold it.
            lock.unlock();
        }

        private static class InnerFileLock {
            public ReentrantLock lock;

            public int heldCount;
        }

    }
    // CHECKSTYLE:ON
}
