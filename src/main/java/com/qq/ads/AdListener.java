/*
 * Implemented by the app to receive each status string the SDK passes on.
 */
package com.qq.ads;

/**
 * 由应用实现,接收广告页面通过/statusnotify发来的状态
 */
public interface AdListener {
    void onStatusNotify(String status);
}
