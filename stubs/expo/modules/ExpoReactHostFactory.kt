// Stand-in for Expo's ExpoReactHostFactory. Expo's Android code builds only with Gradle against
// React Native, so the factory hands back the ReactHost stand-in over the given packages.
package expo.modules

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage

object ExpoReactHostFactory {
  @JvmStatic
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost =
    ReactHost(context, packageList)
}
