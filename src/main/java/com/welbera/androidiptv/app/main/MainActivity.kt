/*
 * An activity that only runs BaseActivity's onCreate and then sets the activity_main layout as its
 * content.
 */
package com.welbera.androidiptv.app.main

import android.os.Bundle
import com.boxmasterqd.qd.R
import screens.BaseActivity

/** Hosts the navigation graph: splash, auth, login, then the main screen. */
class MainActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
    }
}
