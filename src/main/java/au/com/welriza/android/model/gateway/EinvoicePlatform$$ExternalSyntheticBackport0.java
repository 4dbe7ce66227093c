/*
 * Builds an immutable four-element set through Set.of, which throws if any argument is null or if
 * two arguments are equal.
 */
package au.com.welriza.android.model.gateway;

public final class EinvoicePlatform$$ExternalSyntheticBackport0 {
  public static java.util.Set setOf(java.lang.Object o1, java.lang.Object o2, java.lang.Object o3, java.lang.Object o4) {
    return java.util.Set.of(o1, o2, o3, o4);
  }
}
