/*
 * Turns a script's drive-route request into an AMap RouteSearch query and sends the result back
 * through the script's callback. calculateDriveRoute converts the options with
 * AMapSearchConverter. If no query can be built, the callback is answered at once. Otherwise the
 * search runs asynchronously, and onDriveRouteSearched later converts the result to JSON. Each
 * search gets a fresh instance of this class as its listener, and that instance carries the
 * request's callback in mDriveRouteCallback.
 */
package com.velrotor.amapuni.search.route;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkRouteResult;
import com.velrotor.amapuni.search.AMapSearchConverter;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

/**
 * 高德地图路线搜索模块
 */
public class AMapRouteSearchModule extends UniModule implements RouteSearch.OnRouteSearchListener {

    /**
     * Set only on listener instances created in calculateDriveRoute. On the module the host
     * creates it stays null, so onDriveRouteSearched does nothing there.
     */
    private UniJSCallback mDriveRouteCallback = null;

    /**
     * 驾车路线查询
     */
    @UniJSMethod
    public void calculateDriveRoute(JSONObject options, UniJSCallback callback) {
        RouteSearch.DriveRouteQuery query = AMapSearchConverter.convertToDriveRouteQuery(options);
        if (query == null) {
            JSONObject resultObj = new JSONObject();
            resultObj.put("errorCode", AMapException.CODE_AMAP_CLIENT_INVALID_PARAMETER);
            callback.invoke(resultObj);
            return;
        }

        try {
            // 发起查询, results arrive later in onDriveRouteSearched of this search's own listener
            RouteSearch routeSearch = new RouteSearch(mUniSDKInstance.getContext());
            // Giving each search its own listener keeps two overlapping requests on one module
            // from answering each other's callbacks.
            AMapRouteSearchModule listener = new AMapRouteSearchModule();
            listener.mDriveRouteCallback = callback;
            routeSearch.setRouteSearchListener(listener);
            routeSearch.calculateDriveRouteAsyn(query);
        } catch (AMapException e) {
            JSONObject resultObj = new JSONObject();
            resultObj.put("errorCode", e.getErrorCode());
            callback.invoke(resultObj);
        }
    }

    /**
     * 驾车路线查询回调
     */
    @Override
    public void onDriveRouteSearched(DriveRouteResult result, int errorCode) {
        if (mDriveRouteCallback != null) {
            JSONObject resultObj = new JSONObject();
            resultObj.put("errorCode", errorCode);

            // On a failure or a null result only errorCode is sent, with no driveRouteResult key.
            if (errorCode == AMapException.CODE_AMAP_SUCCESS && result != null) {
                resultObj.put("driveRouteResult", AMapSearchConverter.convertDriveRouteResult(result));
            }

            mDriveRouteCallback.invoke(resultObj);
        }
    }

    @Override
    public void onBusRouteSearched(BusRouteResult result, int errorCode) {
    }

    @Override
    public void onWalkRouteSearched(WalkRouteResult result, int errorCode) {
    }

    @Override
    public void onRideRouteSearched(RideRouteResult result, int errorCode) {
    }
}
