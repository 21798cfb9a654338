/*
 * Routes each SpatialAnalyst operation to one of the SpatialAnalystProvider instances held by a
 * ComponentContext. The outer class forwards its analysis and query calls to a JDK dynamic proxy.
 * That proxy's CatchAllExceptionHandler calls the same method on an InnerImpl by reflection;
 * exceptions from methods returning GeometrySpatialAnalystResult or DatasetSpatialAnalystResult
 * become failed result objects, and all others are rethrown. InnerImpl checks the arguments and
 * picks the provider by a "dataset@datasource" sign, by datasource or dataset name, by the
 * requested result dataset, or by letting the context choose. setComponentContext must run before
 * any routed call, because InnerImpl reads the provider list from the context on every lookup.
 */
package com.torrerio.services.components.impl;

import com.torrerio.services.components.Component;
import com.torrerio.services.components.ComponentContext;
import com.torrerio.services.components.ComponentContextAware;
import com.torrerio.services.components.SpatialAnalyst;
import com.torrerio.services.components.SpatialAnalystNameMapping;
import com.torrerio.services.components.commontypes.BufferAnalystParameter;
import com.torrerio.services.components.commontypes.BufferResultSetting;
import com.torrerio.services.components.commontypes.ComputeDistanceResult;
import com.torrerio.services.components.commontypes.ComputeMinDistanceParameterForDatasetInput;
import com.torrerio.services.components.commontypes.ComputeMinDistanceParameterForGeometriesInput;
import com.torrerio.services.components.commontypes.CostPathLineResult;
import com.torrerio.services.components.commontypes.CutFillResult;
import com.torrerio.services.components.commontypes.DataReturnMode;
import com.torrerio.services.components.commontypes.DataReturnOption;
import com.torrerio.services.components.commontypes.DatasetInfo;
import com.torrerio.services.components.commontypes.DatasetOverlayResultSetting;
import com.torrerio.services.components.commontypes.DatasetSpatialAnalystResult;
import com.torrerio.services.components.commontypes.DensityAnalystParameterInput;
import com.torrerio.services.components.commontypes.ExtractParameter;
import com.torrerio.services.components.commontypes.GenerateSpatialDataParameter;
import com.torrerio.services.components.commontypes.GeoRelationParameter;
import com.torrerio.services.components.commontypes.GeoRelationResult;
import com.torrerio.services.components.commontypes.Geometry;
import com.torrerio.services.components.commontypes.GeometrySpatialAnalystResult;
import com.torrerio.services.components.commontypes.GeometrySpatialAnalystResultSetting;
import com.torrerio.services.components.commontypes.GeometryWithPrjCoordSys;
import com.torrerio.services.components.commontypes.InterpolateType;
import com.torrerio.services.components.commontypes.InterpolationParameter;
import com.torrerio.services.components.commontypes.InterpolationResult;
import com.torrerio.services.components.commontypes.Point2D;
import com.torrerio.services.components.commontypes.ProfileResult;
import com.torrerio.services.components.commontypes.ProximityAnalystParameterForDatasetInput;
import com.torrerio.services.components.commontypes.ProximityAnalystParameterForPointsInput;
import com.torrerio.services.components.commontypes.ProximityAnalystResult;
import com.torrerio.services.components.commontypes.QueryParameter;
import com.torrerio.services.components.commontypes.Route;
import com.torrerio.services.components.commontypes.RouteCalculateMeasureResult;
import com.torrerio.services.components.commontypes.SlopeType;
import com.torrerio.services.components.commontypes.SmoothMethod;
import com.torrerio.services.components.commontypes.TerrainAnalystSetting;
import com.torrerio.services.components.resource.SpatialAnalystResource;
import com.torrerio.services.components.spi.Disposable;
import com.torrerio.services.components.spi.ProviderSelector;
import com.torrerio.services.components.spi.SpatialAnalystProvider;
import com.torrerio.services.util.ResourceManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * setComponentContext and dispose go straight to inner. Every other SpatialAnalyst method is
 * forwarded to proxyAnalyst, so its exceptions pass through CatchAllExceptionHandler before
 * reaching the caller.
 */
@Component(
        providerTypes = SpatialAnalystProvider.class,
        nameMapping = SpatialAnalystNameMapping.class,
        type = "SpatialAnalyst"
)
public class SpatialAnalystImpl implements ComponentContextAware, SpatialAnalyst, Disposable {

	/**
	 * Tells the dispatch helpers extractIsolineOrRegion and extractFromPointsWithProvider which
	 * provider method to call: ISOLINE selects extractIsoline, and any other value selects
	 * extractIsoregion.
	 */
	enum ExtractType {
		ISOLINE,
		ISOREGION
	}

	/**
	 * Holds the routing and validation logic. It throws IllegalArgumentException or
	 * IllegalStateException on bad input and leaves it to the outer class's proxy handler to turn
	 * those into result objects. Its only instance state is the component context.
	 */
	static class InnerImpl implements ComponentContextAware, SpatialAnalyst, Disposable {
		/**
		 * Shared by all instances. Each exception message in InnerImpl is looked up here by a
		 * SpatialAnalystResource key, sometimes with the offending value as an argument.
		 */
		private static ResourceManager resourceManager = new ResourceManager("com.torrerio.services.components.SpatialAnalystImplResource");
		/**
		 * Null until setComponentContext runs. getProviders, getProvider and interpolate
		 * dereference it, so a routed call made before then throws NullPointerException inside
		 * InnerImpl.
		 */
		private ComponentContext context;

		public InnerImpl() {
		}

		/**
		 * Rejects null with IllegalStateException, so once set the context stays non-null. A later
		 * call replaces it, and every later lookup uses the new context's providers.
		 */
		@Override
		public void setComponentContext(ComponentContext context) {
			if (context == null) {
				throw new IllegalStateException(resourceManager.getMessage(SpatialAnalystResource.NULL_COMPONENT_CONTEXT));
			}
			this.context = context;
		}

		/**
		 * Merges the dataset names of every provider that serves datasourceName, keeping
		 * first-seen order and dropping duplicates. For example, providers returning [a, b] and
		 * [b, c] give [a, b, c]. An unknown datasource yields an empty list, never null.
		 */
		@Override
		public List<String> getDatasetNames(String datasourceName) {
			List<String> datasetNames = new ArrayList<String>();
			for (int i = 0; i < getProviders().size(); i++) {
				SpatialAnalystProvider provider = getProviders().get(i);
				// Providers that do not list this datasource are skipped without calling
				// getDatasetNames on them.
				if (provider.getDatasourceNames().contains(datasourceName)) {
					List<String> providerDatasetNames = provider.getDatasetNames(datasourceName);
					if (providerDatasetNames != null) {
						for (String datasetName : providerDatasetNames) {
							// Names are compared with equals, so names that differ only in case
							// are kept as separate entries.
							if (datasetNames.contains(datasetName)) {
								continue;
							}
							datasetNames.add(datasetName);
						}
					}
				}
			}
			return datasetNames;
		}

		/**
		 * Same merge as getDatasetNames, but across all providers. Names are collected in provider
		 * order, duplicates are removed, and a provider returning null contributes nothing. With
		 * no providers the result is an empty list.
		 */
		@Override
		public List<String> getDatasourceNames() {
			List<String> datasourceNames = new ArrayList<String>();
			for (int i = 0; i < getProviders().size(); i++) {
				List<String> providerDatasourceNames = getProviders().get(i).getDatasourceNames();
				if (providerDatasourceNames != null) {
					for (String datasourceName : providerDatasourceNames) {
						if (datasourceNames.contains(datasourceName)) {
							continue;
						}
						datasourceNames.add(datasourceName);
					}
				}
			}
			return datasourceNames;
		}

		/**
		 * When findProvider rejects the arguments, this returns true without calling any provider,
		 * so a null name or a dataset that no provider holds is reported as deleted. Otherwise the
		 * first provider holding the dataset decides the result.
		 */
		@Override
		public boolean deleteDataset(String datasourceName, String datasetName) {
			SpatialAnalystProvider provider = null;
			try {
				provider = findProvider(datasourceName, datasetName);
			} catch (IllegalArgumentException ex) {
				return true;
			}
			return provider.deleteDataset(datasourceName, datasetName);
		}


		/**
		 * For an unknown dataset, findProvider throws IllegalArgumentException instead of
		 * returning null. DatasetInfo is not one of the result types the proxy handler converts,
		 * so that exception reaches the caller of the outer class.
		 */
		@Override
		public DatasetInfo getDatasetInfo(String datasourceName, String datasetName) {
			SpatialAnalystProvider spatialAnalystProvider = findProvider(datasourceName, datasetName);
			return spatialAnalystProvider == null ? null : spatialAnalystProvider.getDatasetInfo(datasourceName, datasetName);
		}

		/**
		 * Finds the provider that owns datasetName inside datasourceName. Both names must be
		 * non-null. Providers are checked in context order and the first match wins, so if two
		 * providers expose the same dataset, the earlier one is used.
		 */
		private SpatialAnalystProvider findProvider(String datasourceName, String datasetName) {
			checkNotNull(datasourceName, resourceManager.getMessage(SpatialAnalystResource.NULL_DATASOURCE_NAME));
			checkNotNull(datasetName, resourceManager.getMessage(SpatialAnalystResource.NULL_DATASET_NAME));
			SpatialAnalystProvider provider = null;
			// The provider == null condition stops the scan at the first match, so later providers
			// cannot overwrite it.
			for (int i = 0; i < getProviders().size() && provider == null; i++) {
				SpatialAnalystProvider tmp = getProviders().get(i);
				if (tmp.getDatasourceNames().contains(datasourceName)) {
					if (tmp.getDatasetNames(datasourceName).contains(datasetName)) {
						provider = tmp;
					}
				}
			}

			// With no match this throws the DATASET_NOT_EXIST IllegalArgumentException; for
			// dataset roads in datasource world, the message argument is roads@world.
			checkNotNull(provider, resourceManager.getMessage(SpatialAnalystResource.DATASET_NOT_EXIST, datasetName + "@" + datasourceName));
			return provider;
		}


		/**
		 * Geometry-only operations carry no dataset name, so the context chooses the provider
		 * through a selector that accepts every candidate.
		 */
		@Override
		public GeometrySpatialAnalystResult buffer(Geometry geometry, BufferAnalystParameter parameter,
		                                           GeometrySpatialAnalystResultSetting resultSetting) {
			return getProvider(NullProviderSelector.getNullProviderSelectorList())
					.buffer(geometry, parameter, resultSetting);
		}

		@Override
		public GeometrySpatialAnalystResult buffer(GeometryWithPrjCoordSys geometry, BufferAnalystParameter parameter,
		                                           GeometrySpatialAnalystResultSetting resultSetting) {
			return getProvider(NullProviderSelector.getNullProviderSelectorList())
					.buffer(geometry, parameter, resultSetting);
		}

		/**
		 * Routes by the source dataset sign. Before delegating, it checks that a requested result
		 * dataset sits in a datasource of the same provider.
		 */
		@Override
		public DatasetSpatialAnalystResult buffer(String datasetSign, QueryParameter queryParameter,
		                                          BufferAnalystParameter parameter, BufferResultSetting resultSetting) {
			SpatialAnalystProvider provider = getProviderBySign(datasetSign);
			// A null resultSetting passes a null option, which checkDataReturnOption accepts
			// without checking.
			checkDataReturnOption(provider, resultSetting == null ? null : resultSetting.dataReturnOption);
			return provider.buffer(datasetSign, queryParameter, parameter, resultSetting);
		}

		/**
		 * 判断结果数据集信息数据集在同一数据源中
		 *
		 * @param option
		 */
		private void checkDataReturnOption(SpatialAnalystProvider provider, DataReturnOption option) {
			// The option passes unchecked if it is null, uses a mode that writes no dataset, has a
			// blank name, or has a name without a usable datasource part. Only an explicit
			// datasource suffix is validated.
			if (option == null) {
				return;
			}

			if (!isDatasetReturnMode(option.dataReturnMode)) {
				return;
			}

			if (isBlank(option.dataset)) {
				return;
			}

			// Trimmed so that surrounding spaces do not end up in the extracted datasource name.
			String dataset = option.dataset.trim();
			// Splits at the last '@', so for "a@b@c" the datasource checked is "c".
			// resolveProvider splits at the first '@' instead.
			int splitPos = dataset.lastIndexOf('@');
			// A trailing '@' (as in "result@") or no '@' at all leaves no datasource to compare,
			// so the option is accepted as it is.
			if (splitPos >= dataset.length() - 1 || splitPos == -1) {
				return;
			}

			String datasourceName = dataset.substring(splitPos + 1);
			// Example: a source served by a provider listing [ds1] with result "out@ds2" throws
			// IllegalArgumentException, because the result would land in another provider.
			if (!provider.getDatasourceNames().contains(datasourceName)) {
				throw new IllegalArgumentException(resourceManager.getMessage(SpatialAnalystResource.SPATIALANALYSTIMPL_RELATEDDATAINDIFFERPROVIDER));
			}
		}

		private boolean isBlank(String str) {
			return str == null || str.trim().length() == 0;
		}

		/**
		 * DATASET_ONLY and DATASET_AND_RECORDSET both write a result dataset. Every other mode,
		 * and null, counts as writing none.
		 */
		private boolean isDatasetReturnMode(DataReturnMode mode) {
			return DataReturnMode.DATASET_AND_RECORDSET.equals(mode)
					|| DataReturnMode.DATASET_ONLY.equals(mode);
		}

		/**
		 * Turns a sign of the form dataset@datasource into its provider via findProvider. A null
		 * sign is rejected here with its own message.
		 */
		private SpatialAnalystProvider getProviderBySign(String datasetSign) {
			if (datasetSign == null) {
				throw new IllegalArgumentException(resourceManager.getMessage(SpatialAnalystResource.NULL_DATASET_SIGN));
			}

			// String.split drops trailing empty parts. So "roads@" gives one part and is rejected,
			// and "a@b@c" gives three and is rejected. "@world" gives two and passes with an empty
			// dataset name.
			String[] infos = datasetSign.split("@");
			if (infos.length != 2) {
				// 参数名称是 datasetSign，也就是 "@" 左边（[0]）是数据集名称，右边（[1]）是数据源名称
				throw new IllegalArgumentException(resourceManager.getMessage(SpatialAnalystResource.INVALID_DATASET_SIGN, datasetSign));
			}
			// The arguments are swapped because findProvider takes the datasource first:
			// "roads@world" looks up dataset roads in datasource world.
			return findProvider(infos[1], infos[0]);
		}

		// if not in the same provider, throw out
		private SpatialAnalystProvider getSingleProvider(String[] datasetSigns) {
			// Resolves every sign and compares each provider with the previous one by reference,
			// so all signs must map to the same provider instance. The first mismatch throws
			// IllegalArgumentException, and an unknown sign throws from findProvider.
			SpatialAnalystProvider[] providers = new SpatialAnalystProvider[datasetSigns.length];
			if (providers.length != 0) {
				providers[0] = getProviderBySign(datasetSigns[0]);
				for (int i = 1; i < datasetSigns.length; i++) {
					providers[i] = getProviderBySign(datasetSigns[i]);

					if (providers[i] != providers[i - 1] || providers[i] == null) {
						throw new IllegalArgumentException(resourceManager.getMessage(SpatialAnalystResource.DATASETS_IN_DIFFERENT_WORKSPACES));
					}
				}
			}
			return providers[0];
		}

		/**
		 * Two-dataset overlays need both inputs in one provider. A mismatch or an unknown dataset
		 * throws, and the proxy handler returns that as a failed DatasetSpatialAnalystResult
		 * carrying the message.
		 */
		@Override
		public DatasetSpatialAnalystResult clip(String datasetSign1, QueryParameter queryParameter1,
		                                        String datasetSign2, QueryParameter queryParameter2, DatasetOverlayResultSetting resultSetting) {
			SpatialAnalystProvider spatialAnalystProvider = getSingleProvider(new String[]{datasetSign1, datasetSign2});
			return spatialAnalystProvider.clip(datasetSign1, queryParameter1, datasetSign2, queryParameter2, resultSetting);
		}

		@Override
		public DatasetSpatialAnalystResult clip(String datasetSign, QueryParameter queryParameter, Geometry[] overlayRegions,
		                                        DatasetOverlayResultSetting resultSetting) {
			// Validation runs before the provider is resolved, so malformed regions are reported
			// even when the dataset sign is also bad.
			checkOverlayRegions(overlayRegions);
			return getProviderBySign(datasetSign).clip(datasetSign, queryParameter, overlayRegions, resultSetting);
		}

		/**
		 * Requires a non-null, non-empty array whose elements are all valid regions, checked in
		 * order up to the first bad one. checkRegion can fill in parts, so the caller's geometries
		 * may already be changed when a later element fails.
		 */
		void checkOverlayRegions(Geometry[] overlayRegions) {
			checkNotNull(overlayRegions, resourceManager.getMessage(SpatialAnalystResource.NULL_OVERLAY_REGIONS));
			if (overlayRegions.length == 0) {
				throw new IllegalArgumentException(resourceManager.getMessage(SpatialAnalystResource.EMPTY_OVERLAY_REGIONS));
			}
			for (int i = 0; i < overlayRegions.length; i++) {
				checkNotNull(overlayRegions[i], resourceManager.getMessage(SpatialAnalystResource.NULL_ELEMENT_OVERLAY_REGIONS));
				checkRegion(overlayRegions[i]);
			}
		}

		/**
		 * As with the other geometry-only overlays, the context picks the provider because there
		 * is no dataset sign to route by.
		 */
		@Override
		public GeometrySpatialAnalystResult clip(Geometry sourceGeometry, Geometry clipRegion,
		                                         GeometrySpatialAnalystResultSetting resultSetting) {
			return getProvider(NullProviderSelector.getNullProviderSelectorList())
					.clip(sourceGeometry, clipRegion, resultSetting);
		}

		@Override
		public DatasetSpatialAnalystResult erase(String datasetSign1, QueryParameter queryParameter1,
		                                         String datasetSign2, QueryParameter queryParameter2, DatasetOverlayResultSetting resultSetting) {
			SpatialAnalystProvider spatialAnalystProvider = getSingleProvider(new String[]{datasetSign1, datasetSign2});
			return spatialAnalystProvider.erase(datasetSign1, queryParameter1, datasetSign2, queryParameter2, resultSetting);
		}

		@Override
		public DatasetSpatialAnalystResult erase(String datasetSign, QueryParameter queryParameter, Geometry[] overlayRegions,
		                                         DatasetOverlayResultSetting resultSetting) {
			checkOverlayRegions(overlayRegions);
			return getProviderBySign(datasetSign).erase(datasetSign, queryParameter, overlayRegions, resultSetting);
		}

		@Override
		public GeometrySpatialAnalystResult erase(Geometry sourceGeometry, Geometry overlayGeometry,
		                                          GeometrySpatialAnalystResultSetting resultSetting) {
			return getProvider(NullProviderSelector.getNullProviderSelectorList())
					.erase(sourceGeometry, overlayGeometry, resultSetting);
		}

		@Override
		public DatasetSpatialAnalystResult identity(String datasetSign1, QueryParameter queryParameter1,
		                                            String datasetSign2, QueryParameter queryParameter2, DatasetOverlayResultSetting resultSetting) {
			SpatialAnalystProvider spatialAnalystProvider = getSingleProvider(new String[]{datasetSign1, datasetSign2});
			return spatialAnalystProvider.identity(datasetSign1, queryParameter1, datasetSign2, queryParameter2, resultSetting);
		}

		@Override
		public DatasetSpatialAnalystResult identity(String datasetSign, QueryParameter queryParameter, Geometry[] overlayRegions,
		                                            DatasetOverlayResultSetting resultSetting) {
			checkOverlayRegions(overlayRegions);
			return getProviderBySign(datasetSign).identity(datasetSign, queryParameter, overlayRegions, resultSetting);
		}

		@Override
		public GeometrySpatialAnalystResult identity(Geometry sourceGeometry, Geometry overlayGeometry,
		                                             GeometrySpatialAnalystResultSetting resultSetting) {
			return getProvider(NullProviderSelector.getNullProviderSelectorList())
					.identity(sourceGeometry, overlayGeometry, resultSetting);
		}

		@Override
		public DatasetSpatialAnalystResult intersect(String datasetSign1, QueryParameter queryParameter1,
		                                             String datasetSign2, QueryParameter queryParameter2, DatasetOverlayResultSetting resultSetting) {
			SpatialAnalystProvider spatialAnalystProvider = getSingleProvider(new String[]{datasetSign1, datasetSign2});
			return spatialAnalystProvider.intersect(datasetSign1, queryParameter1, datasetSign2, queryParameter2,
					resultSetting);
		}

		@Override
		public DatasetSpatialAnalystResult intersect(String datasetSign, QueryParameter queryParameter,
		                                             Geometry[] overlayRegions, DatasetOverlayResultSetting resultSetting) {
			checkOverlayRegions(overlayRegions);
			return getProviderBySign(datasetSign).intersect(datasetSign, queryParameter, overlayRegions, resultSetting);
		}

		@Override
		public GeometrySpatialAnalystResult intersect(Geometry sourceGeometry, Geometry overlayGeometry,
		                                              GeometrySpatialAnalystResultSetting resultSetting) {
			return getProvider(NullProviderSelector.getNullProviderSelectorList())
					.intersect(sourceGeometry, overlayGeometry, resultSetting);
		}

		@Override
		public DatasetSpatialAnalystResult union(String datasetSign1, QueryParameter queryParameter1,
		                                         String datasetSign2, QueryParameter queryParameter2, DatasetOverlayResultSetting resultSetting) {
			SpatialAnalystProvider spatialAnalystProvider = getSingleProvider(new String[]{datasetSign1, datasetSign2});
			return spatialAnalystProvider.union(datasetSign1, queryParameter1, datasetSign2, queryParameter2, resultSetting);
		}

		@Override
		public DatasetSpatialAnalystResult union(String datasetSign, QueryParameter queryParameter, Geometry[] overlayRegions,
		                                         DatasetOverlayResultSetting resultSetting) {
			checkOverlayRegions(overlayRegions);
			return getProviderBySign(datasetSign).union(datasetSign, queryParameter, overlayRegions, resultSetting);
		}

		@Override
		public GeometrySpatialAnalystResult union(Geometry sourceGeometry, Geometry overlayGeometry,
		                                          GeometrySpatialAnalystResultSetting resultSetting) {
			return getProvider(NullProviderSelector.getNullProviderSelectorList())
					.union(sourceGeometry, overlayGeometry, resultSetting);
		}

		@Override
		public DatasetSpatialAnalystResult update(String datasetSign1, QueryParameter queryParameter1,
		                                          String datasetSign2, QueryParameter queryParameter2, DatasetOverlayResultSetting resultSetting) {
			SpatialAnalystProvider spatialAnalystProvider = getSingleProvider(new String[]{datasetSign1, datasetSign2});
			return spatialAnalystProvider.update(datasetSign1, queryParameter1, datasetSign2, queryParameter2, resultSetting);
		}

		@Override
		public DatasetSpatialAnalystResult update(String datasetSign, QueryParameter queryParameter, Geometry[] overlayRegions,
		                                          DatasetOverlayResultSetting resultSetting) {
			checkOverlayRegions(overlayRegions);
			return getProviderBySign(datasetSign).update(datasetSign, queryParameter, overlayRegions, resultSetting);
		}

		@Override
		public GeometrySpatialAnalystResult update(Geometry sourceGeometry, Geometry overlayGeometry,
		                                           GeometrySpatialAnalystResultSetting resultSetting) {
			return getProvider(NullProviderSelector.getNullProviderSelectorList())
					.update(sourceGeometry, overlayGeometry, resultSetting);
		}

		@Override
		public DatasetSpatialAnalystResult xor(String datasetSign1, QueryParameter queryParameter1,
		                                       String datasetSign2, QueryParameter queryParameter2, DatasetOverlayResultSetting resultSetting) {
			SpatialAnalystProvider spatialAnalystProvider = getSingleProvider(new String[]{datasetSign1, datasetSign2});
			return spatialAnalystProvider.xor(datasetSign1, queryParameter1, datasetSign2, queryParameter2, resultSetting);
		}

		@Override
		public DatasetSpatialAnalystResult xor(String datasetSign, QueryParameter queryParameter,
		                                       Geometry[] overlayRegions, DatasetOverlayResultSetting resultSetting) {
			checkOverlayRegions(overlayRegions);
			return getProviderBySign(datasetSign).xor(datasetSign, queryParameter, overlayRegions, resultSetting);
		}

		@Override
		public GeometrySpatialAnalystResult xor(Geometry sourceGeometry, Geometry overlayGeometry,
		                                        GeometrySpatialAnalystResultSetting resultSetting) {
			return getProvider(NullProviderSelector.getNullProviderSelectorList())
					.xor(sourceGeometry, overlayGeometry, resultSetting);
		}

		/**
		 * The provider receives a new ProximityAnalystParameterForDatasetInput built from input,
		 * not the caller's object. Routing uses the input datasource and dataset names, which must
		 * both be non-null and exist.
		 */
		@Override
		public ProximityAnalystResult createThiessenPolygon(ProximityAnalystParameterForDatasetInput input) {
			// The routing lookup below reads the names from this new instance, not from input.
			ProximityAnalystParameterForDatasetInput arguments = new ProximityAnalystParameterForDatasetInput(input);

			SpatialAnalystProvider provider = findProvider(arguments.inputDatasourceName, arguments.inputDatasetName);
			return provider.createThiessenPolygon(arguments);
		}

		/**
		 * Routed by the input dataset; the input object is passed on unchanged.
		 */
		@Override
		public ComputeDistanceResult computeMinDistance(ComputeMinDistanceParameterForDatasetInput input) {
			SpatialAnalystProvider provider = findProvider(input.inputDatasourceName, input.inputDatasetName);
			return provider.computeMinDistance(input);
		}

		/**
		 * Routed by the reference dataset, since the input geometries carry no datasource.
		 */
		@Override
		public ComputeDistanceResult computeMinDistance(ComputeMinDistanceParameterForGeometriesInput input) {
			SpatialAnalystProvider provider = findProvider(input.referenceDatasourceName, input.referenceDatasetName);
			return provider.computeMinDistance(input);
		}

		/**
		 * Point input has no source dataset, so routing depends on where the result goes. If a
		 * result dataset is requested, the first provider listing resultDatasourceName handles it
		 * directly. Otherwise, or if no provider lists that datasource, each provider is tried in
		 * turn.
		 */
		@Override
		public ProximityAnalystResult createThiessenPolygon(ProximityAnalystParameterForPointsInput input) {
			ProximityAnalystParameterForPointsInput arguments = new ProximityAnalystParameterForPointsInput(input);

			// The flag and resultDatasourceName are read from input, while the provider receives
			// the new instance arguments.
			if (input.createResultDataset) {
				for (int i = 0; i < getProviders().size(); i++) {
					if (getProviders().get(i).getDatasourceNames().contains(input.resultDatasourceName)
							) {
						SpatialAnalystProvider provider = getProviders().get(i);
						return provider.createThiessenPolygon(arguments);
					}
				}
				return createThiessenPolygonFromProviders(arguments);
			} else {
				return createThiessenPolygonFromProviders(arguments);
			}
		}

		/**
		 * Asks providers one by one and returns the first non-null result. An exception from a
		 * provider is caught and the next provider is tried. If none yields a result, it throws
		 * IllegalArgumentException with the last caught message, which is null when no provider
		 * threw (for example, with no providers).
		 */
		private ProximityAnalystResult createThiessenPolygonFromProviders(ProximityAnalystParameterForPointsInput arguments) {
			ProximityAnalystResult result = null;
			String errorMessage=null;
			// The result == null condition ends the loop as soon as a provider answers.
			for (int i = 0; i < getProviders().size() && result==null; i++) {
				try{
					SpatialAnalystProvider provider = getProviders().get(i);
					result=provider.createThiessenPolygon(arguments);
				}catch (Exception ex){
					errorMessage=ex.getMessage();
				}
			}
			// ProximityAnalystResult is not a type the proxy handler converts, so the exception
			// below reaches the outer caller as thrown.
			if(result!=null){
				return result;
			}else{
				throw new IllegalArgumentException(errorMessage);
			}

		}

		/**
		 * Turns a null argument into IllegalArgumentException with the given message, so null
		 * inputs surface as argument errors and not as NullPointerException further down.
		 */
		void checkNotNull(Object arg, String message) {
			if (arg == null) {
				throw new IllegalArgumentException(message);
			}
		}

		/**
		 * A null parameter throws. If a dataset is named, its owning provider handles the call; if
		 * either name is missing, the first non-null provider in the context does. Returns null
		 * only when no such provider exists.
		 */
		@Override
		public InterpolationResult interpolate(InterpolationParameter interpolationParameter) {
			if (interpolationParameter == null) {
				throw new IllegalArgumentException(resourceManager.getMessage(SpatialAnalystResource.NULL_ARGUMENT));
			}
			SpatialAnalystProvider provider = null;
			// Both input names must be set to route by dataset; a single missing name is enough to
			// fall back to the first provider.
			if (interpolationParameter.inputDatasourceName == null || interpolationParameter.inputDatasetName == null) {
				//查找一个返回值
				List<SpatialAnalystProvider> providers = getContext().getProviders(SpatialAnalystProvider.class);
				// Reads the context list directly and skips null entries, taking the first usable
				// provider in context order.
				for (SpatialAnalystProvider tmp : providers) {
					if (tmp != null) {
						provider = tmp;
						break;
					}
				}
			} else {
				provider = findProvider(interpolationParameter.inputDatasourceName, interpolationParameter.inputDatasetName);
			}

			// Reached only on the fallback path with no non-null provider, since findProvider
			// throws rather than returning null.
			if (provider == null) {
				return null;
			}

			return provider.interpolate(interpolationParameter);
		}

		/**
		 * Shorthand that fixes the interpolation type to IDW.
		 */
		@Override
		public DatasetSpatialAnalystResult extractIsoline(String datasetSign, QueryParameter queryParameter,
		                                                  String zField, double resolution, ExtractParameter extractParameter,
		                                                  DataReturnOption dataReturnOption) {
			return extractIsolineOrRegion(datasetSign, queryParameter, zField, resolution, extractParameter, dataReturnOption, ExtractType.ISOLINE, InterpolateType.IDW);
		}

		/**
		 * Shared path for dataset-based isoline and isoregion extraction. It resolves the provider
		 * from the sign and checks the result dataset's datasource against it. It then replaces
		 * the extract parameter with a new instance and calls the provider method chosen by
		 * extractType.
		 */
		DatasetSpatialAnalystResult extractIsolineOrRegion(String datasetSign, QueryParameter queryParameter,
		                                                   String zField, double resolution, ExtractParameter extractParameter,
		                                                   DataReturnOption dataReturnOption, ExtractType extractType, InterpolateType interpolateType) {
			SpatialAnalystProvider provider = getProviderBySign(datasetSign);
			checkDataReturnOption(provider, dataReturnOption);

			// A null extractParameter throws here, after the provider is resolved, so a bad sign
			// is reported first.
			ExtractParameter parameter = copyExtractParameter(extractParameter);

			DatasetSpatialAnalystResult result = null;
			// Any value other than ISOLINE, including null, takes the isoregion branch.
			if (ExtractType.ISOLINE.equals(extractType)) {
				result = provider.extractIsoline(datasetSign, queryParameter, zField, resolution, parameter, dataReturnOption, interpolateType);
			} else {
				result = provider.extractIsoregion(datasetSign, queryParameter, zField, resolution, parameter, dataReturnOption, interpolateType);
			}
			return result;
		}

		/**
		 * Rejects null with IllegalArgumentException. Otherwise returns a new ExtractParameter
		 * built from the given one, which the provider receives in place of the caller's instance.
		 */
		ExtractParameter copyExtractParameter(ExtractParameter parameter) {
			if (parameter == null) {
				throw new IllegalArgumentException(resourceManager.getMessage(SpatialAnalystResource.NULL_ARGUMENT));
			}

			return new ExtractParameter(parameter);
		}

		/**
		 * Same steps as extractIsolineOrRegion, but calls the provider overload that takes only
		 * the source sign, the extract parameter and the return option.
		 */
		@Override
		public DatasetSpatialAnalystResult extractIsoline(String sourceDatasetSign, ExtractParameter extractParameter,
		                                                  DataReturnOption dataReturnOption) {
			SpatialAnalystProvider provider = getProviderBySign(sourceDatasetSign);
			checkDataReturnOption(provider, dataReturnOption);

			ExtractParameter parameter = copyExtractParameter(extractParameter);

			return provider.extractIsoline(sourceDatasetSign, parameter, dataReturnOption);
		}

		/**
		 * Produces 30 random lowercase letters for generated result dataset names; the caller
		 * appends "@" and the datasource.
		 */
		private String randomDatasetName() {
			return RandomStringUtils.random(30, "abcdefghijklmnopqrstuvwxyz");
		}

		/**
		 * Point-based extraction has no source dataset, so the provider is chosen from the result
		 * dataset in the return option.
		 */
		@Override
		public DatasetSpatialAnalystResult extractIsoline(Point2D[] points, double[] zValues,
		                                                  double resolution, ExtractParameter extractParameter, DataReturnOption dataReturnOption, InterpolateType interpolateType) {
			return extractFromPoints(points, zValues, resolution, extractParameter, dataReturnOption, ExtractType.ISOLINE, interpolateType);
		}

		@Override
		public DatasetSpatialAnalystResult extractIsoline(Point2D[] points, double[] zValues, double resolution, ExtractParameter extractParameter, DataReturnOption dataReturnOption) {
			return extractFromPoints(points, zValues, resolution, extractParameter, dataReturnOption, ExtractType.ISOLINE, InterpolateType.IDW);
		}

		/**
		 * Copies the extract parameter and builds a working DataReturnOption. resolveProvider then
		 * chooses the provider and fills in the dataset name, and the call is dispatched by
		 * extractType.
		 */
		DatasetSpatialAnalystResult extractFromPoints(Point2D[] points, double[] zValues, double resolution,
		                                              ExtractParameter extractParameter, DataReturnOption option, ExtractType extractType, InterpolateType interpolateType) {
			ExtractParameter parameter = copyExtractParameter(extractParameter);
			// Works on a new DataReturnOption, so the dataset name that resolveProvider writes
			// lands on this instance and not on the caller's option. A null option becomes a
			// default one.
			option = option == null ? new DataReturnOption() : new DataReturnOption(option);
			// Must run before dispatch: besides choosing the provider, it rewrites option.dataset
			// into the name@datasource form the provider then receives.
			SpatialAnalystProvider provider = resolveProvider(option);
			return extractFromPointsWithProvider(points, zValues, resolution, parameter, option, extractType, provider, interpolateType);
		}

		/**
		 * Dispatch only, with no validation, so callers must pass an already prepared parameter
		 * and option.
		 */
		DatasetSpatialAnalystResult extractFromPointsWithProvider(Point2D[] points, double[] zValues,
		                                                          double resolution, ExtractParameter extractParameter, DataReturnOption option, ExtractType extractType,
		                                                          SpatialAnalystProvider provider, InterpolateType interpolateType) {
			DatasetSpatialAnalystResult result = null;
			if (ExtractType.ISOLINE.equals(extractType)) {
				result = provider.extractIsoline(points, zValues, resolution, extractParameter, option, interpolateType);
			} else {
				result = provider.extractIsoregion(points, zValues, resolution, extractParameter, option, interpolateType);
			}
			return result;
		}

		/**
		 * Isoregion counterpart of the sign-only extractIsoline overload, with the same resolve,
		 * check and copy steps.
		 */
		@Override
		public DatasetSpatialAnalystResult extractIsoregion(String sourceDatasetSign,
		                                                    ExtractParameter extractParameter, DataReturnOption dataReturnOption) {
			SpatialAnalystProvider provider = getProviderBySign(sourceDatasetSign);
			checkDataReturnOption(provider, dataReturnOption);

			ExtractParameter parameter = copyExtractParameter(extractParameter);

			return provider.extractIsoregion(sourceDatasetSign, parameter, dataReturnOption);
		}

		@Override
		public DatasetSpatialAnalystResult extractIsoregion(Point2D[] points, double[] zValues, double resolution,
		                                                    ExtractParameter extractParameter, DataReturnOption dataReturnOption) {
			return extractFromPoints(points, zValues, resolution, extractParameter, dataReturnOption, ExtractType.ISOREGION, InterpolateType.IDW);
		}


		@Override
		public DatasetSpatialAnalystResult extractIsoregion(Point2D[] points, double[] zValues, double resolution, ExtractParameter extractParameter, DataReturnOption dataReturnOption, InterpolateType interpolateType) {
			return extractFromPoints(points, zValues, resolution, extractParameter, dataReturnOption, ExtractType.ISOREGION, interpolateType);
		}

		@Override
		public DatasetSpatialAnalystResult extractIsoregion(String datasetSign,
		                                                    QueryParameter queryParameter, String zField, double resolution, ExtractParameter extractParameter,
		                                                    DataReturnOption dataReturnOption) {
			return extractIsolineOrRegion(datasetSign, queryParameter, zField, resolution, extractParameter, dataReturnOption, ExtractType.ISOREGION, InterpolateType.IDW);
		}

		@Override
		public DatasetSpatialAnalystResult extractIsoregion(String datasetSign, QueryParameter queryParameter, String zField, double resolution, ExtractParameter extractParameter, DataReturnOption dataReturnOption, InterpolateType interpolateType) {
			return extractIsolineOrRegion(datasetSign, queryParameter, zField, resolution, extractParameter, dataReturnOption, ExtractType.ISOREGION, interpolateType);
		}

		@Override
		public DatasetSpatialAnalystResult extractIsoline(String datasetSign,
		                                                  QueryParameter queryParameter, String zField, double resolution, ExtractParameter extractParameter,
		                                                  DataReturnOption dataReturnOption, InterpolateType interpolateType) {
			return extractIsolineOrRegion(datasetSign, queryParameter, zField, resolution, extractParameter, dataReturnOption, ExtractType.ISOLINE, interpolateType);
		}

		/**
		 * A null parameter throws. Routing uses routeDataset as a dataset sign, and the result
		 * option is checked against that provider.
		 */
		@Override
		public DatasetSpatialAnalystResult generateSpatialData(
				GenerateSpatialDataParameter parameter, DataReturnOption options) {
			if (null == parameter) {
				throw new IllegalArgumentException(resourceManager.getMessage(SpatialAnalystResource.NULL_ARGUMENT));
			}

			SpatialAnalystProvider provider = getProviderBySign(parameter.routeDataset);
			checkDataReturnOption(provider, options);
			return provider.generateSpatialData(parameter, options);
		}

		/**
		 * Needs a parameter with a source filter. With a named reference filter, both datasets
		 * must belong to one provider; without one, or with a blank name, only the source is
		 * resolved. The return type is an array, so failures reach the caller as exceptions, not
		 * result objects.
		 */
		@Override
		public GeoRelationResult<?>[] geoRelation(GeoRelationParameter geoRelationParameter) {
			if (null == geoRelationParameter) {
				throw new IllegalArgumentException(resourceManager.getMessage(SpatialAnalystResource.NULL_ARGUMENT));
			}
			if (null == geoRelationParameter.sourceFilter) {
				throw new IllegalArgumentException(resourceManager.getMessage(SpatialAnalystResource.NULL_ARGUMENT));
			}
			GeoRelationResult<?>[] results = null;
			SpatialAnalystProvider provider = null;
			// StringUtils.isBlank treats null, empty and whitespace-only names alike, so a
			// reference filter with such a name plays no part in routing.
			if (geoRelationParameter.referenceFilter == null || StringUtils.isBlank(geoRelationParameter.referenceFilter.name)) {
				provider = getProviderBySign(geoRelationParameter.sourceFilter.name);
			} else {
				provider = getSingleProvider(new String[]{geoRelationParameter.sourceFilter.name,
						geoRelationParameter.referenceFilter.name});
			}

			// The message is built from the resource key's enum name, with a single space as its
			// argument.
			if (null == provider) {
				throw new IllegalArgumentException(resourceManager.getMessage(SpatialAnalystResource.DATASET_NOT_EXIST.name(), " "));
			}
			results = provider.geoRelation(geoRelationParameter);

			return results;
		}

		/**
		 * Terrain calls validate only the sign here; every other argument goes to the owning
		 * provider unchanged.
		 */
		@Override
		public DatasetSpatialAnalystResult calculateAspect(String datasetSign, TerrainAnalystSetting terrainAnalystSetting,
		                                                   DataReturnOption dataReturnOption) {
			checkNotNull(datasetSign, resourceManager.getMessage(SpatialAnalystResource.NULL_DATASET_SIGN));
			return getProviderBySign(datasetSign).calculateAspect(datasetSign, terrainAnalystSetting, dataReturnOption);

		}

		@Override
		public List<DatasetSpatialAnalystResult> calculateCurvature(String datasetSign, double zFactor,
		                                                            String curvatureType, String sides, DataReturnOption dataReturnOption) {
			checkNotNull(datasetSign, resourceManager.getMessage(SpatialAnalystResource.NULL_DATASET_SIGN));
			return getProviderBySign(datasetSign).calculateCurvature(datasetSign, zFactor, curvatureType, sides, dataReturnOption);

		}

		@Override
		public DatasetSpatialAnalystResult calculateSlope(String datasetSign, TerrainAnalystSetting terrainAnalystSetting, SlopeType slopeType, double zFactor,
		                                                  DataReturnOption dataReturnOption) {
			checkNotNull(datasetSign, resourceManager.getMessage(SpatialAnalystResource.NULL_DATASET_SIGN));
			return getProviderBySign(datasetSign).calculateSlope(datasetSign, terrainAnalystSetting, slopeType, zFactor, dataReturnOption);

		}

		/**
		 * A region needs a points array with at least three points. When parts is null, it is set
		 * on the caller's geometry to one part covering every point; five points give parts {5}.
		 */
		void checkRegion(Geometry region) {
			checkNotNull(region.points, resourceManager.getMessage(SpatialAnalystResource.INVALID_REGION_NULL_POINTS));
			if (region.points.length < 3) {
				throw new IllegalArgumentException(resourceManager.getMessage(SpatialAnalystResource.INVALID_REGION_COUNT_OF_POINTS_LESS_THAN_THREE));
			}
			if (region.parts == null) {
				region.parts = new int[]{region.points.length};
			}
		}

		SpatialAnalystProvider resolveProvider(DataReturnOption dataReturnOption) {
			// A new list, so null entries can be removed without touching the context's list.
			// Walking backwards keeps the unvisited indices valid while removing.
			List<SpatialAnalystProvider> providers = new ArrayList<SpatialAnalystProvider>(getProviders());
			for (int i = providers.size(); i > 0; i--) {
				if (providers.get(i - 1) == null) {
					providers.remove(i - 1);
				}
			}
			// No name requested: any provider with a datasource will do, and a random name is
			// generated.
			if (dataReturnOption.dataset == null || dataReturnOption.dataset.trim().length() == 0) {
				return pickProvider(dataReturnOption, providers);
			}

			// Splits at the first '@'. A position of -1 means a bare name; 0 means only a
			// datasource was given.
			int splitPos = dataReturnOption.dataset.indexOf('@');
			if (splitPos == -1) {
				// 新增模式
				for (SpatialAnalystProvider provider : providers) {
					// Tries each datasource of each provider in order. A datasource is skipped
					// only when it already holds the name and deleting existing results is off.
					// Example: name out, delete off, provider A with ds1 holding out and ds2 not:
					// ds1 is skipped, the name becomes out@ds2 and A is returned.
					for (String datasourceName : provider.getDatasourceNames()) {
						if (provider.getDatasetNames(datasourceName).contains(dataReturnOption.dataset) &&
								!dataReturnOption.deleteExistResultDataset) {
							continue;
						} else {
							// With deleteExistResultDataset set, the first datasource reached is
							// taken at once, whether or not the name already exists there.
							dataReturnOption.dataset += '@' + datasourceName;
							return provider;
						}
					}
				}
				// Every datasource already holds the name and deletion is off, so the requested
				// name is replaced by a random one.
				return pickProvider(dataReturnOption, providers);
			} else if (splitPos == 0) {
				// 新增模式并指定数据源
				String datasourceName = dataReturnOption.dataset.substring(1);
				// Example: "@ds2" picks the first provider listing ds2, and the dataset becomes a
				// random name followed by @ds2.
				for (SpatialAnalystProvider provider : providers) {
					if (provider.getDatasourceNames().contains(datasourceName)) {
						dataReturnOption.dataset = randomDatasetName() + '@' + datasourceName;
						return provider;
					}
				}
				// Unknown datasource: pickProvider chooses both the datasource and the name.
				return pickProvider(dataReturnOption, providers);
			} else {
				// 指定数据集的覆盖，删除或者新增模式时
				// 1.指定 dataset、datasource，不删除已有结果数据集，直接新增结果数据集
				// 2.指定 dataset、datasource，删除已有结果数据集

				String datasourceName = dataReturnOption.dataset.substring(splitPos + 1);
				// Everything after the first '@' is the datasource, so "a@b@c" asks for dataset a
				// in datasource b@c.
				String datasetName = dataReturnOption.dataset.substring(0, splitPos);
				SpatialAnalystProvider tempProvider = null;
				// For each provider holding the datasource, a free name with delete off, or a
				// present name with delete on, returns at once. A free name with delete on is kept
				// as a fallback, and a present name with delete off is skipped. The option's
				// dataset is not rewritten in these cases.
				for (SpatialAnalystProvider provider : providers) {
					List<String> datasourceNames = provider.getDatasourceNames();
					if (datasourceNames == null || !datasourceNames.contains(datasourceName)) {
						continue;
					}
					List<String> datasetNames = provider.getDatasetNames(datasourceName);
					if (!datasetNames.contains(datasetName) && !dataReturnOption.deleteExistResultDataset) {
						return provider;
					} else if (datasetNames.contains(datasetName) && dataReturnOption.deleteExistResultDataset) {
						return provider;
					} else if (!datasetNames.contains(datasetName) && dataReturnOption.deleteExistResultDataset) {
						// Overwritten on each such match, so the last matching provider in the
						// list becomes the fallback.
						tempProvider = provider;
					}
				}
				// Example: "res@ds1" with delete off, where ds1 already holds res, finds no
				// provider. pickProvider then replaces the whole name with a random one in some
				// provider's first datasource.
				return tempProvider != null ? tempProvider : pickProvider(dataReturnOption, providers);
			}
		}

		/**
		 * Takes the first provider in list order with a non-empty datasource list and points
		 * option.dataset at a random name in that provider's first datasource. Providers returning
		 * null or empty lists are passed over.
		 */
		private SpatialAnalystProvider pickProvider(DataReturnOption dataReturnOption, List<SpatialAnalystProvider> providers) {
			for (SpatialAnalystProvider provider : providers) {
				List<String> datasourceNames = provider.getDatasourceNames();
				if (datasourceNames == null || datasourceNames.size() == 0) {
					continue;
				}
				dataReturnOption.dataset = randomDatasetName() + "@" + datasourceNames.get(0);
				return provider;
			}
			// No provider offers any datasource. For the extraction calls, the proxy handler
			// returns this to the caller as a failed DatasetSpatialAnalystResult.
			throw new IllegalStateException(resourceManager.getMessage(SpatialAnalystResource.NO_PROVIDER_CONTAIN_DATASOURCE));
		}


		/**
		 * Queries the context on every call. A null list is replaced by an empty, immutable one,
		 * so callers can loop without a null check.
		 */
		List<SpatialAnalystProvider> getProviders() {
			List<SpatialAnalystProvider> providers = getContext().getProviders(SpatialAnalystProvider.class);
			if (providers == null) {
				return Collections.emptyList();
			}
			return providers;
		}

		/**
		 * Nothing to release; the outer dispose only forwards here.
		 */
		@Override
		public void dispose() {

		}

		private ComponentContext getContext() {
			return context;
		}

		/**
		 * Asks the context for one provider that the given selectors accept; how the context
		 * chooses among several is up to the context.
		 */
		private SpatialAnalystProvider getProvider(List<ProviderSelector> selectors) {
			return getContext().getProvider(SpatialAnalystProvider.class, selectors);
		}

		/**
		 * Selector that accepts every object, used when an operation has no dataset to route by.
		 */
		private static class NullProviderSelector implements ProviderSelector {

			/**
			 * It holds no state, so one instance serves every call.
			 */
			private static NullProviderSelector instance = new NullProviderSelector();

			@Override
			public boolean select(Object o) {
				return true;
			}

			/**
			 * Wraps the singleton in a fixed-size list from Arrays.asList, created anew on each
			 * call.
			 */
			public static List<ProviderSelector> getNullProviderSelectorList() {
				return Arrays.asList(instance);
			}
		}

		/**
		 * Surface calculations route by the surface dataset sign; the region or geometry is not
		 * validated here.
		 */
		@Override
		public double computeSurfaceArea(String datasetSign, Geometry region) {
			checkNotNull(datasetSign, resourceManager.getMessage(SpatialAnalystResource.NULL_DATASET_SIGN));
			return getProviderBySign(datasetSign).computeSurfaceArea(datasetSign, region);
		}

		@Override
		public double computeSurfaceDistance(String datasetSign, Geometry geometry) {
			checkNotNull(datasetSign, resourceManager.getMessage(SpatialAnalystResource.NULL_DATASET_SIGN));
			return getProviderBySign(datasetSign).computeSurfaceDistance(datasetSign, geometry);
		}

		@Override
		public ProfileResult calculateProfile(String datasetSign, Geometry dataRoute, double sampleInterval) {
			checkNotNull(datasetSign, resourceManager.getMessage(SpatialAnalystResource.NULL_DATASET_SIGN));
			return getProviderBySign(datasetSign).calculateProfile(datasetSign, dataRoute, sampleInterval);
		}

		/**
		 * Both names are passed on, but only the first is used for routing, so it must be a
		 * dataset@datasource sign.
		 */
		@Override
		public ProfileResult calculateProfile(String datasetSign, String datasetName, double sampleInterval) {
			checkNotNull(datasetSign, resourceManager.getMessage(SpatialAnalystResource.NULL_DATASET_SIGN));
			return getProviderBySign(datasetSign).calculateProfile(datasetSign, datasetName, sampleInterval);
		}

		/**
		 * At least one of surfaceGrid and modelDatasets must be given, or IllegalArgumentException
		 * is thrown. Routing prefers surfaceGrid and uses the first model dataset only when it is
		 * empty; the remaining model datasets are not checked against that provider.
		 */
		@Override
		public DatasetSpatialAnalystResult calculatePlumbProfile(Point2D startPoint, Point2D endPoint,
		                                                         String[] modelDatasets, String surfaceGrid, boolean returnParameterizedModel) {
			if (StringUtils.isEmpty(surfaceGrid) && ArrayUtils.isEmpty(modelDatasets)) {
				throw new IllegalArgumentException("modelDatasets or surfaceGrid is necessary ");
			}
			SpatialAnalystProvider provider = null;
			if (!StringUtils.isEmpty(surfaceGrid)) {
				provider = getProviderBySign(surfaceGrid);
			} else {
				provider = getProviderBySign(modelDatasets[0]);
			}
			return provider.calculatePlumbProfile(startPoint, endPoint, modelDatasets, surfaceGrid, returnParameterizedModel);
		}

		/**
		 * Routes by the cost surface sign. The return option goes to the provider without the
		 * datasource check the extraction methods apply.
		 */
		@Override
		public CostPathLineResult costPathLine(String costSurfaceName, Point2D startPoint, Point2D endPoint,
		                                       SmoothMethod smoothMethod, int iterations, DataReturnOption dataReturnOption,
		                                       double tolerance, double angle) {

			checkNotNull(costSurfaceName, resourceManager.getMessage(SpatialAnalystResource.NULL_DATASET_SIGN));

			return getProviderBySign(costSurfaceName)
					.costPathLine(costSurfaceName, startPoint, endPoint, smoothMethod,
							iterations, dataReturnOption, tolerance, angle);
		}

		/**
		 * Each cut-and-fill overload routes by its first dataset name, which must be a sign; other
		 * datasets named in the arguments are not resolved here.
		 */
		@Override
		public CutFillResult cutFill(String planeName, String surfaceName, String resultDataset,
		                             boolean deleteExistResultDataset, boolean ignorNodata) {
			checkNotNull(planeName, resourceManager.getMessage(SpatialAnalystResource.NULL_DATASET_SIGN));
			return getProviderBySign(planeName).cutFill(planeName, surfaceName, resultDataset,
					deleteExistResultDataset, ignorNodata);

		}

		@Override
		public CutFillResult cutFill(String planeName, Geometry region, double zValue,
		                             String resultDataset, boolean deleteExistDataset, boolean ignorNodata) {
			checkNotNull(planeName, resourceManager.getMessage(SpatialAnalystResource.NULL_DATASET_SIGN));
			return getProviderBySign(planeName).cutFill(planeName, region, zValue, resultDataset,
					deleteExistDataset, ignorNodata);

		}

		@Override
		public CutFillResult cutFill(String surfaceName, Geometry baseRegion, double zValue, boolean baseRegionState,
		                             String resultDataset, boolean deleteExistDataset, boolean ignoreNoData) {
			checkNotNull(surfaceName, resourceManager.getMessage(SpatialAnalystResource.NULL_DATASET_SIGN));
			return getProviderBySign(surfaceName).cutFill(surfaceName, baseRegion, zValue, baseRegionState,
					resultDataset, deleteExistDataset, ignoreNoData);

		}

		@Override
		public GeometrySpatialAnalystResult flood(String surfaceName, double zValue, Geometry startPoints) {
			checkNotNull(surfaceName, resourceManager.getMessage(SpatialAnalystResource.NULL_DATASET_SIGN));
			return getProviderBySign(surfaceName).flood(surfaceName, zValue, startPoints);

		}

		/**
		 * Both the DTM sign and the result dataset name must be non-null; the result name check
		 * uses a fixed message instead of a resource key.
		 */
		@Override
		public DatasetSpatialAnalystResult extractValleyLine(String dtmName, Geometry baseRegion,
		                                                     String tinDataset, String resultDataset, boolean deleteExistResultDataset) {
			checkNotNull(dtmName, resourceManager.getMessage(SpatialAnalystResource.NULL_DATASET_SIGN));
			checkNotNull(resultDataset, "结果数据集不能为空");
			return getProviderBySign(dtmName).extractValleyLine(dtmName, baseRegion, tinDataset, resultDataset,
					deleteExistResultDataset);
		}


		@Override
		public DatasetSpatialAnalystResult extractRidgeLine(String dtmName, Geometry baseRegion,
		                                                    String tinDataset, String resultDataset, boolean deleteExistResultDataset) {
			checkNotNull(dtmName, resourceManager.getMessage(SpatialAnalystResource.NULL_DATASET_SIGN));
			checkNotNull(resultDataset, "结果数据集不能为空");
			return getProviderBySign(dtmName).extractRidgeLine(dtmName, baseRegion, tinDataset, resultDataset,
					deleteExistResultDataset);
		}


		@Override
		public double cutFill(String planeName, double zValue, boolean baseRegionState, Geometry baseRegion) {
			checkNotNull(planeName, resourceManager.getMessage(SpatialAnalystResource.NULL_DATASET_SIGN));
			return getProviderBySign(planeName).cutFill(planeName, zValue, baseRegionState, baseRegion);
		}


		/**
		 * Route operations carry their own geometry, so the context selects the provider.
		 */
		@Override
		public GeometrySpatialAnalystResult locatePoint(Route route,
		                                                double measure, double offset, boolean isIgnoreGap) {
			return getProvider(NullProviderSelector.getNullProviderSelectorList())
					.locatePoint(route, measure, offset, isIgnoreGap);

		}

		/**
		 * The datasource and dataset names are only passed through; they do not affect which
		 * provider the context returns.
		 */
		@Override
		public GeometrySpatialAnalystResult locatePoint(
				String datasourceName, String datasetName,
				String routeId, double measure, double offset, boolean isIgnoreGap) {
			return getProvider(NullProviderSelector.getNullProviderSelectorList())
					.locatePoint(datasourceName, datasetName, routeId, measure, offset, isIgnoreGap);
		}

		@Override
		public GeometrySpatialAnalystResult locateLine(Route route,
		                                               double startMeasure, double endMeasure) {
			return getProvider(NullProviderSelector.getNullProviderSelectorList())
					.locateLine(route, startMeasure, endMeasure);

		}

		@Override
		public GeometrySpatialAnalystResult locateLine(
				String routeDatasourceName, String routeDatasetName,
				String routeId, double startMeasure, double endMeasure) {
			return getProvider(NullProviderSelector.getNullProviderSelectorList())
					.locateLine(routeDatasourceName, routeDatasetName, routeId, startMeasure, endMeasure);

		}

		@Override
		public RouteCalculateMeasureResult calculateMeasureAtPoint(Route route, Point2D position,
		                                                           double tolerance, boolean isIgnoreGap) {
			return getProvider(NullProviderSelector.getNullProviderSelectorList())
					.calculateMeasureAtPoint(route, position, tolerance, isIgnoreGap);

		}

		/**
		 * Routes by datasource name, not by a dataset sign. If no provider lists that datasource,
		 * it throws IllegalArgumentException with the NO_PROVIDER_CONTAIN_DATASOURCE message.
		 */
		@Override
		public DatasetSpatialAnalystResult executeMathAnalystExpression(String operation, Geometry boundsRegion,
		                                                                boolean center, boolean boundary,
		                                                                String datasourceName,
		                                                                String resultDatasetName, boolean deleteExistResultDataset) {
			SpatialAnalystProvider provider = getProviderByDatasource(datasourceName);
			checkNotNull(provider, resourceManager.getMessage(SpatialAnalystResource.NO_PROVIDER_CONTAIN_DATASOURCE));
			return provider.executeMathAnalystExpression(operation, boundsRegion, center,
					boundary, datasourceName, resultDatasetName, deleteExistResultDataset);
		}

		/**
		 * Returns the first provider whose non-null datasource list contains the name, or null
		 * when none does.
		 */
		private SpatialAnalystProvider getProviderByDatasource(String datasourceName) {
			List<SpatialAnalystProvider> providers = getProviders();
			for (int i = 0; i < providers.size(); i++) {
				SpatialAnalystProvider provider = getProviders().get(i);
				List<String> datasourcenameList = provider.getDatasourceNames();
				if (datasourcenameList != null &&
						datasourcenameList.contains(datasourceName)) {
					return provider;
				}
			}
			return null;
		}

		/**
		 * sourceDatasetName is routed as a dataset sign, so it must have the dataset@datasource
		 * form; targetDatasourceName is not checked against the chosen provider.
		 */
		@Override
		public DatasetSpatialAnalystResult kernelDensity(DensityAnalystParameterInput densityParameter,
		                                                 String sourceDatasetName, String fieldName, String targetDatasourceName, String resultGridName, boolean deleteExistResultDataset) {
			SpatialAnalystProvider provider = getProviderBySign(sourceDatasetName);
			return provider.kernelDensity(densityParameter,
					sourceDatasetName, fieldName, targetDatasourceName, resultGridName, deleteExistResultDataset);

		}
	}

	/**
	 * This and the delegating methods below return whatever the proxy returns. When the declared
	 * return type is neither GeometrySpatialAnalystResult nor DatasetSpatialAnalystResult, as with
	 * this double, an exception thrown in InnerImpl is rethrown unwrapped to the caller.
	 */
	@Override
	public double computeSurfaceArea(String datasetSign, Geometry region) {
		return proxyAnalyst.computeSurfaceArea(datasetSign, region);
	}

	@Override
	public double computeSurfaceDistance(String datasetSign, Geometry geometry) {
		return proxyAnalyst.computeSurfaceDistance(datasetSign, geometry);
	}

	@Override
	public ProfileResult calculateProfile(String datasetSign, Geometry dataRoute,
	                                      double sampleInterval) {
		return proxyAnalyst.calculateProfile(datasetSign, dataRoute, sampleInterval);
	}

	@Override
	public ProfileResult calculateProfile(String dtmName, String profileLineName,
	                                      double sampleInterval) {
		return proxyAnalyst.calculateProfile(dtmName, profileLineName, sampleInterval);
	}

	@Override
	public DatasetSpatialAnalystResult calculatePlumbProfile(Point2D startPoint, Point2D endPoint,
	                                                         String[] modelDatasets, String surfaceGrid, boolean returnParameterizedModel) {
		return proxyAnalyst.calculatePlumbProfile(startPoint, endPoint, modelDatasets, surfaceGrid, returnParameterizedModel);
	}

	@Override
	public CostPathLineResult costPathLine(String costSurfaceName, Point2D startPoint, Point2D endPoint,
	                                       SmoothMethod smoothMethod, int iterations, DataReturnOption dataReturnOption,
	                                       double tolerance, double angle) {
		return proxyAnalyst.costPathLine(costSurfaceName, startPoint, endPoint, smoothMethod,
				iterations, dataReturnOption, tolerance, angle);
	}

	/**
	 * CutFillResult is not converted by the handler, so cut-and-fill failures arrive as
	 * exceptions.
	 */
	@Override
	public CutFillResult cutFill(String planeName, String surfaceName, String resultDataset,
	                             boolean deleteExistResultDataset, boolean ignorNodata) {
		return proxyAnalyst.cutFill(planeName, surfaceName, resultDataset, deleteExistResultDataset, ignorNodata);
	}

	@Override
	public CutFillResult cutFill(String planeName, Geometry region, double zValue,
	                             String resultDataset, boolean deleteExistDataset, boolean ignorNodata) {
		return proxyAnalyst.cutFill(planeName, region, zValue, resultDataset, deleteExistDataset, ignorNodata);
	}


	@Override
	public CutFillResult cutFill(String surfaceName, Geometry baseRegion, double zValue,
	                             boolean baseRegionState, String resultDataset, boolean deleteExistDataset, boolean ignorNodata) {
		return proxyAnalyst.cutFill(surfaceName, baseRegion, zValue, baseRegionState,
				resultDataset, deleteExistDataset, ignorNodata);
	}


	@Override
	public GeometrySpatialAnalystResult flood(String surfaceName, double zValue, Geometry startPoints) {
		return proxyAnalyst.flood(surfaceName, zValue, startPoints);
	}

	@Override
	public DatasetSpatialAnalystResult extractValleyLine(String dtmName, Geometry baseRegion,
	                                                     String tinDataset, String resultDataset, boolean deleteExistResultDataset) {
		return proxyAnalyst.extractValleyLine(dtmName, baseRegion, tinDataset, resultDataset, deleteExistResultDataset);
	}

	@Override
	public DatasetSpatialAnalystResult extractRidgeLine(String dtmName, Geometry baseRegion,
	                                                    String tinDataset, String resultDataset, boolean deleteExistResultDataset) {
		return proxyAnalyst.extractRidgeLine(dtmName, baseRegion, tinDataset, resultDataset, deleteExistResultDataset);
	}

	@Override
	public double cutFill(String planeName, double zValue, boolean baseRegionState, Geometry baseRegion) {
		return proxyAnalyst.cutFill(planeName, zValue, baseRegionState, baseRegion);
	}

	@Override
	public GeometrySpatialAnalystResult locatePoint(Route route, double measure, double offset,
	                                                boolean isIgnoreGap) {
		return proxyAnalyst.locatePoint(route, measure, offset, isIgnoreGap);
	}

	@Override
	public GeometrySpatialAnalystResult locatePoint(String routeDatasourceName, String routeDatasetName,
	                                                String routeId, double measure, double offset,
	                                                boolean isIgnoreGap) {
		return proxyAnalyst.locatePoint(routeDatasourceName, routeDatasetName, routeId, measure, offset, isIgnoreGap);
	}

	@Override
	public GeometrySpatialAnalystResult locateLine(Route route,
	                                               double startMeasure, double endMeasure) {
		return proxyAnalyst.locateLine(route, startMeasure, endMeasure);
	}

	@Override
	public GeometrySpatialAnalystResult locateLine(String routeDatasourceName, String routeDatasetName,
	                                               String routeId, double startMeasure, double endMeasure) {
		return proxyAnalyst.locateLine(routeDatasourceName, routeDatasetName, routeId, startMeasure, endMeasure);
	}

	@Override
	public RouteCalculateMeasureResult calculateMeasureAtPoint(Route route, Point2D position,
	                                                           double tolerance, boolean isIgnoreGap) {
		return proxyAnalyst.calculateMeasureAtPoint(route, position, tolerance, isIgnoreGap);
	}

	@Override
	public DatasetSpatialAnalystResult executeMathAnalystExpression(String operation, Geometry boundsRegion,
	                                                                boolean center, boolean boundary,
	                                                                String datasourceName, String resultDatasetName, boolean deleteExistResultDataset) {
		return proxyAnalyst.executeMathAnalystExpression(operation, boundsRegion, center, boundary, datasourceName, resultDatasetName, deleteExistResultDataset);
	}

	@Override
	public DatasetSpatialAnalystResult kernelDensity(DensityAnalystParameterInput densityParameter,
	                                                 String sourceDatasetName, String fieldName, String targetDatasourceName, String resultGridName, boolean deleteExistResultDataset) {
		return proxyAnalyst.kernelDensity(densityParameter, sourceDatasetName, fieldName,
				targetDatasourceName, resultGridName, deleteExistResultDataset);
	}

	/**
	 * InvocationHandler behind proxy. It calls the same interface method on innerImpl by
	 * reflection. On failure it returns a failed result object when the method's declared return
	 * type is exactly GeometrySpatialAnalystResult or DatasetSpatialAnalystResult.
	 */
	private static class CatchAllExceptionHandler implements InvocationHandler {

		/**
		 * Not final, so setInner can swap the target after the proxy is built.
		 */
		private InnerImpl innerImpl;

		public CatchAllExceptionHandler(InnerImpl innerImpl) {
			this.innerImpl = innerImpl;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			try {
				// Method.invoke wraps any exception thrown by the target in
				// InvocationTargetException, which the catch below unwraps.
				return method.invoke(innerImpl, args);
			} catch (InvocationTargetException invocationTargetException) {

				// Compared with equals, so only these two exact classes become result objects; any
				// other type, including lists or arrays of results, rethrows.
				Class<?> returnType = method.getReturnType();
				Throwable target = invocationTargetException.getTargetException();
				String errorMsg = target == null ? null : target.getMessage();

				// Example: an unknown sign passed to the dataset form of intersect yields succeed
				// = false, with message set to the IllegalArgumentException text, instead of an
				// exception.
				if (GeometrySpatialAnalystResult.class.equals(returnType)) {
					GeometrySpatialAnalystResult result = new GeometrySpatialAnalystResult();
					result.succeed = false;
					result.message = errorMsg;
					return result;
				} else if (DatasetSpatialAnalystResult.class.equals(returnType)) {
					DatasetSpatialAnalystResult result = new DatasetSpatialAnalystResult();
					result.succeed = false;
					result.message = errorMsg;
					return result;
				}

				// Rethrows the original exception, so callers see, for example,
				// IllegalArgumentException and not the reflective wrapper. The wrapper is thrown
				// only when it has no cause.
				throw target == null ? invocationTargetException : target;
			}
		}
	}

	/**
	 * Must stay above handler: field initializers run in textual order and handler captures inner
	 * when it is built, so moving this line below would give the handler a null target.
	 */
	InnerImpl inner = new InnerImpl();

	/**
	 * Also sets the context, so the instance is ready for routed calls once constructed.
	 */
	public SpatialAnalystImpl(ComponentContext context) {
		this();
		setComponentContext(context);
	}

	/**
	 * Field initializers have already run here, so handler exists when the proxy is created. The
	 * context class loader must see the SpatialAnalyst interface, or Proxy.newProxyInstance throws
	 * IllegalArgumentException.
	 */
	public SpatialAnalystImpl() {
		proxy = Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class<?>[]{
				SpatialAnalyst.class
		}, handler);
		proxyAnalyst = (SpatialAnalyst) proxy;
	}

	/**
	 * Updates the handler and the field together, so direct calls (setComponentContext, dispose)
	 * and proxied calls reach the same InnerImpl.
	 */
	void setInner(InnerImpl inner) {
		this.handler.innerImpl = inner;
		this.inner = inner;
	}

	private Object proxy;
	/**
	 * The same object as proxy, held under the interface type so calls need no cast.
	 */
	private SpatialAnalyst proxyAnalyst;
	private CatchAllExceptionHandler handler = new CatchAllExceptionHandler(inner);

	/**
	 * Goes directly to inner, not through the proxy, so a null context throws
	 * IllegalStateException to the caller.
	 */
	@Override
	public void setComponentContext(ComponentContext context) {
		inner.setComponentContext(context);
	}

	@Override
	public void dispose() {
		inner.dispose();
	}

	/**
	 * List results are not converted by the handler, so lookup errors arrive as exceptions.
	 */
	@Override
	public List<String> getDatasourceNames() {
		return proxyAnalyst.getDatasourceNames();
	}

	@Override
	public List<String> getDatasetNames(String datasourceName) {
		return proxyAnalyst.getDatasetNames(datasourceName);
	}

	@Override
	public DatasetInfo getDatasetInfo(String datasourceName, String datasetName) {
		return proxyAnalyst.getDatasetInfo(datasourceName, datasetName);
	}

	/**
	 * Returns true for a dataset that no provider holds, because InnerImpl treats that case as
	 * already deleted.
	 */
	@Override
	public boolean deleteDataset(String datasourceName, String datasetName) {
		return proxyAnalyst.deleteDataset(datasourceName, datasetName);
	}

	/**
	 * Provider failures come back as a GeometrySpatialAnalystResult with succeed false, not as an
	 * exception.
	 */
	@Override
	public GeometrySpatialAnalystResult buffer(Geometry sourceGeometry,
	                                           BufferAnalystParameter bufferAnalystParameter,
	                                           GeometrySpatialAnalystResultSetting resultSetting) {
		return proxyAnalyst.buffer(sourceGeometry, bufferAnalystParameter, resultSetting);
	}

	@Override
	public GeometrySpatialAnalystResult buffer(GeometryWithPrjCoordSys sourceGeometry,
	                                           BufferAnalystParameter bufferAnalystParameter,
	                                           GeometrySpatialAnalystResultSetting resultSetting) {
		return proxyAnalyst.buffer(sourceGeometry, bufferAnalystParameter, resultSetting);
	}

	@Override
	public DatasetSpatialAnalystResult buffer(String datasetSign, QueryParameter queryParameter,
	                                          BufferAnalystParameter bufferAnalystParameter,
	                                          BufferResultSetting resultSetting) {
		return proxyAnalyst.buffer(datasetSign, queryParameter, bufferAnalystParameter, resultSetting);
	}

	@Override
	public DatasetSpatialAnalystResult erase(String datasetSign1, QueryParameter queryParameter1,
	                                         String datasetSign2, QueryParameter queryParameter2, DatasetOverlayResultSetting resultSetting) {
		return proxyAnalyst.erase(datasetSign1, queryParameter1, datasetSign2, queryParameter2, resultSetting);
	}

	@Override
	public DatasetSpatialAnalystResult erase(String datasetSign, QueryParameter queryParameter,
	                                         Geometry[] overlayRegions, DatasetOverlayResultSetting resultSetting) {
		return proxyAnalyst.erase(datasetSign, queryParameter, overlayRegions, resultSetting);
	}

	@Override
	public GeometrySpatialAnalystResult erase(Geometry sourceGeometry, Geometry overlayGeometry,
	                                          GeometrySpatialAnalystResultSetting resultSetting) {
		return proxyAnalyst.erase(sourceGeometry, overlayGeometry, resultSetting);
	}

	@Override
	public DatasetSpatialAnalystResult identity(String datasetSign1, QueryParameter queryParameter1,
	                                            String datasetSign2, QueryParameter queryParameter2, DatasetOverlayResultSetting resultSetting) {
		return proxyAnalyst.identity(datasetSign1, queryParameter1, datasetSign2, queryParameter2, resultSetting);
	}

	@Override
	public DatasetSpatialAnalystResult identity(String datasetSign, QueryParameter queryParameter,
	                                            Geometry[] overlayRegions, DatasetOverlayResultSetting resultSetting) {
		return proxyAnalyst.identity(datasetSign, queryParameter, overlayRegions, resultSetting);
	}

	@Override
	public GeometrySpatialAnalystResult identity(Geometry sourceGeometry,
	                                             Geometry overlayGeometry,
	                                             GeometrySpatialAnalystResultSetting resultSetting) {
		return proxyAnalyst.identity(sourceGeometry, overlayGeometry, resultSetting);
	}

	@Override
	public DatasetSpatialAnalystResult intersect(String datasetSign1, QueryParameter queryParameter1,
	                                             String datasetSign2, QueryParameter queryParameter2,
	                                             DatasetOverlayResultSetting resultSetting) {
		return proxyAnalyst.intersect(datasetSign1, queryParameter1, datasetSign2, queryParameter2, resultSetting);
	}

	@Override
	public DatasetSpatialAnalystResult intersect(String datasetSign, QueryParameter queryParameter,
	                                             Geometry[] overlayRegions, DatasetOverlayResultSetting resultSetting) {
		return proxyAnalyst.intersect(datasetSign, queryParameter, overlayRegions, resultSetting);
	}

	@Override
	public GeometrySpatialAnalystResult intersect(Geometry sourceGeometry, Geometry overlayGeometry,
	                                              GeometrySpatialAnalystResultSetting resultSetting) {
		return proxyAnalyst.intersect(sourceGeometry, overlayGeometry, resultSetting);
	}

	@Override
	public DatasetSpatialAnalystResult union(String datasetSign1, QueryParameter queryParameter1,
	                                         String datasetSign2, QueryParameter queryParameter2,
	                                         DatasetOverlayResultSetting resultSetting) {
		return proxyAnalyst.union(datasetSign1, queryParameter1, datasetSign2, queryParameter2, resultSetting);
	}

	@Override
	public DatasetSpatialAnalystResult union(String datasetSign, QueryParameter queryParameter,
	                                         Geometry[] overlayRegions, DatasetOverlayResultSetting resultSetting) {
		return proxyAnalyst.union(datasetSign, queryParameter, overlayRegions, resultSetting);
	}

	@Override
	public GeometrySpatialAnalystResult union(Geometry sourceGeometry, Geometry overlayGeometry,
	                                          GeometrySpatialAnalystResultSetting resultSetting) {
		return proxyAnalyst.union(sourceGeometry, overlayGeometry, resultSetting);
	}

	@Override
	public DatasetSpatialAnalystResult update(String datasetSign1, QueryParameter queryParameter1,
	                                          String datasetSign2, QueryParameter queryParameter2,
	                                          DatasetOverlayResultSetting resultSetting) {
		return proxyAnalyst.update(datasetSign1, queryParameter1, datasetSign2, queryParameter2, resultSetting);
	}

	@Override
	public DatasetSpatialAnalystResult update(String datasetSign, QueryParameter queryParameter,
	                                          Geometry[] overlayRegions, DatasetOverlayResultSetting resultSetting) {
		return proxyAnalyst.update(datasetSign, queryParameter, overlayRegions, resultSetting);
	}

	@Override
	public GeometrySpatialAnalystResult update(Geometry sourceGeometry, Geometry overlayGeometry,
	                                           GeometrySpatialAnalystResultSetting resultSetting) {
		return proxyAnalyst.update(sourceGeometry, overlayGeometry, resultSetting);
	}

	@Override
	public DatasetSpatialAnalystResult clip(String datasetSign1, QueryParameter queryParameter1,
	                                        String datasetSign2, QueryParameter queryParameter2,
	                                        DatasetOverlayResultSetting resultSetting) {
		return proxyAnalyst.clip(datasetSign1, queryParameter1, datasetSign2, queryParameter2, resultSetting);
	}

	@Override
	public DatasetSpatialAnalystResult clip(String datasetSign, QueryParameter queryParameter,
	                                        Geometry[] overlayRegions, DatasetOverlayResultSetting resultSetting) {
		return proxyAnalyst.clip(datasetSign, queryParameter, overlayRegions, resultSetting);
	}

	@Override
	public GeometrySpatialAnalystResult clip(Geometry sourceGeometry, Geometry clipRegion,
	                                         GeometrySpatialAnalystResultSetting resultSetting) {
		return proxyAnalyst.clip(sourceGeometry, clipRegion, resultSetting);
	}

	@Override
	public DatasetSpatialAnalystResult xor(String datasetSign1, QueryParameter queryParameter1,
	                                       String datasetSign2, QueryParameter queryParameter2, DatasetOverlayResultSetting resultSetting) {
		return proxyAnalyst.xor(datasetSign1, queryParameter1, datasetSign2, queryParameter2, resultSetting);
	}

	@Override
	public DatasetSpatialAnalystResult xor(String datasetSign, QueryParameter queryParameter,
	                                       Geometry[] overlayRegions, DatasetOverlayResultSetting resultSetting) {
		return proxyAnalyst.xor(datasetSign, queryParameter, overlayRegions, resultSetting);
	}

	@Override
	public GeometrySpatialAnalystResult xor(Geometry sourceGeometry, Geometry overlayGeometry,
	                                        GeometrySpatialAnalystResultSetting resultSetting) {
		return proxyAnalyst.xor(sourceGeometry, overlayGeometry, resultSetting);
	}

	/**
	 * ProximityAnalystResult is not converted by the handler, so argument or provider errors
	 * arrive as exceptions.
	 */
	@Override
	public ProximityAnalystResult createThiessenPolygon(ProximityAnalystParameterForDatasetInput input) {
		return proxyAnalyst.createThiessenPolygon(input);
	}

	@Override
	public ProximityAnalystResult createThiessenPolygon(ProximityAnalystParameterForPointsInput input) {
		return proxyAnalyst.createThiessenPolygon(input);
	}

	@Override
	public ComputeDistanceResult computeMinDistance(ComputeMinDistanceParameterForDatasetInput input) {
		return proxyAnalyst.computeMinDistance(input);
	}

	@Override
	public ComputeDistanceResult computeMinDistance(ComputeMinDistanceParameterForGeometriesInput input) {
		return proxyAnalyst.computeMinDistance(input);
	}

	@Override
	public DatasetSpatialAnalystResult extractIsoregion(String datasetSign, QueryParameter queryParameter,
	                                                    String zField, double resolution, ExtractParameter extractParameter, DataReturnOption dataReturnOption) {
		return proxyAnalyst.extractIsoregion(datasetSign, queryParameter, zField, resolution, extractParameter, dataReturnOption);
	}

	@Override
	public DatasetSpatialAnalystResult extractIsoregion(String datasetSign, QueryParameter queryParameter,
	                                                    String zField, double resolution, ExtractParameter extractParameter,
	                                                    DataReturnOption dataReturnOption, InterpolateType interpolateType) {
		return proxyAnalyst.extractIsoregion(datasetSign, queryParameter, zField, resolution, extractParameter, dataReturnOption, interpolateType);
	}

	@Override
	public DatasetSpatialAnalystResult extractIsoline(String datasetSign, QueryParameter queryParameter,
	                                                  String ZFiedlName, double resolution, ExtractParameter extractParameter,
	                                                  DataReturnOption dataReturnOption, InterpolateType interpolateType) {
		return proxyAnalyst.extractIsoline(datasetSign, queryParameter, ZFiedlName, resolution, extractParameter, dataReturnOption, interpolateType);
	}

	@Override
	public DatasetSpatialAnalystResult extractIsoregion(String sourceDatasetSign,
	                                                    ExtractParameter extractParameter, DataReturnOption dataReturnOption) {
		return proxyAnalyst.extractIsoregion(sourceDatasetSign, extractParameter, dataReturnOption);
	}

	@Override
	public DatasetSpatialAnalystResult extractIsoregion(Point2D[] points, double[] zValues,
	                                                    double resolution, ExtractParameter extractParameter, DataReturnOption dataReturnOption) {
		return proxyAnalyst.extractIsoregion(points, zValues, resolution, extractParameter, dataReturnOption);
	}

	@Override
	public DatasetSpatialAnalystResult extractIsoregion(Point2D[] points, double[] zValues,
	                                                    double resolution, ExtractParameter extractParameter, DataReturnOption dataReturnOption, InterpolateType interpolateType) {
		return proxyAnalyst.extractIsoregion(points, zValues, resolution, extractParameter, dataReturnOption, interpolateType);
	}

	@Override
	public DatasetSpatialAnalystResult extractIsoline(String datasetSign, QueryParameter queryParameter,
	                                                  String ZFiedlName, double resolution, ExtractParameter extractParameter,
	                                                  DataReturnOption dataReturnOption) {
		return proxyAnalyst.extractIsoline(datasetSign, queryParameter, ZFiedlName, resolution, extractParameter, dataReturnOption);
	}

	@Override
	public DatasetSpatialAnalystResult extractIsoline(String sourceDatasetSign,
	                                                  ExtractParameter extractParameter, DataReturnOption dataReturnOption) {
		return proxyAnalyst.extractIsoline(sourceDatasetSign, extractParameter, dataReturnOption);
	}

	@Override
	public DatasetSpatialAnalystResult extractIsoline(Point2D[] points, double[] zValues,
	                                                  double resolution, ExtractParameter extractParameter, DataReturnOption dataReturnOption) {
		return proxyAnalyst.extractIsoline(points, zValues, resolution, extractParameter, dataReturnOption);
	}

	@Override
	public DatasetSpatialAnalystResult extractIsoline(Point2D[] points, double[] zValues,
	                                                  double resolution, ExtractParameter extractParameter, DataReturnOption dataReturnOption, InterpolateType interpolateType) {
		return proxyAnalyst.extractIsoline(points, zValues, resolution, extractParameter, dataReturnOption, interpolateType);
	}

	/**
	 * May return null when the context holds no usable provider; other failures arrive as
	 * exceptions.
	 */
	@Override
	public InterpolationResult interpolate(InterpolationParameter interpolationParameter) {
		return proxyAnalyst.interpolate(interpolationParameter);
	}

	@Override
	public DatasetSpatialAnalystResult generateSpatialData(GenerateSpatialDataParameter parameter,
	                                                       DataReturnOption options) {
		return proxyAnalyst.generateSpatialData(parameter, options);
	}

	@Override
	public GeoRelationResult<?>[] geoRelation(GeoRelationParameter geoRelationParameter) {
		return proxyAnalyst.geoRelation(geoRelationParameter);
	}

	@Override
	public DatasetSpatialAnalystResult calculateAspect(String dtmName, TerrainAnalystSetting terrainAnalystParameter,
	                                                   DataReturnOption dataReturnOption) {
		return proxyAnalyst.calculateAspect(dtmName, terrainAnalystParameter, dataReturnOption);
	}

	/**
	 * The result is a List, so the handler rethrows failures instead of building a failed result.
	 */
	@Override
	public List<DatasetSpatialAnalystResult> calculateCurvature(String dtmName, double zFactor,
	                                                            String curvatureType, String sides, DataReturnOption dataReturnOption) {
		return proxyAnalyst.calculateCurvature(dtmName, zFactor, curvatureType, sides, dataReturnOption);
	}

	@Override
	public DatasetSpatialAnalystResult calculateSlope(String dtmName, TerrainAnalystSetting terrainAnalystParameter,
	                                                  SlopeType slopeType, double zFactor, DataReturnOption dataReturnOption) {
		return proxyAnalyst.calculateSlope(dtmName, terrainAnalystParameter, slopeType, zFactor, dataReturnOption);
	}
}
