/*
 * Supplies the package list that MainApplication hands to the React host, with YtDlpPackage
 * appended after the autolinked entries.
 */
package com.drasavik

import android.app.Application

import com.facebook.react.PackageList
import com.facebook.react.ReactPackage

import java.util.ArrayList

/** Autolinked packages plus the app's own [YtDlpPackage]. */
class MyPackageList(app: Application) : PackageList(app) {
  override fun getPackages(): ArrayList<ReactPackage> =
      super.getPackages().apply { add(YtDlpPackage()) }
}
