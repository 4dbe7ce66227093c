/*
 * Carries the outcome of a network task: an int code, where SUCCESS is 0 and FAILURE is 1 but any
 * value is accepted, an optional NetworkResult and an untyped payload set through setData.
 */
package com.ss.android.framework.util;

import com.ss.android.framework.net.NetworkResult;

public class NetworkTaskResult {
	public static final int SUCCESS = 0;
	public static final int FAILURE = 1;
	
	private int code;
	private NetworkResult networkResult;
	private Object data;
	
	public NetworkTaskResult(int code) {
		// Leaves both networkResult and data null.
		this(code, null);
	}
	
	public NetworkTaskResult(int code, NetworkResult networkResult) {
		this.code = code;
		this.networkResult = networkResult;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public NetworkResult getNetworkResult() {
		return networkResult;
	}

	public void setNetworkResult(NetworkResult networkResult) {
		this.networkResult = networkResult;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}
}
