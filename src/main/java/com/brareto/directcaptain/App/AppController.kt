/*
 * Application subclass that installs MultiDex as soon as a base context is attached, then on
 * creation stores itself in companion fields so getInstance can return it; before onCreate runs,
 * getInstance returns null.
 */
package com.brareto.directcaptain.App

import android.app.Application
import android.content.Context
import androidx.multidex.MultiDex

class AppController:Application() {


    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }
    companion object {

        @JvmField
        val TAG = AppController::class.java.simpleName
        private var instance: AppController? = null

        private var mContext: Context? = null

        @Synchronized
        fun getInstance(): AppController? {
            return instance
        }
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        mContext = this
    }
}
