// Stand-in for the Fabric crash-reporting SDK, which no registry serves: only the call MainActivity
// makes. It keeps the kits it is handed and reports nothing.
package io.fabric.sdk.android

import android.content.Context

class Fabric private constructor(val kits: List<Any>) {
    companion object {
        /**
         * Makes a new instance on each call, whereas the real Fabric.with sets up one shared
         * instance.
         */
        fun with(context: Context, vararg kits: Any): Fabric = Fabric(kits.toList())
    }
}
