/*
 * Holds per-request ad options: a refresh interval stored in milliseconds, an optional key-value
 * map that is created on first add, and a test-ad flag.
 */
package com.qq.ads;

import java.util.HashMap;
import java.util.Map;

import com.qq.e.util.SdkLogger;

public class AdRequest {

	/**
	 * Milliseconds, equal to the 30-second floor that setRefresh enforces.
	 */
	private int refreshInterval = 30000;
	private Map keyValues;
	private boolean testAd;

	public int getRefresh() {
		return refreshInterval;
	}

	public void setRefresh(int val) {

		// Clamping is skipped only when debugLevel is exactly 1. Otherwise 0 stays 0, any other
		// value below 30 (negatives too) becomes 30, and values above 120 become 120. For example,
		// 10 gives 30000 ms and 200 gives 120000 ms.
		if (SdkLogger.debugLevel != 1) {
			if (val < 30 && val != 0) {
				val = 30;
			} else if (val > 120) {
				val = 120;
			}
		}

		refreshInterval = val * 1000;
	}

	public Map getKeyValues() {
		return keyValues;
	}

	public void setKeyValues(Map keyValues) {
		this.keyValues = keyValues;

	}

	public void addKeyValues(String k, Object v) {
		if (keyValues == null) {
			keyValues = new HashMap();
		}
		keyValues.put(k, v);
	}

	public boolean isTestAd() {
		return testAd;
	}

	public boolean getTestAd() {
		return testAd;
	}

	public void setTestAd(boolean test) {
		testAd = test;
	}

}
