// Stand-in for the PackageList that React Native's autolinking generates. Nothing is autolinked
// here, so the list starts empty; it is mutable so the app can append its own packages.
package com.facebook.react

import android.app.Application

class PackageList(private val application: Application) {
  /**
   * Always empty, unlike React Native's generated list, which always holds MainReactPackage.
   */
  val packages: ArrayList<ReactPackage>
    get() = arrayListOf()
}
