/*
 * Stores and reads the app language code in the private preferences file "MyPref" through one
 * property, reopening the preferences on every get and set.
 */
package com.brareto.directcaptain.Pereferences

import android.content.Context

class LanguagePrefManager(private val mContext: Context) {
    companion object {
        private const val SHARED_PREF_NAME = "MyPref"
        private const val App_LANGUAGE = "PrefLanguage"
    }
    var appLanguage: String?
        set(language) {
            val editor = mContext.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE).edit()
            editor.putString(App_LANGUAGE, language)
            editor.apply()
        }
        get() {
            // Returns "ar" when no language has been stored. Setting null removes the key, so the
            // next read also gives "ar".
            return mContext.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE).getString(App_LANGUAGE, "ar")
        }
}
