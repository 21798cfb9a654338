/*
 * Converts a Geometry's map-coordinate points into a MapGeometry, or into a PixelGeometry on a
 * pixel grid, and thins each part with a Douglas–Peucker style recursion whose tolerance grows
 * with the zoom level. Each public call builds a fresh InnerConverter. Its compressParts runs
 * extractPartPoints, simplify, isPointCountValid and appendResultPoints for each part. The
 * converter then builds the output object and remaps the caller's retained point indexes into
 * cutEdges. Retained points are kept through a PointFilter, and their new positions are recorded
 * in a CompressResult so that applyCutEdges can translate pairs of original indexes into pairs of
 * output indexes. Resolution, origin and tolerance are set once in the constructor and read by
 * every conversion.
 */
package com.torrerio.services.components.vectortile;

import com.torrerio.services.components.commontypes.Geometry;
import com.torrerio.services.components.commontypes.GeometryText;
import com.torrerio.services.components.commontypes.GeometryType;
import com.torrerio.services.components.commontypes.MapGeometry;
import com.torrerio.services.components.commontypes.MapGeometryText;
import com.torrerio.services.components.commontypes.PixelGeometry;
import com.torrerio.services.components.commontypes.PixelGeometryText;
import com.torrerio.services.components.commontypes.Point2D;
import com.torrerio.services.components.commontypes.TextStyle;
import com.torrerio.services.components.commontypes.VectorGeometry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

/**
 * 矢量几何对象转换器 将Geometry对象转换为PixelGeometry或MapGeometry对象
 * 转换过程中会进行几何对象的简化。
 * 指定保留的点编号对应的点不参与简化。
 */
public class VectorGeometryConverter {
    //像素点间距离
    private double resolution;
    //原点地图坐标
    private Point2D origin;
    //压缩距离偏移容差
    private double tolerance = 0.5;

    //正在操作的级别，用来计算压缩的容差
    private int zoomLevel;

    /**
     * The tolerance is the map length of zoomLevel + 0.5 pixels, so a higher zoomLevel allows more
     * deviation before a point is kept. For example, zoomLevel 3 with resolution 2.0 gives (3 +
     * 0.5) * 2.0 = 7.0 map units. The only constructor always replaces the 0.5 field initializer.
     */
    public VectorGeometryConverter(double resolution, Point2D origin, int zoomLevel) {
        this.resolution = resolution;
        // A new Point2D is built from origin, so the converter does not hold the caller's
        // instance.
        this.origin = new Point2D(origin);
        this.zoomLevel = zoomLevel;
        //容差为(级别+0.5)个像素对应的地图距离
        this.tolerance = (this.zoomLevel + 0.5) * resolution;
    }

    /**
     * Parts of these types skip simplification and keep only their first point.
     */
    private final static GeometryType[] pointTypes = new GeometryType[]{
            GeometryType.POINT,
            GeometryType.TEXT
    };

    /**
     * Parts of these types are dropped when fewer than 2 points survive simplification.
     */
    private final static GeometryType[] lineTypes = new GeometryType[]{
            GeometryType.LINE,
            GeometryType.LINEM
    };

    /**
     * Parts of these types are dropped when fewer than 3 points survive simplification.
     */
    private final static GeometryType[] regionTypes = new GeometryType[]{
            GeometryType.REGION,
            GeometryType.RECTANGLE
    };
    
    /***
     * 将Geometry对象转换为PixelGeometry对象
     * retainedIndexes中的点始终不参与简化，并据此更新cutEdges
     */
    public PixelGeometry convertToPixelGeometry(Geometry geometry, int[] retainedIndexes){
        // retainedIndexes also serves as the cut-edge list: applyCutEdges reads it in pairs of
        // global point indexes, so a non-empty array needs an even length.
        InnerConverter converter = new InnerConverter(geometry, retainedIndexes);
        return converter.convertToPixelGeometry();
    }

    /***
     * 将Geometry对象转换为MapGeometry对象
     * retainedIndexes中的点始终不参与简化，并据此更新cutEdges
     */
    public MapGeometry convertToMapGeometry(Geometry geometry, int[] retainedIndexes){
        InnerConverter converter = new InnerConverter(geometry, retainedIndexes);
        return converter.convertToMapGeometry();
    }

    /**
     * Holds the accumulated output of compressParts across all parts of one geometry.
     */
    private static class CompressResult{
        /**
         * 压缩后的各个部分的点数量集合
         */
        public int[] parts;
        /**
         * 压缩后的点信息
         */
        public double[] mapPoints;
        /**
         * 压缩后的点在原来部分中的顺序编号
         */
        public List<Integer> mapPointsIndex;

        /**
         * 有点被删除掉，但在记录的cutEdges部分出现，需要记录它在最终数据中代表的点的索引号
         */
        public Map<Integer, Integer> cutEdgesToResultPointsIndexMapping = new HashMap<>();

        /**
         * Acts as the next write slot in the shared point buffer and, once every part is appended,
         * as the output point count.
         */
        public int finalTotal = 0;
    }

    /**
     * Holds one part's points as flat x,y pairs with part-local indexes 0..pointsCount-1; adding
     * partStartIndex gives the global index.
     */
    private static class CaculatePartPointsResult{
        /**
         * 点的数量
         */
        public int pointsCount;
        /**
         * 这些点在它所属对象中的索引号
         */
        public List<Integer> mapPointIndexes;
        /**
         * 本部分点的地图坐标信息
         */
        public double[] mapPoints;
        /**
         * 本次循环的点在整个数组中的起始索引编号
         */
        public int partStartIndex = 0;
    }

    private int[] toIntArray(List<Integer> list){
        int[] newArray = new int[list.size()];
        for(int i=0;i<list.size();i++){
            newArray[i] = list.get(i);
        }
        return newArray;
    }

    private class InnerConverter{
        private int[] retainedIndexes;
        private Geometry geometry;

        public InnerConverter(Geometry geometry, int[] retainedIndexes){
            // The array is cloned, so later changes to the caller's array cannot alter which
            // points are kept.
            this.retainedIndexes = retainedIndexes == null ? null : retainedIndexes.clone();
            this.geometry = geometry;
        }

        /**
         * Only line and region types can fail. For example, LINE with 1 point or REGION with 2
         * points returns false, while TEXT, POINT and other types always pass.
         */
        private boolean isPointCountValid(int count, GeometryType type) {
            if (type.equals(GeometryType.POINT) && count == 1) {
                return true;
            }
            if (ArrayUtils.contains(lineTypes, type) && count < 2) {
                return false;
            }
            if (ArrayUtils.contains(regionTypes, type) && count < 3) {
                return false;
            }
            return true;
        }

        /**
         * Returns the output position of a global point index, or -1 if that point was not
         * written. applyCutEdges only calls this when retainedIndexes is non-empty, which is
         * exactly when compressParts sets mapPointsIndex, so the list is not null here.
         */
        private int findResultIndex(int index, CompressResult result){
            int resultIndex = result.mapPointsIndex.indexOf(index);
            if(resultIndex<0){
                //可能是被剔除掉
                if (result.cutEdgesToResultPointsIndexMapping.containsKey(index)){
                    resultIndex = result.cutEdgesToResultPointsIndexMapping.get(index);
                }
            }
            return resultIndex;
        }

        private void applyCutEdges(CompressResult result, int[] cutEdges, VectorGeometry vectorGeometry){
            if (ArrayUtils.isEmpty(cutEdges)){
                return;
            }
            //要对cutEdges进行合并处理，相邻的合并
            //端点未找到或首尾相同的边视为无效，予以去除

            List<Integer> newCutEdges = new ArrayList<>(cutEdges.length);
            // Edges are read as (start, end) pairs, so an odd-length array would index past its
            // end.
            for (int i=0;i<cutEdges.length;i+=2) {
                int startPoint = findResultIndex(cutEdges[i], result);
                int endPoint = findResultIndex(cutEdges[i + 1], result);
                // An edge is discarded when either end was not written, for example because its
                // part was dropped, or when both ends land on the same output point.
                if (startPoint<0||endPoint<0||startPoint == endPoint ){
                    //无效边
                    continue;
                }
                newCutEdges.add(startPoint);
                newCutEdges.add(endPoint);
            }

            List<Integer> finialCutEdges = mergeRanges(newCutEdges);
            // When no edge survives, the output's cutEdges is left as created.
            if (newCutEdges.size()>0) {
                vectorGeometry.cutEdges = ArrayUtils.toPrimitive(finialCutEdges.toArray(new Integer[finialCutEdges.size()]));
            }
        }

        /**
         * Computes the distance from point p to the line through s and e as height = 2 * area /
         * base, with the triangle's area from Heron's formula. For s=(0,0), e=(4,0), p=(2,3): the
         * sides are 4, √13 and √13, the area is 6, and the result is 2*6/4 = 3. On nearly
         * collinear points, rounding can make the product under the root negative; the square root
         * then gives NaN, which never compares greater in simplify.
         */
        private double perpendicularDistance(double px, double py, double sx, double sy, double ex, double ey) {
            double bottom = distance(px, py, ex, ey);
            // When s and e coincide, as in a closed ring whose first and last points are equal,
            // the plain distance from p to that point is used instead.
            if (sx == ex && sy == ey) {
                return bottom;
            }
            double left = distance(sx, sy, ex, ey);
            double right = distance(px, py, sx, sy);
            double p = (left + bottom + right) / 2;
            double s = Math.sqrt(p * (p - left) * (p - bottom) * (p - right));

            return 2 * s / left;
        }

        private double distance(double x1, double y1, double x2, double y2) {
            return Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
        }

        /**
         * Adds the part-local indexes to keep into metPointIndexs in visit order, not sorted. The
         * contains checks stop the shared split points from being added twice. Recursion depth can
         * approach the number of points in the part.
         */
        private void simplify(double[] originPoints, int start, int end, List<Integer> metPointIndexs, PointFilter filter) {
            // A span of a single point adds nothing, so a one-point line part ends with an empty
            // list and is dropped.
            if (end - start < 1) {
                return;
            }

            if (!metPointIndexs.contains(start)) {
                metPointIndexs.add(start);
            }

            if (!metPointIndexs.contains(end)) {
                metPointIndexs.add(end);
            }

            double sx = originPoints[2 * start];
            double sy = originPoints[2 * start + 1];
            double ex = originPoints[2 * end];
            double ey = originPoints[2 * end + 1];
            // Double.MIN_VALUE is the smallest positive double. With no interior points, pi stays
            // -1 and ph stays below the tolerance, so the method returns before recursing with -1.
            double ph = Double.MIN_VALUE;
            int pi = -1;
            double d = 0;
            for (int index = start + 1; index < end; index++) {
                //计算中间各个点到起点终点连线的距离。如果距离都小于容差，则只取线段的起点和终点，否则取距离最大的那个点，再以这个点分段做同样处理
                d = perpendicularDistance(originPoints[2 * index], originPoints[2 * index + 1],
                        sx, sy, ex, ey);
                // The first retained interior point wins regardless of distance. Setting MAX_VALUE
                // forces a split at it, and any later retained points are caught in the sub-calls.
                if (filter != null && filter.retain(index)) {
                    pi = index;
                    ph = Double.MAX_VALUE;
                    break;
                } else if (d > ph) {
                    ph = d;
                    pi = index;
                }
            }
            // Every interior point lies within tolerance, so only this span's endpoints are kept.
            if (ph < tolerance) {
                return;
            }

            // The split point is the end of the left call and the start of the right call, so it
            // is always added.
            simplify(originPoints, start, pi, metPointIndexs, filter);
            simplify(originPoints, pi, end, metPointIndexs, filter);
        }

        public PixelGeometry convertToPixelGeometry(){
            CompressResult result = compressParts();
            PixelGeometry pixelGeometry = createPixelGeometry();
            int[] pixelPoints = new int[2 * result.finalTotal];
            for (int i=0;i<result.finalTotal;i++){
                // X grows right from origin.x and y grows downward from origin.y. For example,
                // origin (100,500), resolution 2 and point (110,480) give pixel (5,10).
                pixelPoints[i * 2] = (int) Math.round((result.mapPoints[i * 2] - origin.x) / resolution);
                pixelPoints[i * 2 + 1] = (int) Math.round((origin.y - result.mapPoints[i * 2 + 1]) / resolution);
            }

            pixelGeometry.points = pixelPoints;
            pixelGeometry.parts = result.parts;
            pixelGeometry.type = geometry.type;

            // Cut edges are applied last because they index into the already finished point list.
            applyCutEdges(result, retainedIndexes, pixelGeometry);
            return pixelGeometry;
        }

        public MapGeometry convertToMapGeometry(){
            CompressResult result = compressParts();
            MapGeometry mapGeometry = createMapGeometry();

            // The map variant keeps the trimmed map coordinates without rounding.
            mapGeometry.points = result.mapPoints;
            mapGeometry.parts = result.parts;
            mapGeometry.type = geometry.type;

            applyCutEdges(result, retainedIndexes, mapGeometry);
            return mapGeometry;
        }

        private CompressResult compressParts() {
            int[] parts = geometry.parts;
            // A geometry without parts is treated as one part holding every point.
            if (parts == null) {
                parts = new int[]{geometry.points.length};
            }

            int startIndex = 0;

            List<Integer> newPartsList = new ArrayList<>();

            // This buffer is an upper bound, with two doubles per input point; it is trimmed to
            // finalTotal pairs afterwards.
            double[] finalMapPoints = new double[(geometry.points.length * 2)];
            List<Integer> finalMapPointIndex = null;

            if (ArrayUtils.isNotEmpty(retainedIndexes)) {
                finalMapPointIndex = new ArrayList<>();
            }

            CompressResult result = new CompressResult();

            for (int i = 0; i < parts.length; i++) {
                int mapPointsCount = parts[i];
                CaculatePartPointsResult caculatePartPointsResult = extractPartPoints(geometry.points, mapPointsCount, startIndex, retainedIndexes);

                List<Integer> metPointIndexs = new ArrayList<>();
                if (ArrayUtils.contains(pointTypes, geometry.type)) {
                    //点无需简化
                    metPointIndexs.add(0);
                } else {
                    // The local index range runs from 0 to pointsCount - 1; simplify does nothing
                    // when the part has one or no points.
                    simplify(caculatePartPointsResult.mapPoints, 0, caculatePartPointsResult.pointsCount - 1, metPointIndexs, new PointFilter() {
                        @Override
                        public boolean retain(int index) {
                            if (ArrayUtils.isEmpty(retainedIndexes)) {
                                return false;
                            }
                            // Filter indexes are part-local and are shifted to global indexes
                            // before matching retainedIndexes.
                            int actualIndex = caculatePartPointsResult.partStartIndex + index;
                            return ArrayUtils.contains(retainedIndexes, actualIndex);
                        }
                    });
                }

                // A part that fails the count check writes nothing, yet startIndex still advances
                // below, so later parts read the right slice.
                if (isPointCountValid(metPointIndexs.size(), geometry.type)) {
                    appendResultPoints(result, metPointIndexs, caculatePartPointsResult, newPartsList, finalMapPoints);
                }

                startIndex += mapPointsCount;
            }

            result.parts = toIntArray(newPartsList);

            double[] mapPoints = new double[result.finalTotal * 2];
            System.arraycopy(finalMapPoints, 0, mapPoints, 0, result.finalTotal * 2);
            result.mapPoints = mapPoints;

            if (ArrayUtils.isNotEmpty(retainedIndexes)) {
                result.mapPointsIndex = finalMapPointIndex;
            }

            return result;
        }

        /**
         * The output part's size is recorded first, then its points are copied into the shared
         * buffer starting at finalTotal.
         */
        private void appendResultPoints(CompressResult result, List<Integer> metPointIndexs, CaculatePartPointsResult caculatePartPointsResult, List<Integer> newPartsList, double[] finalMapPoints) {
            //新的数量
            newPartsList.add(metPointIndexs.size());
            // Sorting restores the original point order after recursion, for example [0, 9, 4, 2]
            // becomes [0, 2, 4, 9].
            Collections.sort(metPointIndexs);
            for (int tempIndex : metPointIndexs) {
                finalMapPoints[2 * result.finalTotal] = caculatePartPointsResult.mapPoints[2 * tempIndex];
                finalMapPoints[2 * result.finalTotal + 1] = caculatePartPointsResult.mapPoints[2 * tempIndex + 1];

                if (ArrayUtils.isNotEmpty(retainedIndexes)) {
                    int actualIndex = caculatePartPointsResult.partStartIndex + tempIndex;
                    // The position of each written point that was retained is stored under its
                    // global index so findResultIndex can resolve it.
                    int rawIndex = ArrayUtils.indexOf(retainedIndexes, actualIndex);
                    if (rawIndex>=0) {
                        result.cutEdgesToResultPointsIndexMapping.put(retainedIndexes[rawIndex], result.finalTotal);
                    }
                }
                result.finalTotal++;
            }
        }

        /**
         * Copies this part's slice of the Point2D array into a flat x,y array.
         */
        private CaculatePartPointsResult extractPartPoints(Point2D[] originPoints, int pointsCount, int partStartIndex, int[] retainedIndexes) {
            double[] partMapPoints = new double[pointsCount * 2];

            int mapPointsCount = pointsCount;
            CaculatePartPointsResult finalResult = new CaculatePartPointsResult();
            finalResult.mapPointIndexes = new ArrayList<>(pointsCount);

            for (int index = 0; index < pointsCount; index++) {
                int actualIndex = partStartIndex + index;
                Point2D point = originPoints[partStartIndex + index];

                partMapPoints[index * 2] = point.x;
                partMapPoints[index * 2 + 1] = point.y;

                if (ArrayUtils.isNotEmpty(retainedIndexes)) {
                    finalResult.mapPointIndexes.add(actualIndex);
                }
            }

            finalResult.pointsCount = mapPointsCount;
            finalResult.mapPoints = partMapPoints;
            finalResult.partStartIndex = partStartIndex;

            return finalResult;
        }

        /**
         * Text geometries become MapGeometryText with copied texts, style and rotations; the
         * caller fills in points, parts and type.
         */
        private MapGeometry createMapGeometry() {
            MapGeometry mapGeometry = null;

            if (geometry instanceof GeometryText) {
                GeometryText geometryText = (GeometryText) geometry;
                MapGeometryText mapGeometryText = new MapGeometryText();
                mapGeometryText.texts = ArrayUtils.clone(geometryText.texts);
                mapGeometryText.textStyle = new TextStyle(geometryText.textStyle);

                if (ArrayUtils.isNotEmpty(geometryText.rotations)) {
                    mapGeometryText.rotations = geometryText.rotations.clone();
                }
                mapGeometry = mapGeometryText;
            } else {
                mapGeometry = new MapGeometry();
            }

            return mapGeometry;
        }

        /**
         * Unlike the map variant, texts are copied here only when non-empty.
         */
        private PixelGeometry createPixelGeometry() {
            PixelGeometry pixelGeometry = null;
            if (geometry instanceof GeometryText) {
                GeometryText geometryText = (GeometryText) geometry;
                PixelGeometryText pixelGeometryText = new PixelGeometryText();

                if (ArrayUtils.isNotEmpty(geometryText.texts)) {
                    pixelGeometryText.texts = geometryText.texts.clone();
                }
                if (ArrayUtils.isNotEmpty(geometryText.rotations)) {
                    pixelGeometryText.rotations = geometryText.rotations.clone();
                }
                pixelGeometryText.textStyle = new TextStyle(geometryText.textStyle);
                pixelGeometry = pixelGeometryText;
            } else {
                pixelGeometry = new PixelGeometry();
            }
            return pixelGeometry;
        }

        //首尾相接的相邻边合并为一条
        private List<Integer> mergeRanges(List<Integer> edges){
            List<Integer> finalCutEdges = new ArrayList<>(edges.size());

            // Chains edges whose start equals the previous end. For example, [2,5, 5,9, 12,14]
            // first gives 2 with endPoint 5, absorbs 5,9 to reach 9, stops at 12, and yields [2,9,
            // 12,14].
            for (int index = 0; index < edges.size(); index += 2) {
                finalCutEdges.add(edges.get(index));

                int endPoint = edges.get(index + 1);
                for (int loop = index + 2; loop < edges.size(); loop += 2) {
                    // endPoint is an int, so this compares the numeric values after unboxing
                    // rather than Integer identity.
                    if (edges.get(loop) != endPoint) {
                        // Setting index to loop - 2 makes the outer += 2 resume at the pair that
                        // broke the chain.
                        index = loop - 2;
                        break;
                    }
                    endPoint = edges.get(loop + 1);
                    index = loop;
                }

                finalCutEdges.add(endPoint);
            }
            return finalCutEdges;
        }
    }
    /**
     * Receives a part-local index; returning true forces simplify to split at that point and so
     * keep it.
     */
    private interface PointFilter {
        boolean retain(int index);
    }
}
