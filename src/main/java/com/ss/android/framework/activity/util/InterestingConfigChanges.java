/*
 * Remembers the last configuration and screen density, and reports whether locale, UI mode, screen
 * layout or density has changed since the previous call; DomainEntityListLoader forces a reload
 * when it does. The density starts at 0, so the first call normally reports a change.
 */
package com.ss.android.framework.activity.util;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;

public class InterestingConfigChanges {
   final Configuration mLastConfiguration = new Configuration();
   int mLastDensity;

   public boolean applyNewConfig(Resources res) {
      int configChanges = mLastConfiguration.updateFrom(res.getConfiguration());
      boolean densityChanged = mLastDensity != res.getDisplayMetrics().densityDpi;
      if (densityChanged || (configChanges & (ActivityInfo.CONFIG_LOCALE
               | ActivityInfo.CONFIG_UI_MODE | ActivityInfo.CONFIG_SCREEN_LAYOUT)) != 0) {
         mLastDensity = res.getDisplayMetrics().densityDpi;
         return true;
      }
      return false;
   }
}
