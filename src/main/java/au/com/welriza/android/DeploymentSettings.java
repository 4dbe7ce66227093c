/*
 * Holds deployment constants: the global server host, port and domain, each read once at class
 * load from a system property with a fallback default, plus a crash-reporting switch.
 */
package au.com.welriza.android;

@SuppressWarnings("ALL")
public class DeploymentSettings {

	// a run points these at another server with -Ddeployment.global.host=... (and .port, .domain)
	public static final String GLOBAL_HOST = System.getProperty("deployment.global.host", "www.billing-host.example");
	public static final int GLOBAL_PORT = Integer.getInteger("deployment.global.port", 443);
	public static final String GLOBAL_DOMAIN = System.getProperty("deployment.global.domain", "");

	public static final boolean ENABLE_CRASHREPORTING = true;

}
