/*
 * Registers the route and distance search modules with the uni-app engine under
 * "AMap-Search-Route" and "AMap-Search-Distance". The context argument is not read. A failure is
 * printed and swallowed, and a failure on the first call leaves the distance module unregistered.
 */
package com.velrotor.amapuni.search;

import android.content.Context;

import com.velrotor.amapuni.search.distance.AMapDistanceSearchModule;
import com.velrotor.amapuni.search.route.AMapRouteSearchModule;

import io.dcloud.feature.uniapp.UniSDKEngine;

/**
 * 高德地图搜索插件入口
 */
public class AMapSearchPlugin {

    /**
     * 初始化搜索模块
     */
    public static void initPlugin(Context context) {
        try {
            // 注册模块
            UniSDKEngine.registerUniModule("AMap-Search-Route", AMapRouteSearchModule.class);
            UniSDKEngine.registerUniModule("AMap-Search-Distance", AMapDistanceSearchModule.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
