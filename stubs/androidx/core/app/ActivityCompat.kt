// Stand-in for androidx.core's ActivityCompat, which is served only as an AAR: hands on to the platform.
package androidx.core.app

import android.app.Activity

object ActivityCompat {
    @JvmStatic
    fun requestPermissions(activity: Activity, permissions: Array<String>, requestCode: Int) {
        activity.requestPermissions(permissions, requestCode)
    }
}
