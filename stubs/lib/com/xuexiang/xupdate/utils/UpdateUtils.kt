// Stand-in for XUpdate's UpdateUtils: the installed app's version code.
package com.xuexiang.xupdate.utils

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.pm.PackageInfoCompat

object UpdateUtils {

    @JvmStatic
    fun getVersionCode(context: Context): Int = try {
        PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0)).toInt()
    } catch (e: PackageManager.NameNotFoundException) {
        -1
    }
}
