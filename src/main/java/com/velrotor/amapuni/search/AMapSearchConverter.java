/*
 * Turns JSON options from the JavaScript side into AMap route search objects, and turns a drive
 * route result back into JSON. convertToDriveRouteQuery is the main entry for requests. It reads
 * "fromAndTo" through convertToFromAndTo, which reads its two endpoints through
 * convertToLatLonPoint, while point lists go through convertToLatLonPoints.
 * convertDriveRouteResult walks the reply's paths and their steps into nested arrays. All methods
 * are static and keep no state.
 */
package com.velrotor.amapuni.search;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.DriveStep;
import com.amap.api.services.route.RouteSearch;

import java.util.ArrayList;
import java.util.List;

/**
 * 高德地图搜索类型转换工具类
 */
public class AMapSearchConverter {

    /**
     * 转换经纬度点
     */
    public static LatLonPoint convertToLatLonPoint(JSONObject jsonObject) {
        // A null object yields the point (0, 0). A present object that lacks either key also gets
        // 0 for that coordinate, since getDoubleValue answers 0 for an absent value.
        double latitude = 0.0;
        double longitude = 0.0;
        
        if (jsonObject != null) {
            latitude = jsonObject.getDoubleValue("latitude");
            longitude = jsonObject.getDoubleValue("longitude");
        }
        
        return new LatLonPoint(latitude, longitude);
    }
    
    /**
     * 转换经纬度点列表
     */
    public static List<LatLonPoint> convertToLatLonPoints(JSONArray jsonArray) {
        // Never returns null: a null or empty array gives an empty list. A null element becomes a
        // (0, 0) point, so the list holds one point per array entry.
        List<LatLonPoint> points = new ArrayList<>();
        
        if (jsonArray != null && jsonArray.size() > 0) {
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                LatLonPoint point = convertToLatLonPoint(object);
                points.add(point);
            }
        }
        
        return points;
    }
    
    /**
     * 转换起点和终点
     */
    public static RouteSearch.FromAndTo convertToFromAndTo(JSONObject jsonObject) {
        // Returns null when the object or either endpoint key is missing, which
        // convertToDriveRouteQuery treats as no query. A key present with a null value still
        // passes and gives a (0, 0) endpoint.
        if (jsonObject == null) {
            return null;
        }
        
        if (!jsonObject.containsKey("from") || !jsonObject.containsKey("to")) {
            return null;
        }
        
        LatLonPoint from = convertToLatLonPoint(jsonObject.getJSONObject("from"));
        LatLonPoint to = convertToLatLonPoint(jsonObject.getJSONObject("to"));
        
        RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(from, to);
        
        // 设置可选参数
        if (jsonObject.containsKey("destinationPoiID")) {
            fromAndTo.setDestinationPoiID(jsonObject.getString("destinationPoiID"));
        }
        
        if (jsonObject.containsKey("destinationType")) {
            fromAndTo.setDestinationType(jsonObject.getString("destinationType"));
        }
        
        if (jsonObject.containsKey("origintype")) {
            fromAndTo.setOriginType(jsonObject.getString("origintype"));
        }
        
        if (jsonObject.containsKey("plateNumber")) {
            fromAndTo.setPlateNumber(jsonObject.getString("plateNumber"));
        }
        
        if (jsonObject.containsKey("plateProvince")) {
            fromAndTo.setPlateProvince(jsonObject.getString("plateProvince"));
        }
        
        if (jsonObject.containsKey("startPoiID")) {
            fromAndTo.setStartPoiID(jsonObject.getString("startPoiID"));
        }
        
        return fromAndTo;
    }
    
    /**
     * 转换驾车路线查询
     */
    public static RouteSearch.DriveRouteQuery convertToDriveRouteQuery(JSONObject jsonObject) {
        // Returns null in three cases: no object, no "fromAndTo" key, or a "fromAndTo" that
        // convertToFromAndTo rejects. Callers must check for null before searching.
        if (jsonObject == null) {
            return null;
        }
        
        if (!jsonObject.containsKey("fromAndTo")) {
            return null;
        }
        
        // 获取起点和终点
        RouteSearch.FromAndTo fromAndTo = convertToFromAndTo(jsonObject.getJSONObject("fromAndTo"));
        if (fromAndTo == null) {
            return null;
        }
        
        // 获取驾车模式
        int mode = 0;
        if (jsonObject.containsKey("mode")) {
            // Mode stays 0 when the key is absent.
            mode = jsonObject.getIntValue("mode");
        }
        
        // 获取途经点
        List<LatLonPoint> passedByPoints = null;
        // The list stays null when the key is absent. A key present with a null value gives an
        // empty list instead, because convertToLatLonPoints never returns null.
        if (jsonObject.containsKey("passedByPoints")) {
            JSONArray passedByPointsArray = jsonObject.getJSONArray("passedByPoints");
            passedByPoints = convertToLatLonPoints(passedByPointsArray);
        }
        
        // 获取避让区域
        List<List<LatLonPoint>> avoidPolygons = null;
        // The key is read as lower-case "avoidpolygons". The list stays null when the key is
        // missing or its value is null. Otherwise it holds one point list per entry, so
        // [[p1,p2,p3],null] gives two polygons, the second empty.
        if (jsonObject.containsKey("avoidpolygons")) {
            JSONArray avoidPolygonsArray = jsonObject.getJSONArray("avoidpolygons");
            if (avoidPolygonsArray != null) {
                avoidPolygons = new ArrayList<>();
                for (int i = 0; i < avoidPolygonsArray.size(); i++) {
                    JSONArray polygonArray = avoidPolygonsArray.getJSONArray(i);
                    List<LatLonPoint> polygon = convertToLatLonPoints(polygonArray);
                    avoidPolygons.add(polygon);
                }
            }
        }
        
        // 获取避让道路
        String avoidRoad = jsonObject.getString("avoidRoad");
        
        // 创建查询
        RouteSearch.DriveRouteQuery query = new RouteSearch.DriveRouteQuery(fromAndTo, mode, passedByPoints, avoidPolygons, avoidRoad);
        
        // 设置可选参数
        if (jsonObject.containsKey("carType")) {
            // These settings are applied after construction and only when their keys exist, so an
            // absent key leaves the query's own default in place. avoidRoad above is simply null
            // when its key is missing.
            query.setCarType(jsonObject.getIntValue("carType"));
        }
        
        if (jsonObject.containsKey("exclude")) {
            query.setExclude(jsonObject.getString("exclude"));
        }
        
        if (jsonObject.containsKey("extensions")) {
            query.setExtensions(jsonObject.getString("extensions"));
        }
        
        if (jsonObject.containsKey("useFerry")) {
            query.setUseFerry(jsonObject.getBooleanValue("useFerry"));
        }
        
        return query;
    }
    
    /**
     * 转换驾车路线结果
     */
    public static JSONObject convertDriveRouteResult(DriveRouteResult result) {
        // Expects a non-null result, which is dereferenced without a check. The output has the
        // shape {startPos, targetPos, taxiCost, paths:[{distance, duration, strategy, tolls,
        // steps:[{instruction, road, distance, duration, polyline}]}]}.
        JSONObject jsonObject = new JSONObject();
        
        jsonObject.put("startPos", JSON.toJSON(result.getStartPos()));
        jsonObject.put("targetPos", JSON.toJSON(result.getTargetPos()));
        jsonObject.put("taxiCost", result.getTaxiCost());
        
        // 转换路线
        JSONArray paths = new JSONArray();
        // A null path list gives an empty "paths" array, and a null step list gives an empty
        // "steps" array, so readers never find these keys missing.
        if (result.getPaths() != null) {
            for (DrivePath path : result.getPaths()) {
                JSONObject pathObj = new JSONObject();
                pathObj.put("distance", path.getDistance());
                pathObj.put("duration", path.getDuration());
                pathObj.put("strategy", path.getStrategy());
                pathObj.put("tolls", path.getTolls());
                
                // 转换路段
                JSONArray steps = new JSONArray();
                if (path.getSteps() != null) {
                    for (DriveStep step : path.getSteps()) {
                        JSONObject stepObj = new JSONObject();
                        stepObj.put("instruction", step.getInstruction());
                        stepObj.put("road", step.getRoad());
                        stepObj.put("distance", step.getDistance());
                        stepObj.put("duration", step.getDuration());
                        // The polyline point list goes through fastjson's bean serialization
                        // rather than being converted point by point.
                        stepObj.put("polyline", JSON.toJSON(step.getPolyline()));
                        steps.add(stepObj);
                    }
                }
                pathObj.put("steps", steps);
                paths.add(pathObj);
            }
        }
        jsonObject.put("paths", paths);
        
        return jsonObject;
    }
}
