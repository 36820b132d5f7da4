/*
 * Process-wide static timestamps, each zero until something assigns it, so a stage not yet reached
 * reads as zero.
 */
package com.qq.e.util;

/**
 * 记录广告各阶段的时间点(毫秒)
 */
public final class AdTimePoints {
    public static long adViewCreateTime;
    public static long sdkInitTime;
    public static long fetchAdTime;
    public static long loadUrlTime;
    public static long exposeTime;
}
