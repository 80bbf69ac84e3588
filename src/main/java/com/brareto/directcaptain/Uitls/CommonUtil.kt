/*
 * Shared helpers for logging, language setup, error toasts, the keyboard, snackbars, browser
 * links, connectivity, reverse geocoding and turning a view into a bitmap. They hold no state of
 * their own. setConfig writes Util.language and the default Locale, and later resource lookups and
 * formatting follow those.
 */
package com.brareto.directcaptain.Uitls

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Geocoder
import android.net.ConnectivityManager
import android.net.Uri
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import com.brareto.directcaptain.R
import com.google.android.material.snackbar.Snackbar
import java.util.Locale

object CommonUtil {
    private const val TAG = "DirectCaptain"

    fun PrintLogE(msg: String) {
        Log.e(TAG, msg)
    }

    /**
     * Anything but "en" is treated as Arabic, the app's default. The application resources are
     * updated too, so strings read through applicationContext follow the same language.
     */
    fun setConfig(language: String?, context: Context) {
        // For example, null, "fr" and "EN" all become "ar".
        val lang = if (language == "en") "en" else "ar"
        Util.language = lang
        val locale = Locale(lang)
        Locale.setDefault(locale)
        // A set is used, so when both contexts share one Resources object it is updated only once.
        for (res in setOf(context.resources, context.applicationContext.resources)) {
            // Works on a copy rather than changing the configuration object that Resources
            // returned.
            val config = Configuration(res.configuration)
            config.setLocale(locale)
            // Also sets the layout direction, which is right-to-left for Arabic.
            config.setLayoutDirection(locale)
            res.updateConfiguration(config, res.displayMetrics)
        }
    }

    /**
     * Every failure shows the same connection-error toast. The exception itself is only logged.
     */
    fun handleException(context: Context, t: Throwable) {
        Log.e(TAG, "request failed", t)
        makeToast(context, context.getString(R.string.connection_error))
    }

    fun hideKeyboardFrom(context: Context, view: View) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Flag 0 hides the keyboard whether it was opened implicitly or explicitly.
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Both colours are resource ids, resolved against the context before use.
     */
    fun showSnackBar(context: Context, view: View, message: String, @ColorRes textColor: Int, @ColorRes backgroundColor: Int) {
        Snackbar.make(view, message, Snackbar.LENGTH_LONG)
            .setTextColor(ContextCompat.getColor(context, textColor))
            .setBackgroundTint(ContextCompat.getColor(context, backgroundColor))
            .show()
    }

    fun goToWebsite(context: Context, url: String) {
        try {
            // NEW_TASK lets this start an activity from a context that is not an activity.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            // When no app can open the URL, only a log line is written and the user sees nothing.
            Log.e(TAG, "no browser for $url")
        }
    }

    fun makeToast(context: Context?, msg: String?) {
        if (context == null || msg.isNullOrEmpty()) return
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }

    @Suppress("DEPRECATION")
    fun isNetworkAvailable(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Returns false when there is no active network, and also when the active one is not
        // connected.
        return cm.activeNetworkInfo?.isConnected == true
    }

    @Suppress("DEPRECATION")
    fun getCurrentAddress(context: Context, lat: Double, lng: Double): String? {
        return try {
            // Asks for one result and returns its first address line. It returns null when nothing
            // is found or the geocoder throws, for example without a network.
            Geocoder(context, Locale.getDefault()).getFromLocation(lat, lng, 1)?.firstOrNull()?.getAddressLine(0)
        } catch (e: Exception) {
            Log.e(TAG, "geocoder: ${e.message}")
            null
        }
    }

    /**
     * Renders the view at its wrap-content size; a view that measures to nothing still gives a
     * 1x1 bitmap.
     */
    fun createDrawableFromView(context: Context, view: View): Bitmap {
        val metrics = context.resources.displayMetrics
        // Sets wrap-content params before measuring, replacing any params the view already had.
        view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // AT_MOST with the screen size lets the view be as large as its content but no larger than
        // the screen; for example, content 2000 px wide on a 1080 px screen measures at most 1080.
        view.measure(
            View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.AT_MOST)
        )
        val width = maxOf(view.measuredWidth, 1)
        val height = maxOf(view.measuredHeight, 1)
        // Lays the view out at the origin with its measured size, so draw has bounds to paint
        // into.
        view.layout(0, 0, width, height)
        // ARGB_8888 keeps the transparency around the view's content.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }
}
