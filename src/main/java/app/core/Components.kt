/*
 * Each of these returns the single AppComponent held by the application. A fragment reaches it
 * through its activity, so requireActivity throws when the fragment is not attached.
 */
package app.core

import android.app.Activity
import androidx.fragment.app.Fragment
import com.welbera.androidiptv.app.IPTVApplication
import di.AppComponent

/**
 * The cast fails with ClassCastException when the application is not an IPTVApplication.
 */
fun activityComponent(activity: Activity): AppComponent = (activity.application as IPTVApplication).appComponent

fun fragmentComponent(fragment: Fragment): AppComponent = activityComponent(fragment.requireActivity())

fun appComponent(fragment: Fragment): AppComponent = fragmentComponent(fragment)

val Fragment.appComponent: AppComponent
    get() = fragmentComponent(this)
