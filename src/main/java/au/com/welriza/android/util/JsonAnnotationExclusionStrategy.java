/*
 * Gson exclusion strategy that drops every field annotated with JsonExclude and never skips a
 * whole class.
 */
package au.com.welriza.android.util;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

public class JsonAnnotationExclusionStrategy implements ExclusionStrategy {

	@Override
    public boolean shouldSkipClass(Class<?> theClass) {
        return false;
    }

    @Override
    public boolean shouldSkipField(FieldAttributes f) {
        return (f.getAnnotation(JsonExclude.class) != null);
    }
}
