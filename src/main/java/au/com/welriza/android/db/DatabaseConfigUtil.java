/*
 * Standalone entry point that has ORMLite write the table configuration file ormlite_config.txt.
 */
package au.com.welriza.android.db;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

public class DatabaseConfigUtil extends OrmLiteConfigUtil {

	public static void main(String[] args) throws Exception {
		writeConfigFile("ormlite_config.txt");
	}


}
