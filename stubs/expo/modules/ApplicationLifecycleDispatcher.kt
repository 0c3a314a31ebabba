// Stand-in for Expo's ApplicationLifecycleDispatcher. It hands application events to the
// lifecycle listeners of linked Expo packages; none is linked here, so there is no one to call.
package expo.modules

import android.app.Application
import android.content.res.Configuration

object ApplicationLifecycleDispatcher {
  @JvmStatic
  fun onApplicationCreate(application: Application) {}

  @JvmStatic
  fun onConfigurationChanged(application: Application, newConfig: Configuration) {}
}
