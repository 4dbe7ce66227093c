package au.com.welriza.android;

@SuppressWarnings("ALL")
public class DeploymentSettings {

	public static final String GLOBAL_HOST = "www.billing-host.example";
	public static final int GLOBAL_PORT = 443;
	public static final String GLOBAL_DOMAIN = "";

	public static final boolean ENABLE_CRASHREPORTING = true;

}
