package com.velrotor.amapuni.search.distance;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

/**
 * 高德地图距离搜索模块
 */
public class AMapDistanceSearchModule extends UniModule {

    /**
     * 点对点距离查询
     */
    @UniJSMethod
    public void calculateRouteDistance(JSONObject options, UniJSCallback callback) {
        // The answer arrives later through the callback, from onDistanceSearched.
        AMapDistanceSearchManager.getInstance(mUniSDKInstance.getContext()).calculateRouteDistance(options, callback);
    }

    /**
     * 计算路线总距离
     */
    @UniJSMethod(uiThread = false)
    public JSONObject calculateRouteTotalDistance(JSONArray points, int type) {
        // The manager searches synchronously here, so this runs off the UI thread.
        return AMapDistanceSearchManager.getInstance(mUniSDKInstance.getContext()).calculateRouteTotalDistance(points, type);
    }
}
