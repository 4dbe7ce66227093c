/*
 * Wraps a NetworkResult with an outcome code and an optional data object, so that background work
 * can report success or failure together with any payload.
 */
package au.com.welriza.android.net;

public class NetworkTaskResult {
	
	/**
	 * Intended values for code, but the setter and constructors accept any int.
	 */
	public static final int SUCCESS = 0;
	public static final int FAILURE = 1;

	private int code;
	private NetworkResult networkResult;
	/**
	 * Stays null until setData is called.
	 */
	private Object data;	
	
	/**
	 * Leaves networkResult null.
	 */
	public NetworkTaskResult (int code) {
		this(code, null);
	}
	
	public NetworkTaskResult (int code, NetworkResult networkResult) {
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
