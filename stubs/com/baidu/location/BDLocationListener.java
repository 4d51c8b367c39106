/*
 * Stand-in for the Baidu location SDK, which no registry here serves and whose server cannot be
 * reached: a small replacement with only the members this project calls. Fixes come from
 * Android's own network location provider.
 */
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
