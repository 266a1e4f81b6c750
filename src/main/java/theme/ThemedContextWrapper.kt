/*
 * Wraps a context so that every resource lookup made through it goes to one ThemedResources, built
 * over the wrapped context's own resources, and keeps a single process-wide instance.
 */
package theme

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import app.theme.ThemeProvider

/**
 * Application context wrapper to provide [ThemedResources]
 */
class ThemedContextWrapper private constructor(context: Context) : ContextWrapper(context) {

    /**
     * This is built on first use from the base context's Resources, which become the fallback for
     * anything the theme does not override.
     */
    val themedResources: ThemedResources by lazy {
        ThemedResources(super.getResources())
    }

    override fun getResources(): Resources {
        return themedResources
    }

    fun setConfigSelector(configSelector: ThemeProvider) {
        themedResources.setConfigSelector(configSelector)
    }

    companion object Factory {

        private var instance: ThemedContextWrapper? = null

        /**
         * Only the context from the first call is wrapped; later calls return that instance and
         * ignore ctx.
         */
        fun getOrCreate(ctx: Context) : ThemedContextWrapper {
            if (instance == null) {
                instance = ThemedContextWrapper(ctx)
            }
            return instance!!
        }
    }
}
