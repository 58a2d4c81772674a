package io.dcloud.feature.uniapp.bridge;

/**
 * Stand-in for the uni-app runtime's callback into a script: the host decides what invoke does.
 */
public interface UniJSCallback {

    void invoke(Object data);
}
