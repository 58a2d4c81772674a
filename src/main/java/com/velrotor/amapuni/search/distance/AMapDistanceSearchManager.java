/*
 * Runs AMap distance searches for the JavaScript side through one shared DistanceSearch.
 * getInstance builds the shared instance, whose constructor registers it as the search listener.
 * calculateRouteDistance starts one asynchronous query at a time. The reply arrives in
 * onDistanceSearched, which answers the stored callback and then starts the oldest queued request.
 * calculateRouteTotalDistance instead sums a chain of segments with blocking calls and returns the
 * totals directly.
 */
package com.velrotor.amapuni.search.distance;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.DistanceItem;
import com.amap.api.services.route.DistanceResult;
import com.amap.api.services.route.DistanceSearch;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * 高德地图距离搜索管理类
 */
public class AMapDistanceSearchManager implements DistanceSearch.OnDistanceSearchListener {

    /**
     * Shared instance; getInstance replaces it while its search object failed to build.
     */
    private static AMapDistanceSearchManager instance;
    private DistanceSearch mDistanceSearch = null;
    /**
     * Callback of the asynchronous query in flight. Non-null means busy, and onDistanceSearched
     * clears it.
     */
    private UniJSCallback mDistanceSearchCallback = null;
    /**
     * Requests that arrived while busy. They run in arrival order, one after each finished search.
     */
    private final Queue<Runnable> mWaitingRequests = new LinkedList<>();
    /**
     * Error code from a failed construction; stays 0 when the search was built.
     */
    private int mInitErrorCode;
    
    /**
     * If construction throws, mDistanceSearch stays null, the search methods below answer
     * mInitErrorCode and getInstance builds a new instance on its next call.
     */
    private AMapDistanceSearchManager(Context context) {
        try {
            // 初始化距离搜索
            mDistanceSearch = new DistanceSearch(context);
            // 设置距离搜索监听
            mDistanceSearch.setDistanceSearchListener(this);
        } catch (AMapException e) {
            e.printStackTrace();
            mInitErrorCode = e.getErrorCode();
        }
    }

    /**
     * 获取管理类实例
     */
    public static AMapDistanceSearchManager getInstance(Context context) {
        // Only the context of the call that built the search is used. Later contexts are ignored.
        if (instance == null || instance.mDistanceSearch == null) {
            // The second check inside the lock keeps two threads that both saw no usable search
            // from building two instances.
            synchronized (AMapDistanceSearchManager.class) {
                if (instance == null || instance.mDistanceSearch == null) {
                    instance = new AMapDistanceSearchManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * 点对点距离查询
     */
    public void calculateRouteDistance(JSONObject options, UniJSCallback callback) {
        // One search at a time: a call made while one awaits its result waits until
        // onDistanceSearched has answered the stored callback.
        if (mDistanceSearchCallback != null) {
            mWaitingRequests.add(() -> calculateRouteDistance(options, callback));
            return;
        }
        this.mDistanceSearchCallback = callback;
        
        // 发起查询
        if (mDistanceSearch != null) {
            // 创建查询对象
            DistanceSearch.DistanceQuery query = convertToDistanceQuery(options);
            // The answer comes later through onDistanceSearched, wired up by the listener
            // registration in the constructor.
            mDistanceSearch.calculateRouteDistanceAsyn(query);
        } else {
            // Without a search object, the callback is answered at once with the construction
            // error. That also clears the busy state and starts the next queued request.
            onDistanceSearched(null, mInitErrorCode);
        }
    }
    
    /**
     * 计算路线总距离
     */
    public JSONObject calculateRouteTotalDistance(JSONArray pointsArray, int type) {
        JSONObject result = new JSONObject();
        
        float totalDistance = 0;
        float totalDuration = 0;
        
        if (mDistanceSearch == null) {
            result.put("errorCode", mInitErrorCode);
        }
        // Segments are consecutive pairs: points A, B, C give the queries A→B and B→C. With no
        // search object, the reply holds errorCode plus zero totals. With fewer than two points,
        // it holds only zero totals.
        if (mDistanceSearch != null && pointsArray != null && pointsArray.size() >= 2) {
            // 计算各段距离
            for (int i = 0; i < pointsArray.size() - 1; i++) {
                JSONObject originPoint = pointsArray.getJSONObject(i);
                JSONObject destinationPoint = pointsArray.getJSONObject(i + 1);
                
                DistanceSearch.DistanceQuery query = new DistanceSearch.DistanceQuery();
                
                // 设置起点
                List<LatLonPoint> origins = new ArrayList<>();
                origins.add(convertToLatLonPoint(originPoint));
                query.setOrigins(origins);
                
                // 设置终点
                query.setDestination(convertToLatLonPoint(destinationPoint));
                
                // 设置类型
                query.setType(type);
                
                // Synchronous call that blocks the calling thread once per segment. A segment that
                // returns no items adds nothing to the totals; one that throws gives only its errorCode.
                try {
                    // 同步计算距离
                    DistanceResult distanceResult = mDistanceSearch.calculateRouteDistance(query);
                    if (distanceResult != null) {
                        List<DistanceItem> items = distanceResult.getDistanceResults();
                        if (items != null && items.size() > 0) {
                            // Only the first item is read; each query here sets exactly one
                            // origin.
                            totalDistance += items.get(0).getDistance();
                            totalDuration += items.get(0).getDuration();
                        }
                    }
                } catch (AMapException e) {
                    e.printStackTrace();
                    result.put("errorCode", e.getErrorCode());
                    return result;
                }
            }
        }
        
        result.put("totalDistance", totalDistance);
        result.put("totalDuration", totalDuration);
        
        return result;
    }
    
    /**
     * 转换距离查询对象
     */
    public DistanceSearch.DistanceQuery convertToDistanceQuery(JSONObject options) {
        // Missing options or keys leave the query's defaults unchanged. Points use the (0, 0)
        // fallback of convertToLatLonPoint.
        DistanceSearch.DistanceQuery query = new DistanceSearch.DistanceQuery();
        
        if (options != null) {
            // 设置起点
            if (options.containsKey("origins")) {
                JSONArray originsArray = options.getJSONArray("origins");
                List<LatLonPoint> origins = convertToLatLonPoints(originsArray);
                query.setOrigins(origins);
            }
            
            // 设置终点
            if (options.containsKey("destination")) {
                JSONObject destinationObj = options.getJSONObject("destination");
                query.setDestination(convertToLatLonPoint(destinationObj));
            }
            
            // 设置类型
            if (options.containsKey("type")) {
                query.setType(options.getIntValue("type"));
            }
        }
        
        return query;
    }
    
    /**
     * 转换经纬度点
     */
    public LatLonPoint convertToLatLonPoint(JSONObject jsonObject) {
        // A null object gives (0, 0), and a missing key gives 0 for that coordinate.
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
    public List<LatLonPoint> convertToLatLonPoints(JSONArray jsonArray) {
        // Never null: a null or empty input gives an empty list.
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
     * 距离查询回调
     */
    @Override
    public void onDistanceSearched(DistanceResult result, int errorCode) {
        // A reply that arrives with no stored callback is dropped, but the queue still advances.
        if (mDistanceSearchCallback != null) {
            JSONObject resultObj = new JSONObject();
            resultObj.put("errorCode", errorCode);
            
            // distanceResults is added only on success with a result; otherwise the reply carries
            // errorCode alone.
            if (errorCode == AMapException.CODE_AMAP_SUCCESS && result != null) {
                resultObj.put("distanceResults", JSON.toJSON(result.getDistanceResults()));
            }
            
            mDistanceSearchCallback.invoke(resultObj);
        }
        // Clearing must come before polling. The queued runnable calls calculateRouteDistance
        // again, which would queue itself once more if it still saw a stored callback.
        mDistanceSearchCallback = null;
        if (!mWaitingRequests.isEmpty()) {
            mWaitingRequests.poll().run();
        }
    }
}
