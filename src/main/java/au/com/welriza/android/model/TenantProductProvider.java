/*
 * Enumerates the stores a tenant product can come from, each with a display name; getAll lists
 * them in declaration order.
 */
package au.com.welriza.android.model;

import java.util.Arrays;
import java.util.List;

public enum TenantProductProvider {
    ANDROID("Android"),
    APPLE("Apple"),
    SPEEDSOLUTIONS("SpeedSolutions");

    public final String name;

    private TenantProductProvider(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static List<TenantProductProvider> getAll() {
        return Arrays.asList(TenantProductProvider.class.getEnumConstants());
    }
}
