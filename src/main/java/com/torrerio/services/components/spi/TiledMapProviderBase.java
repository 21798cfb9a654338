/*
 * Produces map images for named maps by stitching pre-cut tiles that exist only at a fixed set of
 * resolutions. Subclasses supply the map names, default parameters, resolutions, tile origin,
 * image formats and cache switch, and generateBigImage fetches the tiles. init, run from the
 * constructor or setProviderContext, fills the name list and the default-parameter map that every
 * request reads. getMapImage checks and copies the request, then fillMapImage either reads a
 * cached file or calls outputImage, which snaps to a supported resolution, collects the tiles
 * inside the map extent, has the subclass draw them onto one image, and crops or resamples it.
 * Query, measure and resource calls throw UnsupportedOperationException.
 */
package com.torrerio.services.components.spi;

import com.torrerio.services.components.commontypes.Geometry;
import com.torrerio.services.components.commontypes.ImageOutputOption;
import com.torrerio.services.components.commontypes.Layer;
import com.torrerio.services.components.commontypes.MapCapability;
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
import com.torrerio.services.components.spi.resource.ARMPResource;
import com.torrerio.services.util.LogUtil;
import com.torrerio.services.util.ResourceManager;
import com.torrerio.services.util.TileTool;
import com.torrerio.services.util.Tool;
import com.torrerio.services.util.TypedResourceManager;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.cal10n.LocLogger;

/**
 * 瓦片输出的基础类
 */
public abstract class TiledMapProviderBase implements Disposable,
		MapProvider, ProviderContextAware {

	/**
	 * A regex matching a single backslash; used with replaceAll to turn Windows separators into
	 * "/".
	 */
	protected static final String REGEX = "\\\\";
	protected static final String REPLACEMENT = "/";
	protected static final String QUESTION_MARK = "?";
	protected static final String LINK_MARK = "&";
	/**
	 * Subfolder of the output directory that holds both cached tiles and blank images; clearCache
	 * scans only this folder.
	 */
	protected static final String CACHE_DIR = "temp";

	/**
	 * Two resolutions count as equal when they differ by less than this absolute amount, so values
	 * read from configuration with rounding noise still match exactly.
	 */
	private static final double RESOLUTION_TOLERANCE = 1.0E-6;
	protected static ResourceManager message = new TypedResourceManager<ARMPResource>(
			ARMPResource.class);
	protected static final LocLogger logger = LogUtil.getLocLogger(
			TiledMapProviderBase.class, message);

	/**
	 * Serializes image file writes in outputImageToFile, so two requests writing the same cache
	 * path do not interleave.
	 */
	protected final ReentrantLock lock = new ReentrantLock();
	// 图片块的像素宽度,默认像素宽度
	protected int tilePixWidth = 256;
	// 图片块的像素高度,默认像素高度
	public int tilePixHeight = 256;
	/**
	 * Default parameters keyed by map name, built in init; outputImage reads templates from it
	 * directly, and getDefaultMapParameter hands out copies.
	 */
	private Map<String, MapParameter> defaultMapParameters;
	/**
	 * Copy of the subclass's name list, used as the membership check for every request.
	 */
	private List<String> supportedMapNames;
	private MapProviderSetting setting;
	// 每个出图请求（线程）各自记录是否需要重采样
	private final ThreadLocal<Boolean> resampleRequired = ThreadLocal.withInitial(() -> false);
	// 允许的可输出图像与输入分辨率之间的最大比值
	private int maxResolutionRatio = 5;

	/**
	 * 构造器
	 */
	public TiledMapProviderBase(){}

	/**
	 * @param setting
	 *            配置信息
	 */
	public TiledMapProviderBase( MapProviderSetting setting){
		// init calls the overridable hooks here, during construction, so they run before the
		// subclass's own field initializers.
		this.init(setting);
	}

	@Override
	public void setProviderContext( ProviderContext context){

		// When the config is missing or of another type, the error is logged and the previous
		// setting (possibly null) is kept; init still runs with it.
		Object providerSetting = context.getConfig(MapProviderSetting.class);

		if(providerSetting instanceof MapProviderSetting){
			this.setting = (MapProviderSetting)providerSetting;
		}else{
			logger.error(ARMPResource.INVALID_CONFIG_TYPE);
		}

		this.init(this.setting);
	}

	/**
	 * 获取支持输出的地图名列表
	 * 
	 * @return 地图名列表
	 */
	@Override
	public List<String> getNames(){
		// Returns the live list, not a copy, so a caller that changes it also changes which map
		// names are accepted.
		return supportedMapNames;
	}

	/**
	 * 根据地图名获取对应的地图参数
	 * 
	 * @param mapName
	 *            目标地图名
	 * @return 地图参数
	 */
	@Override
	public MapParameter getMapParameter( String mapName){

		// Returns a copy of the default, or null for an unknown name.
		return getDefaultMapParameter(mapName);
	}

	/**
	 * 设置地图参数
	 * 
	 * @param parameter
	 *            MapParameter 地图参数
	 * @return old MapParameter
	 */
	@Override
	public MapParameter setDefaultMapParameter( MapParameter parameter){
		// Stores the caller's object as is, replacing any entry with the same name, and returns
		// the previous one or null. The name is not added to supportedMapNames, so a new name
		// stays unsupported.
		return defaultMapParameters.put(parameter.name,
				parameter);
	}

	/**
	 * 根据地图名获取对应的默认地图参数
	 * 
	 * @param mapName
	 *            目标地图名
	 * @return 地图参数
	 */
	@Override
	public MapParameter getDefaultMapParameter( String mapName){
		// A null name is rejected, while an unknown name yields null instead of an exception.
		if(null == mapName){
			throw new IllegalArgumentException(
					message.getMessage(ARMPResource.TILEDMAPPROVIDER_NULL_MAPPARAMETER));
		}
		MapParameter result = null;
		if(supportedMapNames.contains(mapName)){
			MapParameter temp = defaultMapParameters.get(mapName);
			// Copied so callers can change the result without touching the stored default.
			result = new MapParameter(temp);
		}
		return result;
	}

	/**
	 * 清除指定地图缓存
	 * 
	 * @param mapName
	 *            地图名
	 * @param bounds
	 *            缓存范围(保留参数，暂不使用)
	 */
	@Override
	public void clearCache( String mapName, Rectangle2D bounds){
		// The cache lives at <outputPath>/temp; if nothing was ever cached there is nothing to
		// delete.
		File rootFolder = new File(getOutputDirectory(), CACHE_DIR);
		if(!rootFolder.exists()){
			return;
		}
		File[] files = rootFolder.listFiles();
		// listFiles gives null on an I/O error; isEmpty covers both null and an empty folder.
		if(ArrayUtils.isEmpty(files)){
			return;
		}
		// Matches the first-level folders that buildCachePath creates, for example "world_256x256"
		// or "world_256x256_t" for transparent output. The bounds argument is not used.
		String mapregex = String.format("%s_\\d+x\\d+(_t)?", mapName);
		for(File file : files){
			if(file.isDirectory() && file.getName().matches(mapregex)){
				// Deletes the folder recursively and ignores any failure.
				FileUtils.deleteQuietly(file);
			}
		}
	}

	@Override
	public MapImage getMapImage( MapParameter mapParam, ImageOutputOption outputOption){
		String mapName = mapParam.name;
		if(!supportedMapNames.contains(mapName)){
			throw new IllegalArgumentException(message.getMessage(ARMPResource.MAP_NOTEXIST, mapName));
		}

		// A fresh copy of the map's defaults, used as the template for rectifying the request.
		MapParameter templateMapParam = this.getDefaultMapParameter(mapName);
		MapImage mapImage = new MapImage();

		MapParameter originalParam = mapParam;
		// The request is validated and copied, so rectifying it never changes the caller's object;
		// the projection is always taken from the map defaults.
		mapParam = this.copyValidParameter(mapParam);
		mapParam.prjCoordSys = templateMapParam.prjCoordSys;

		// 重整出图参数
		TileTool.rectifyMapParameter(mapParam, templateMapParam);

		// The rectified parameters are attached before any image is made, so a request with
		// returnImage false gets only the adjusted parameters back.
		mapImage.mapParam = mapParam;
		if(!originalParam.returnImage){
			return mapImage;
		}
		// This can set customParams on mapParam when a blank image is substituted, so that happens
		// before the layers are copied below.
		this.fillMapImage(mapImage, mapParam, outputOption);
		// 深拷贝layerList
		List<Layer> sourceLayers = mapParam.layers;
		List<Layer> layerList = new ArrayList<Layer>();
		// The layer list is replaced by copies; null entries are dropped, and a null source list
		// becomes an empty list.
		mapImage.mapParam.layers = layerList;
		if(sourceLayers != null){
			for(int i = 0; i < sourceLayers.size(); i++){
				Layer layer = sourceLayers.get(i);
				if(layer != null){
					layerList.add(layer.copy());
				}
			}
		}

		return mapImage;
	}

	/**
	 * Gets the image bytes from the cache file or by rendering, substitutes a blank image when
	 * rendering yields nothing, writes the file when needed, and fills the field of mapImage that
	 * matches mapParam.returnType.
	 */
	private void fillMapImage( MapImage mapImage, MapParameter mapParam,
			ImageOutputOption outputOption){
		// outputOption的checkandcopy
		ImageOutputOption newOutputOption = normalizeOutputOption(
				mapParam.name, outputOption);
		int w = mapParam.viewer.getWidth();
		int h = mapParam.viewer.getHeight();
		// Ground units per pixel in x: for example, a view 1000 units wide on a 250-pixel viewer
		// gives 4.
		double resolution = mapParam.viewBounds.width() / w;
		// Caching needs both the provider switch and the request flag.
		boolean cacheEnabled = this.cacheEnabled() && mapParam.cacheEnabled;
		// Without caching, the path carries a timestamp, so each request writes its own file
		// instead of overwriting a shared one.
		String filePath = this.buildCachePath(mapParam, newOutputOption,
				!cacheEnabled);
		File file = new File(filePath);
		byte[] imageBytes = null;
		// Only these return types need the cached bytes in memory; URL and FILEURI on a cache hit
		// just point at the existing file and leave imageBytes null.
		ReturnType[] binaryOrBufferedImageTypes = new ReturnType[] {
				ReturnType.BINARY, ReturnType.BUFFEREDIMAGE };
		if(cacheEnabled && file.exists()){
			if(file.exists()
					&& ArrayUtils.contains(binaryOrBufferedImageTypes,
							mapParam.returnType)){
				try{
					imageBytes = FileUtils.readFileToByteArray(file);
				}catch(IOException e){
					logger.error(e.getMessage());
				}
			}
		}else{
			// Runs on a cache miss and whenever caching is off.
			imageBytes = this.renderImageBytes(mapParam, newOutputOption, resolution);
			// Empty bytes mean outputImage returned null: no usable resolution, no overlap with
			// the map extent, or a failed tile fetch.
			if(ArrayUtils.isEmpty(imageBytes)){
				// The blank image path is shared per viewer size and is not written here.
				filePath = this.buildBlankImagePath(mapParam, outputOption);
				imageBytes = TileTool.getBlankImageByte(null, w, h, outputOption.transparent);
			}else if(needsFileOutput(cacheEnabled, mapParam.returnType)){
				this.outputImageToFile(filePath, imageBytes, newOutputOption);
			}
		}
		if(ReturnType.BINARY.equals(mapParam.returnType)){
			mapImage.imageData = imageBytes;
			// Only the binary result is stamped with the current time.
			mapImage.lastModified = System.currentTimeMillis();
			mapImage.imageUrl = null;
		}else if(ReturnType.URL.equals(mapParam.returnType)){
			// toOutputUrl already encodes the relative path, and the full URL is passed through
			// the encoder again here.
			mapImage.imageUrl = Tool.encodeURLWithUTF8(this.toOutputUrl(filePath));
		}else if(ReturnType.BUFFEREDIMAGE.equals(mapParam.returnType)){
			BufferedImage bufferedImage = TileTool.getBufferedImageFromBytes(imageBytes);
			mapImage.image = bufferedImage;
		}else if(ReturnType.FILEURI.equals(mapParam.returnType)){
			mapImage.imageUrl = filePath;
		}else{
			// Any other return type, including null, gets the plain output URL.
			mapImage.imageUrl = this.toOutputUrl(filePath);
		}
	}

	/**
	 * 获取某种资源的URL链接
	 * 
	 * @param mapName
	 *            地图名称
	 * @param resourceParam
	 *            资源请求参数
	 * @return 表示地图资源的URL
	 */
	@Override
	public String getResource( String mapName, ResourceParameter resourceParam){
		// This provider only serves images and cache clearing, so resource, measure, query and
		// nearest-feature requests all fail with UnsupportedOperationException.
		throw new UnsupportedOperationException(
				message.getMessage(ARMPResource.TILEDMAPPROVIDER_GETRESOURCE_NOTSUPPORTED));
	}

	/**
	 * 根据指定的参数计算某个地址点到另一个或一系列地址点的距离或路径
	 * 
	 * @param mapName
	 *            地图名
	 * @param points
	 *            待量算的点的坐标
	 * @param measureParam
	 *            量算参数
	 * @return 量算结果
	 */
	@Override
	public MeasureResult measureDistance( String mapName, Point2D[] points,
			MeasureParameter measureParam){
		throw new UnsupportedOperationException(
				message.getMessage(ARMPResource.TILEDMAPPROVIDER_MEASUREDISTANCE_NOTSUPPORTED));
	}

	/**
	 * 根据指定的参数计算某个地址点到另一个或一系列地址点的面积
	 * 
	 * @param mapName
	 *            地图名
	 * @param points
	 *            待量算的点的坐标
	 * @param measureParam
	 *            量算参数
	 * @return 量算结果
	 */
	@Override
	public MeasureResult measureArea( String mapName, Point2D[] points,
			MeasureParameter measureParam){
		throw new UnsupportedOperationException(
				message.getMessage(ARMPResource.TILEDMAPPROVIDER_MEASUREAREA_NOTSUPPORTED));
	}

	@Override
	public QueryResult queryByDistance( String mapName, Geometry geometry,
			double distance, QueryParameterSet params){
		throw new UnsupportedOperationException(
				message.getMessage(ARMPResource.TILEDMAPPROVIDER_QUERYBYDISTANCE_NOTSUPPORTED));
	}

	@Override
	public QueryResult queryByGeometry( String mapName, Geometry geometry,
			SpatialQueryMode spatialQueryMode, QueryParameterSet params){
		throw new UnsupportedOperationException(
				message.getMessage(ARMPResource.TILEDMAPPROVIDER_QUERYBYGEOMETRY_NOTSUPPORTED));
	}

	@Override
	public QueryResult queryByBounds( String mapName, Rectangle2D bounds,
			QueryParameterSet params){
		throw new UnsupportedOperationException(
				message.getMessage(ARMPResource.TILEDMAPPROVIDER_QUERYBYBOUNDS_NOTSUPPORTED));
	}

	@Override
	public QueryResult queryBySQL( String mapName, QueryParameterSet params){
		throw new UnsupportedOperationException(
				message.getMessage(ARMPResource.TILEDMAPPROVIDER_QUERYBYSQL_NOTSUPPORTED));
	}

	/**
	 * 根据指定的参数查询距离指定点最近的空间对象
	 * 
	 * @param mapName
	 *            目标地图名称
	 * @param geometry
	 *            几何对象
	 * @param searchRadius
	 *            查询半径
	 * @param params
	 *            查询参数
	 * @return QueryResult 查询结果
	 */
	@Override
	public QueryResult findNearest( String mapName, Geometry geometry,
			double searchRadius, QueryParameterSet params){
		throw new UnsupportedOperationException(
				message.getMessage(ARMPResource.TILEDMAPPROVIDER_FINDNEAREST_NOTSUPPORTED));
	}

	@Override
	public MapImage viewEntire( String mapName, MapParameter mapParam,
			ImageOutputOption imageOutPutOption){
		// An explicit mapName takes precedence over the name inside mapParam.
		String name = null;
		if(mapName != null){
			name = mapName;
		}else{
			name = mapParam.name;
		}
		MapParameter entireParam = new MapParameter(mapParam);
		// The full extent comes from the first layer of the map defaults, so each served map needs
		// at least one default layer.
		Layer entireLayer = this.getDefaultMapParameter(name).layers.get(0);
		if(entireLayer.bounds != null){
			entireParam.viewBounds = new Rectangle2D(entireLayer.bounds);
		}else{
			entireParam.viewBounds = new Rectangle2D(mapParam.bounds);
		}
		// Asks rectification to fit the whole extent into the viewer.
		entireParam.rectifyType = RectifyType.BYVIEWBOUNDS;
		// 如果全幅的分辨率已经小于最小分辨率则以最小分辨率以中心点出图
		double viewBoundsResolution = entireParam.viewBounds.width()
				/ entireParam.viewer.getWidth();
		double[] resolutions = this.getSupportResolutions(entireParam.name);

		// A negative value means no supported resolution lies within the allowed ratio. For
		// example, with a largest resolution of 100 and a full extent needing 800, the ratio is 8
		// > 5. The view then falls back to the first visible scale, centered on the extent.
		if(findMatchingResolution(resolutions,viewBoundsResolution)< 0
				&& ArrayUtils.isNotEmpty(entireParam.visibleScales)){
			entireParam.scale = entireParam.visibleScales[0];
			entireParam.center = entireParam.viewBounds.center();
			entireParam.rectifyType = RectifyType.BYCENTERANDMAPSCALE;
		}
		return this.getMapImage(entireParam, imageOutPutOption);
	}


	@Override
	public Overview getOverview(MapParameter mapParam,ImageOutputOption imageOutputOption){

		Overview result = new Overview();

		// Builds the overview from a normal getMapImage call; viewBounds and viewer are copied
		// from the request, not from the rectified parameters.
		MapImage mapImage = this.getMapImage(mapParam, imageOutputOption);

		result.imageUrl = mapImage.imageUrl;
		result.mapName = mapParam.name;
		result.viewBounds = mapParam.viewBounds ;
		result.viewer = mapParam.viewer;
		result.lastModified = mapImage.lastModified;
		return result;
	}

	/**
	 * Provider的配置信息
	 * 
	 * @return Provider的配置信息
	 */
	public MapProviderSetting getMapProviderSetting(){
		return setting;
	}

	/**
	 * 设置Provider的配置信息
	 * 
	 * @param setting
	 *            配置信息
	 */
	public void setMapProviderSetting( MapProviderSetting setting){
		this.setting = setting;
	}

	/**
	 * No resources are held, so there is nothing to release.
	 */
	@Override
	public void dispose(){
	}

	/**
	 * 验证配置信息的合法性
	 * 
	 * @param setting
	 *            配置信息
	 */
	protected void checkSetting( MapProviderSetting setting){
	}

	protected BufferedImage outputImage( MapParameter mapParam,
			ImageOutputOption outputOption, double resolution){
		// Fills in the provider's tile size, the map's tile origin and its supported resolutions.
		return this.outputImage(mapParam, outputOption, resolution,
				getOrigin(mapParam.name), tilePixWidth, tilePixHeight,
				getSupportResolutions(mapParam.name));
	}

	/**
	 * 生成大图
	 * 
	 * @param mapParam
	 *            地图参数
	 * @param outputOption
	 *            图片输出参数
	 * @param outputResolution
	 *            输出分辨率
	 * @param origin
	 *            参考原点
	 * @param tilePixWidthParam
	 *            瓦片像素宽度
	 * @param tilePixHeightParam
	 *            瓦片像素高度
	 * @param supportDisResolutions
	 *            支持的分辨率
	 * @return 返回大图
	 */
	protected BufferedImage outputImage( MapParameter mapParam,
			ImageOutputOption outputOption, double outputResolution,
			final Point2D origin, final int tilePixWidthParam,
			final int tilePixHeightParam, double[] supportDisResolutions){
		String mapName = mapParam.name;

		// When the request hits a supported resolution exactly, tiles are used at their native
		// pixel size; otherwise they are scaled.
		boolean isSupportResolution = this.isResolutionSupported(
				supportDisResolutions, outputResolution);

		// 最终图片的宽和高
		int width = mapParam.viewer.getWidth();
		int height = mapParam.viewer.getHeight();
		double targetResolution;
		// The per-thread flag is cleared first because calcTileIndex and the checks below set it
		// during this call, and a pooled thread would otherwise carry the last request's value.
		resampleRequired.set(false);


		// 没有就用插值
		targetResolution = this.findMatchingResolution(
				supportDisResolutions, outputResolution);

		// Negative means getProximalResolution rejected the request as more than
		// maxResolutionRatio away from every supported resolution.
		if(targetResolution < 0){
			logger.debug(message.getMessage(ARMPResource.DONOT_SUPPORTED_RESOLUTION));
			return null;
		}

		// 插值情况下，拼大图的时候用的图片的宽和高
		if(!isSupportResolution){
			// Without an exact match, the intermediate image is sized at the tile resolution. For
			// example, a view 1000 units wide at target resolution 2 gives 500 pixels, which is
			// later resampled to the viewer width.
			width = (int) (mapParam.viewBounds.width() / targetResolution);
			height = (int) (mapParam.viewBounds.height() / targetResolution);
		}

		// 如果是透明的，则输出PNG图片
		if(outputOption.transparent){
			// This changes the option passed in; through fillMapImage that is the normalized copy,
			// not the caller's object.
			outputOption.format = OutputFormat.PNG;
		}

		MapParameter templateParam = this.defaultMapParameters.get(mapName);
		Rectangle2D templateMapViewBounds = new Rectangle2D(templateParam.bounds);
		// 请求的范围跟默认的范围没有交集不可以出图
		if(!this
				.intersects(mapParam.viewBounds, templateMapViewBounds)){
			// A request lying fully outside the map extent yields null and, upstream, a blank
			// image.
			logger.debug(message.getMessage(ARMPResource.VIEWBOUNDS_OUT_BOUNDS));
			return null;
		}
		// 要出图的瓦片列号范围（只考虑了参照系原点在左上角的情况）
		final int beginCol = this.getStartTileIndex(mapParam.viewBounds.getLeft(),
				origin.x, targetResolution, tilePixWidthParam);
		// Columns are counted right from origin.x and rows down from origin.y. The end indices
		// round up, so they are exclusive bounds of the tile loop.
		final int endCol = this.getEndTileIndex(mapParam.viewBounds.getRight(),
				origin.x, targetResolution, tilePixWidthParam);
		final int beginRow = this.getTopTileIndex(origin.y,
				mapParam.viewBounds.getTop(), targetResolution, tilePixHeightParam);
		final int endRow = this.getBottomTileIndex(origin.y,
				mapParam.viewBounds.getBottom(), targetResolution, tilePixHeightParam);
		// 当前分辨率下单个瓦片的地理宽和高
		double tileResWidth = targetResolution * tilePixWidthParam;
		// Ground size of one tile, for example 256 pixels at resolution 2 gives 512 units.
		double tileResHeight = targetResolution * tilePixHeightParam;
		// 算出地图范围对应的瓦片范围
		int startCol = this.calcTileIndex(templateMapViewBounds.getLeft(),
				origin.x, tileResWidth, false, tilePixWidthParam);
		// Tile range of the whole map extent; subtracting 1 makes the end columns and rows
		// inclusive, for the bounds test in the loop.
		int endColTile = this.calcTileIndex(templateMapViewBounds.getRight(),
				origin.x, tileResWidth, true, tilePixWidthParam) - 1;
		int startRow = this.calcTileIndex(origin.y,
				templateMapViewBounds.getTop(), tileResHeight, false, tilePixHeightParam);
		int endRowTile = this.calcTileIndex(origin.y,
				templateMapViewBounds.getBottom(), tileResHeight, true, tilePixHeightParam) - 1;
		// For example, columns 3 to 5 and rows 7 to 9, with exclusive ends, give 2 × 2 = 4 tiles.
		int totalTileCount = (endCol - beginCol) * (endRow - beginRow);

		final BufferedImage bigImage;

		if(outputOption.transparent){
			// The canvas covers every tile in range: 2 × 2 tiles of 256 pixels give 512 × 512. An
			// ARGB canvas starts fully transparent.
			bigImage = new BufferedImage((endCol - beginCol) * tilePixWidthParam,
					(endRow - beginRow) * tilePixHeightParam,
					BufferedImage.TYPE_INT_ARGB);
		}else{
			bigImage = new BufferedImage((endCol - beginCol) * tilePixWidthParam,
					(endRow - beginRow) * tilePixHeightParam,
					BufferedImage.TYPE_INT_RGB);
			// Opaque output is pre-filled white, so tiles outside the map extent appear as white.
			Graphics g = bigImage.createGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, (endCol - beginCol) * tilePixWidthParam,
					(endRow - beginRow) * tilePixHeightParam);
		}
		List<TileImagePrameter> tileImagePrameterToExecuteList = new ArrayList<TileImagePrameter>();

		for(int i = beginCol; i < endCol; ++i){
			for(int j = beginRow; j < endRow; ++j){
				// A product ≤ 0 holds exactly when i lies between startCol and endColTile, in
				// either order; the long cast keeps the product from overflowing int. Tiles
				// outside the map extent are skipped.
				if((long) (i - endColTile) * (i - startCol) <= 0
						&& (long) (j - startRow) * (j - endRowTile) <= 0){
					tileImagePrameterToExecuteList.add(new TileImagePrameter(mapParam,
							outputOption, origin, targetResolution,
							tilePixWidthParam, tilePixHeightParam, i, j));
				}
			}
		}
		// The subclass fetches each tile and calls draw, which places it at its offset from the
		// top-left tile. For example, tile column 5 with beginCol 3 lands at x = 2 × 256 = 512.
		AtomicBoolean result = this.generateBigImage(new TileImageDrawer() {

			@Override
			public void draw( TileImagePrameter tileImagePrameter, BufferedImage image){
				// 要绘制的瓦片在BufferedImage中的列号
				int xInImage = tileImagePrameter.x - beginCol;
				// 要绘制的瓦片在BufferedImage中的行号
				int yInImage = tileImagePrameter.y - beginRow;
				// 要绘制的左上角的坐标
				int x = xInImage * tileImagePrameter.tileImageWidth;
				int y = yInImage * tileImagePrameter.tileImageHeight;
				bigImage.getGraphics().drawImage(image, x, y,
						tileImagePrameter.tileImageWidth,
						tileImagePrameter.tileImageHeight, null);

			}
		}, tileImagePrameterToExecuteList
				.toArray(new TileImagePrameter[tileImagePrameterToExecuteList.size()]));
		// Any failed tile causes the whole image to fail, so no partially filled canvas is
		// returned.
		if(!result.get()){
			return null;
		}

		// Cropping or resampling is needed when there is more than one tile, when the viewer size
		// differs from a tile, or when calcTileIndex found an edge more than a pixel off a tile
		// boundary.
		if(totalTileCount > 1 || mapParam.viewer.getWidth() != tilePixWidthParam
				|| mapParam.viewer.getHeight() != tilePixHeightParam){
			// 需要从大图中裁剪或重采样
			resampleRequired.set(true);
		}
		BufferedImage srcImage = null;
		if(resampleRequired.get()){
			// Cuts the view out of the canvas and scales it to the viewer size when the resolution
			// was not exact.
			srcImage = TileTool.spiltImage(mapParam, targetResolution,
					width, height, bigImage, isSupportResolution,
					outputOption.transparent, origin, tilePixWidthParam,
					tilePixHeightParam);
		}else{
			// A single aligned tile already matches the viewer, so it is returned unchanged.
			srcImage = bigImage;
		}
		return srcImage;
	}

	/**
	 * 计算插值时所用到的分辨率
	 * 
	 * @param resolutions
	 *            分辨率数组
	 * @param resolution
	 *            实际请求的分辨率
	 * @return 邻近插值 返回最接近的一个 双线性插值 不返回
	 */
	protected double getProximalResolution( double[] resolutions,
			double resolution){
		// A sorted clone, so the caller's array keeps its order. The array must be non-empty;
		// findMatchingResolution guarantees that.
		double[] tmpResolutions = ArrayUtils.clone(resolutions);
		Arrays.sort(tmpResolutions);
		if(tmpResolutions[0] > resolution){
			// 允许用来插值的分辨率最多比最小值跟输入请求大 5 倍
			if(tmpResolutions[0] / resolution > maxResolutionRatio){
				return -1;
			}
			return tmpResolutions[0];
		}else if(tmpResolutions[tmpResolutions.length - 1] < resolution){// 请求的分辨率更大
			// The same ratio rule applies above the coarsest resolution: with a largest value of
			// 100, a request of 400 gives 100 and 600 gives -1.
			return resolution / tmpResolutions[tmpResolutions.length - 1] > maxResolutionRatio ? -1
					: tmpResolutions[tmpResolutions.length - 1];
		}else{
			// 近似插值
			for(int i = 0; i < tmpResolutions.length; i++){
				if(tmpResolutions[i] > resolution){
					// Inside the range, the next larger value is chosen only if it is closer and
					// within 0.001. Otherwise the next smaller one wins: for [1, 2, 4] and a
					// request of 2.5, the result is 2. i is at least 1 here because the smallest
					// entry is not above the request.
					if((tmpResolutions[i] - resolution) < (resolution - tmpResolutions[i - 1])
							&& (tmpResolutions[i] - resolution) < 0.001){
						return tmpResolutions[i];
					}
					return tmpResolutions[i - 1];
				}
			}
		}
		return tmpResolutions[0];
	}

	private boolean isResolutionSupported( double[] supportDisResolutions,
			double resolution){
		// A map with no listed resolutions accepts any resolution as exact.
		if(supportDisResolutions == null || supportDisResolutions.length == 0){
			return true;
		}
		for(double r: supportDisResolutions){
			if(isResolutionEquals(r, resolution)){
				return true;
			}
		}
		return false;
	}

	private double findMatchingResolution(double[] supportDisResolutions,
			double resolution){
		// With no list, the request's own resolution is used, so no snapping happens.
		if(ArrayUtils.isEmpty(supportDisResolutions)){
			return resolution;
		}
		for(double r: supportDisResolutions){
			// The stored value is returned, not the request, so later tile arithmetic uses the
			// exact configured resolution.
			if(this.isResolutionEquals(r, resolution)){
				return r;
			}
		}
		return this.getProximalResolution(supportDisResolutions,
				resolution);
	}

	protected void outputImageToFile( String fileName, BufferedImage image,
			ImageOutputOption outputOption){
		// The lock is released in finally, so a failed write cannot block later writers.
		lock.lock();
		try{
			TileTool.outputImageToFile(fileName, image, outputOption);
		}catch(IOException e){
			// Write failures are only logged; the caller still returns its image or URL even
			// though the file may be missing.
			logger.warn(message.getMessage(ARMPResource.WRITEFILE_IO_EXCEPTION, fileName),
					e);
		}finally{
			lock.unlock();
		}
	}

	protected void outputImageToFile( String fileName, byte[] imageBytes,
			ImageOutputOption outputOption){
		// Empty bytes mean nothing was rendered, so no file is created.
		if(ArrayUtils.isEmpty(imageBytes)){
			return;
		}
		outputImageToFile(fileName,
				TileTool.getBufferedImageFromBytes(imageBytes), outputOption);
	}

	protected boolean isResolutionEquals( double resolution1,
			double resolution2){
		if(Math.abs(resolution1 - resolution2) < RESOLUTION_TOLERANCE){
			return true;
		}
		return false;
	}

	protected Map<String, MapParameter> getDefaultMapParameters(){
		return defaultMapParameters;
	}

	protected void setDefaultMapParameters( Map<String, MapParameter> mapsParams){
		this.defaultMapParameters = mapsParams;
	}

	/**
	 * 初始化
	 * 
	 * @param setting
	 *            MapProviderSetting配置
	 */
	protected void init( MapProviderSetting setting){
		// Lets subclasses validate the setting before it is stored and the hooks run.
		this.checkSetting(setting);

		this.setting = setting;

		List<String> mapNames = this.initSupportedMapNames();

		// A null name list is logged and treated as empty, but null default parameters below abort
		// init with IllegalStateException.
		if(mapNames == null){
			logger.error(message.getMessage(
					ARMPResource.TILEDMAPPROVIDER_INIT_INITMAPLIST_FAILED, this.getClass()
							.toString()));
			mapNames = new ArrayList<String>();
		}

		// Both collections are copied, so later changes to what the hooks returned do not affect
		// the provider.
		this.supportedMapNames = new ArrayList<String>();
		supportedMapNames.addAll(mapNames);

		Map<String, MapParameter> defaultParam = this.initDefaultMapParameter();
		if(defaultParam == null){
			throw new IllegalStateException(
					message.getMessage(
							ARMPResource.TILEDMAPPROVIDER_INIT_INITMAPSTATUS_FAILED, this
									.getClass().toString()));
		}
		this.defaultMapParameters = new HashMap<String, MapParameter>();

		this.defaultMapParameters.putAll(defaultParam);
	}

	/**
	 * Callback from generateBigImage: receives each tile's parameters with its fetched image and
	 * paints it onto the shared canvas.
	 */
	protected interface TileImageDrawer {

		void draw( TileImagePrameter param, BufferedImage image);
	}

	/**
	 * Describes one tile to fetch: x is its column and y its row at the given resolution, counted
	 * from origin. viewBounds derives the tile's ground extent, and viewer is its pixel size.
	 */
	public static class TileImagePrameter {

		public int x;

		public int y;

		public double resolution;

		public Point2D origin;

		public int tileImageWidth;

		public int tileImageHeight;

		public ImageOutputOption outputOption;

		public String mapName;

		public String version;

		public MapParameter mapParameter;

		public Rectangle2D viewBounds(){
			return TileTool.getBounds(x, y, resolution, tileImageWidth,
					tileImageHeight, origin);
		}

		public Rectangle viewer(){
			return new Rectangle(0, 0, tileImageWidth, tileImageHeight);
		}

		public TileImagePrameter(){
		}

		public TileImagePrameter( MapParameter mapParameter,
				ImageOutputOption outputOption, Point2D origin,
				double resolution, int tileImageWidth, int tileImageHeight,
				int x, int y){
			super();
			this.mapParameter = mapParameter;
			this.origin = origin;
			this.x = x;
			this.y = y;
			this.tileImageWidth = tileImageWidth;
			this.tileImageHeight = tileImageHeight;
			this.resolution = resolution;
			this.outputOption = outputOption;
			this.mapName = mapParameter.name;
			// The tile version is taken from the request's tileversion, so tiles of different
			// versions can be told apart.
			this.version = mapParameter.tileversion;
		}
	}

	private String toOutputUrl( String filePath){
		// Turns the file path into a path relative to the output directory: "<out>/temp/a/b.png"
		// becomes "temp/a/b.png". The output site gets a trailing "/" when it lacks one. Needs a
		// non-null setting.
		String resultPath = filePath.replace(getOutputDirectory(), "");
		String preUrl = this.setting.getOutputSite();
		if(!preUrl.endsWith(REPLACEMENT)){
			preUrl += REPLACEMENT;
		}
		return preUrl + Tool.encodeURLWithUTF8(resultPath);
	}

	/**
	 * 根据瓦片参数逐个出图，并交给drawer绘制到大图中
	 * 
	 * @param drawer
	 *            瓦片绘制器
	 * @param execList
	 *            待出图的瓦片参数
	 * @return 是否出图成功
	 */
	protected abstract AtomicBoolean generateBigImage( TileImageDrawer drawer,
			TileImagePrameter[] execList);

	/**
	 * Requires overlap of positive area; rectangles that only touch at an edge do not intersect.
	 * Top is taken as greater than bottom.
	 */
	private boolean intersects( Rectangle2D sr, Rectangle2D dr){
		double x0 = Math.max(sr.getLeft(), dr.getLeft());
		double y0 = Math.max(sr.getBottom(), dr.getBottom());
		double x1 = Math.min(sr.getRight(), dr.getRight());
		double y1 = Math.min(sr.getTop(), dr.getTop());
		return y1 > y0 && x1 > x0;
	}

	private byte[] renderImageBytes( MapParameter mapParam,
			ImageOutputOption outputOption, double resolution){
		BufferedImage image = this.outputImage(mapParam, outputOption, resolution);
		if(image != null){
			return TileTool.getBytesFromBufferedImage(image, outputOption.format.toString());
		}
		// An empty array, not null, signals that the blank image should be used.
		return new byte[0];
	}

	/**
	 * 瓦片供图支持分辨率列表
	 * 
	 * @param name
	 *            地图名称
	 * 
	 * @return 支持的分辨率
	 */
	public abstract double[] getSupportResolutions( String name);

	/**
	 * 初始化支持出图的地图名列表
	 * 
	 * @return 地图名列表
	 */
	protected abstract List<String> initSupportedMapNames();

	/**
	 * 初始化默认地图参数
	 * 
	 * @return 默认参数
	 */
	protected abstract Map<String, MapParameter> initDefaultMapParameter();

	/**
	 * 获取支持的图片格式
	 * 
	 * @param name
	 *            地图名称
	 * @return OutputFormat类型
	 */
	public abstract OutputFormat[] getSupportImageFormat( String name);

	/**
	 * 获取瓦片数据的原点
	 * 
	 * @param name
	 *            地图名称
	 * @return 瓦片数据的原点
	 */
	protected abstract Point2D getOrigin( String name);

	/**
	 * 是否启用缓存
	 * 
	 * @return 启用缓存为 true；否则为 false
	 */
	protected abstract boolean cacheEnabled();

	/**
	 * 生成出图结果的文件路径
	 * 
	 * @param mapParam
	 *            地图参数
	 * @param outputOption
	 *            图片输出参数
	 * @param isTemp
	 *            是否为临时文件，临时文件名中带时间戳
	 * @return 文件路径
	 */
	private String buildCachePath( MapParameter mapParam,
			ImageOutputOption outputOption, boolean isTemp){
		// Builds <out>/temp/<name>_<w>x<h>[_t]/<scale>/<col>/<row>[_<millis>].<ext>, with the name
		// trimmed and stripped of characters not allowed in file names.
		StringBuffer filePathbuffer = new StringBuffer();
		filePathbuffer.append(REPLACEMENT);
		String mapName = mapParam.name.trim();
		String postFix;
		filePathbuffer.append(sanitizeName(mapName));
		filePathbuffer.append("_");
		filePathbuffer.append(mapParam.viewer.getWidth());
		filePathbuffer.append("x");
		filePathbuffer.append(mapParam.viewer.getHeight());
		if(outputOption.transparent){
			filePathbuffer.append("_t");
		}
		filePathbuffer.append(REPLACEMENT);
		// 地图参数中的比例尺
		String mapViewBoundsZoomScale = null;
		// Scales above 1 become "N" plus the truncated value; otherwise the rounded reciprocal is
		// used, so 0.0001 gives "10000". A scale of 0 gives an infinite reciprocal, which
		// Math.round turns into Long.MAX_VALUE.
		if(mapParam.scale > 1.0){
			long mapViewBoundsZoomScaleLong = (long) mapParam.scale;
			mapViewBoundsZoomScale = "N" + mapViewBoundsZoomScaleLong;
		}else{
			long viewScaleLong = Math.round(1.0 / mapParam.scale);
			mapViewBoundsZoomScale = String.valueOf(viewScaleLong);
		}
		// col and row are the view center's pixel offsets from the tile origin, not tile indices.
		// For example, a center 1000 units right of origin at 2 units per pixel gives col 500.
		double xResolution = mapParam.viewBounds.width() / mapParam.viewer.getWidth();
		// 行号
		int row = (int) (Math.round((getOrigin(mapName).y - mapParam.viewBounds.center().y)
				/ (mapParam.viewBounds.height() / mapParam.viewer.getHeight())));

		// 列号
		int col = (int) (Math.round((mapParam.viewBounds.center()
				.x - getOrigin(mapName).x)
				/ xResolution));

		filePathbuffer.append(mapViewBoundsZoomScale);
		filePathbuffer.append(REPLACEMENT);
		filePathbuffer.append(col);
		filePathbuffer.append(REPLACEMENT);
		filePathbuffer.append(row);
		// 临时文件追加时间戳
		if(isTemp){
			// The timestamp makes each uncached request's file distinct.
			filePathbuffer.append(String.format("_%d", System.currentTimeMillis()));
		}
		filePathbuffer.append(".");
		postFix = TileTool.getImageFilePostfix(outputOption.format);
		filePathbuffer.append(postFix);
		// Backslashes from a Windows output path are turned into "/".
		return (getOutputDirectory() + CACHE_DIR + filePathbuffer.toString())
				.replaceAll(REGEX, REPLACEMENT);
	}

	private String buildBlankImagePath( MapParameter mapParam,
			ImageOutputOption outputOption){
		// This sets customParams on the parameters that getMapImage returns, marking the result as
		// a blank image.
		mapParam.customParams = "blankImage";
		String cacheImageFileName = outputOption.transparent ? "transparent.png" : "blank.png";
		String cacheFileFolder = getOutputDirectory() + CACHE_DIR;
		// The folder ends with "_", so the path reads, for example,
		// "<out>/temp/256x256_blank.png", shared by all maps with that viewer size.
		cacheFileFolder += REPLACEMENT + mapParam.viewer.getWidth() + "x" + mapParam.viewer.getHeight() + "_";
		String cacheFilePath = cacheFileFolder + cacheImageFileName;
		return cacheFilePath.replaceAll(REGEX, REPLACEMENT);
	}

	/**
	 * 获取绝对路径
	 * 
	 * @return 绝对路径
	 */
	private String getOutputDirectory(){
		// Needs a setting with an output path, and always ends with a single trailing "/" appended
		// here.
		String folder = setting.getOutputPath().replaceAll(REGEX,
				REPLACEMENT);
		return folder + REPLACEMENT;
	}

	/**
	 * 移除地图名中的非法字符串
	 * 
	 * @param mapName
	 *            原始地图名
	 * @return 移除非法字符串后的地图名
	 */
	private String sanitizeName( String mapName){
		// Removes \ / : * ? " < > | so the name is usable as a folder name.
		return mapName.replaceAll("[\\\\/:*?\"<>|]", "");
	}

	/**
	 * Column index of a coordinate, counted rightward from origin.x. The start variant rounds down
	 * and the end variant rounds up.
	 */
	private int getStartTileIndex( double coordinate, double originCoordinate,
			double resolution, int tilePixels){
		return getColumnIndexBySpan(coordinate, originCoordinate, tilePixels * resolution, tilePixels);
	}

	private int getColumnIndexBySpan( double coordinate, double originCoordinate,
			double tileSpan, int tilePixels){
		return calcTileIndex(coordinate, originCoordinate, tileSpan, false, tilePixels);
	}

	private int getEndTileIndex( double coordinate, double originCoordinate,
			double resolution, int tilePixels){
		return calcTileIndex(coordinate, originCoordinate, tilePixels * resolution, true, tilePixels);
	}

	/**
	 * Row index of a coordinate, counted downward from origin.y, which is why the origin comes
	 * first.
	 */
	private int getRowIndexBySpan( double originCoordinate, double coordinate,
			double tileSpan, int tilePixels){
		return calcTileIndex(originCoordinate, coordinate, tileSpan, false, tilePixels);
	}

	private int getTopTileIndex( double originCoordinate, double coordinate,
			double resolution, int tilePixels){
		return getRowIndexBySpan(originCoordinate, coordinate, resolution * tilePixels, tilePixels);
	}

	private int getBottomTileIndex( double originCoordinate, double coordinate,
			double resolution, int tilePixels){
		return calcTileIndex(originCoordinate, coordinate, tilePixels * resolution, true, tilePixels);
	}

	/**
	 * 计算瓦片索引，坐标未与瓦片边界对齐时标记需要重采样
	 */
	private int calcTileIndex( double start, double end, double tileSpan,
			boolean roundUp, int tilePixels){
		// The distance modulo the tile span shows how far the coordinate lies from a tile edge.
		// For example, with a 512-unit span (256 px at 2) and a distance of 1030, the remainder is
		// 6. That is at least a pixel (2) from both edges, so resampling is flagged.
		double remainder = Math.abs((start - end) % tileSpan);
		double pixelSpan = tileSpan / tilePixels;
		if(!(remainder < pixelSpan) && !(tileSpan - remainder < pixelSpan)){
			resampleRequired.set(true);
		}
		return TileTool.getTileIndex(start, end, tileSpan, tilePixels, roundUp);
	}

	private ImageOutputOption normalizeOutputOption( String mapName,
			ImageOutputOption outputOption){
		// A null option is rejected with the null-parameter message.
		if(outputOption == null){
			throw new IllegalArgumentException(message.getMessage(ARMPResource.NULL_MAPPARAMETER));
		}
		boolean formatSupported = false;
		// Works on a copy, so the caller's option is not changed; a missing background color
		// defaults to white.
		ImageOutputOption newOutputOption = new ImageOutputOption(outputOption);
		if(newOutputOption.backColor == null){
			newOutputOption.backColor = new com.torrerio.services.components.commontypes.Color(255, 255, 255);
		}
		OutputFormat[] supportImageFormat = getSupportImageFormat(mapName);
		if(supportImageFormat != null && supportImageFormat.length > 0){
			for(OutputFormat format : supportImageFormat){
				// An unsupported format is replaced by the map's first supported format; a null or
				// empty list keeps whatever was requested.
				if(format.equals(outputOption.format)){
					formatSupported = true;
				}
			}
			if(!formatSupported){
				newOutputOption.format = supportImageFormat[0];
			}
		}
		return newOutputOption;
	}

	private MapParameter copyValidParameter( MapParameter mapParam){
		if(mapParam == null){
			throw new IllegalArgumentException(message.getMessage(ARMPResource.NULL_MAPPARAMETER));
		}
		if(!getNames().contains(mapParam.name)){
			throw new IllegalArgumentException(message.getMessage(ARMPResource.MAP_NAME_NOT_EXIST, mapParam.name));
		}
		// The viewer must exist and be valid, and the rectify type must be set. A missing or
		// invalid viewer is reported with the unknown-map-name message.
		if(mapParam.viewer != null && mapParam.viewer.isValid()){
			if(mapParam.rectifyType == null){
				throw new IllegalArgumentException(message.getMessage(ARMPResource.NULL_RECTIFYTYPEOFMAPPARAMETER));
			}
			return new MapParameter(mapParam);
		}
		throw new IllegalArgumentException(message.getMessage(ARMPResource.MAP_NAME_NOT_EXIST, mapParam.name));
	}

	protected double getResolutoinByScale(double temp, MapParameter mapParameter){
		double xResolution = mapParameter.viewBounds.width() / mapParameter.viewer.getWidth();
		// Multiplies temp by the scale and divides by the x resolution: temp 100, scale 0.001 and
		// a view 1000 units wide on 500 pixels (resolution 2) give 0.05.
		return temp * mapParameter.scale / xResolution;
	}

	/**
	 * 是否需要将出图结果写入文件
	 * 
	 * @param cacheEnabled
	 *            是否启用缓存
	 * @param returnType
	 *            返回类型
	 * @return 启用缓存或返回类型为URL、FILEURI时为true
	 */
	private boolean needsFileOutput( boolean cacheEnabled, ReturnType returnType){
		// The file is written when caching is on, or when the caller gets a URL or path that must
		// point at an existing file.
		if(cacheEnabled){
			return true;
		}
		if(ReturnType.URL.equals(returnType) || ReturnType.FILEURI.equals(returnType)){
			return true;
		}
		return false;
	}

	@Override
	public boolean support( String mapName, MapCapability capability){
		// Image output and cache clearing are reported as supported for every map name; all other
		// capabilities are not.
		if(MapCapability.MapImage.equals(capability)){
			return true;
		}else if(MapCapability.Cache.equals(capability)){
			return true;
		}
		return false;
	}

}
