/*
 * Stand-in for androidx.activity's result contracts (not served). There is no system dialog here:
 * a contract answers from the state the device already has.
 */
package androidx.activity.result.contract

import android.content.Context
import android.content.pm.PackageManager

abstract class ActivityResultContract<I, O> {
    abstract fun answer(context: Context, input: I): O
}

object ActivityResultContracts {
    /** Answers whether the permission is granted (Robolectric's permission state under the start). */
    class RequestPermission : ActivityResultContract<String, Boolean>() {
        override fun answer(context: Context, input: String): Boolean =
            context.checkSelfPermission(input) == PackageManager.PERMISSION_GRANTED
    }
}
