/*
 * Abstract activity base whose onCreate sets up shared services and then the screen in a fixed
 * order: crash reporting, preference managers, saved language, toaster, keyboard and full-screen
 * flags, setContentView, toolbar, list widgets, and last the subclass's initializeComponents.
 * Subclasses steer that sequence through abstract flags and supply the layout id. The options menu
 * is driven by the menuId field, which createOptionsMenu and removeOptionsMenu change before
 * forcing the menu to be rebuilt. Progress helpers keep one dialog field for the bare progress bar
 * and one for the message dialog.
 */
package com.brareto.directcaptain.Base

import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.util.Log
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.brareto.directcaptain.Pereferences.LanguagePrefManager
import com.brareto.directcaptain.Pereferences.SharedPrefManager
import com.brareto.directcaptain.R
import com.brareto.directcaptain.Uitls.CommonUtil
import com.brareto.directcaptain.Uitls.DialogUtil
import com.brareto.directcaptain.Uitls.Toaster
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.pnikosis.materialishprogress.ProgressWheel
import java.util.Locale

abstract class ParentActivity : AppCompatActivity() {
    /**
     * Common Objects between all activities
     */
    protected var mToaster: Toaster? = null
    /**
     * These lateinit fields are assigned in onCreate; reading them before that throws.
     */
    protected lateinit var mContext: Context
    protected lateinit var mActivity: AppCompatActivity
    protected var mSavedInstanceState: Bundle? = null
    protected lateinit var mSharedPrefManager: SharedPrefManager

    protected lateinit var mLanguagePrefManager: LanguagePrefManager

    /**
     * Common objects for popup dialogs
     */
    private var mDialog: Dialog? = null
    private var mProgressDialog: ProgressDialog? = null
    private var swipeRefresh: SwipeRefreshLayout? = null
    private var layProgress: RelativeLayout? = null
    private var progressWheel: ProgressWheel? = null
    private var layNoInternet: RelativeLayout? = null
    private var ivNoInternet: ImageView? = null
    private var layNoItem: RelativeLayout? = null
    private var ivNoItem: ImageView? = null
    private var tvNoContent: TextView? = null
    private var rvRecycle: RecyclerView? = null
    protected fun getSwipeRefresh(): SwipeRefreshLayout? {
        return swipeRefresh
    }

    protected fun setSwipeRefresh(swipeRefresh: SwipeRefreshLayout?) {
        this.swipeRefresh = swipeRefresh
    }

    protected fun getLayProgress(): RelativeLayout? {
        return layProgress
    }

    protected fun setLayProgress(layProgress: RelativeLayout?) {
        this.layProgress = layProgress
    }

    protected fun getProgressWheel(): ProgressWheel? {
        return progressWheel
    }

    protected fun setProgressWheel(progressWheel: ProgressWheel?) {
        this.progressWheel = progressWheel
    }

    protected fun getLayNoInternet(): RelativeLayout? {
        return layNoInternet
    }

    protected fun setLayNoInternet(layNoInternet: RelativeLayout?) {
        this.layNoInternet = layNoInternet
    }

    protected fun getIvNoInternet(): ImageView? {
        return ivNoInternet
    }

    protected fun setIvNoInternet(ivNoInternet: ImageView?) {
        this.ivNoInternet = ivNoInternet
    }

    protected fun getLayNoItem(): RelativeLayout? {
        return layNoItem
    }

    protected fun setLayNoItem(layNoItem: RelativeLayout?) {
        this.layNoItem = layNoItem
    }

    protected fun getIvNoItem(): ImageView? {
        return ivNoItem
    }

    protected fun setIvNoItem(ivNoItem: ImageView?) {
        this.ivNoItem = ivNoItem
    }

    protected fun getTvNoContent(): TextView? {
        return tvNoContent
    }

    protected fun setTvNoContent(tvNoContent: TextView?) {
        this.tvNoContent = tvNoContent
    }

    protected fun getRvRecycle(): RecyclerView? {
        return rvRecycle
    }

    protected fun setRvRecycle(rvRecycle: RecyclerView?) {
        this.rvRecycle = rvRecycle
    }

    protected abstract val layoutResource: Int
    protected abstract fun initializeComponents()
    protected abstract val isRecycle: Boolean
    protected abstract val isEnableToolbar: Boolean
    /**
     * Only takes effect when isEnableToolbar is true, because configureToolbar is the only reader.
     */
    protected abstract val isEnableBack: Boolean
    /**
     * Called once in onCreate before the layout is set; returning true keeps the soft keyboard
     * hidden when the window opens.
     */
    protected abstract fun hideInputType(): Boolean
    /**
     * Applied once in onCreate through system UI flags; fullScreen() changes window flags
     * separately at any later time.
     */
    protected abstract val isFullScreen: Boolean

    /**
     * setup toolbar at here
     */
    var toolbar: Toolbar? = null
    /**
     * Holds the same bundle as mSavedInstanceState; both are assigned right after setContentView.
     */
    var savedInstanceState: Bundle?=null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Crash reporting is switched on by every activity that extends this class, on each
        // onCreate.
        FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled = true
        mContext = this
        mActivity = this
        mSharedPrefManager = SharedPrefManager(mContext)
        mLanguagePrefManager = LanguagePrefManager(mContext)

        // Runs before setContentView, so whatever configuration it applies is in place when the
        // layout inflates.
        CommonUtil.setConfig(mLanguagePrefManager.appLanguage, mContext)
        mToaster = Toaster(mContext)

        /**
         * Hide Input Type When Open Activity
         */
        if (hideInputType()) window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        /**
         * To enable full screen
         */
        if (isFullScreen) {
            // Hide the status bar and the navigation bar.
            val decorView = window.decorView
            val uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
            decorView.systemUiVisibility = uiOptions
        }

        // Must come before configureToolbar and ConfigRecycle, since their lookups need the
        // inflated views.
        setContentView(layoutResource)
        this.savedInstanceState = savedInstanceState
        mSavedInstanceState = savedInstanceState

        // setSupportActionBar receives toolbar as it is at this point. Without a toolbar or a
        // theme action bar there is no action bar, and the title and back settings are skipped.
        if (isEnableToolbar) configureToolbar()

        /**
         * To configure recyclers
         */
        if (isRecycle) ConfigRecycle()

        /**
         * Initialize components
         */
        initializeComponents()
    }

    private fun configureToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        if (isEnableBack) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
    }

    /**
     * To configure widget of recyclers
     */
    private fun ConfigRecycle() {
        // Same fixed ids as BaseFragment; any id missing from the layout leaves its field null.
        swipeRefresh = findViewById(R.id.swipe_refresh)
        layProgress = findViewById(R.id.lay_progress)
        progressWheel = findViewById(R.id.progress_wheel)
        layNoInternet = findViewById(R.id.lay_no_internet)
        ivNoInternet = findViewById(R.id.iv_no_internet)
        layNoItem = findViewById(R.id.lay_no_item)
        ivNoItem = findViewById(R.id.iv_no_item)
        tvNoContent = findViewById(R.id.tv_no_content)
        rvRecycle = findViewById(R.id.rv_recycle)
    }

    /**
     * To create any menu at any moment
     *
     * @param menuId
     */
    private var menuId = 0
    /**
     * Stores the menu resource and forces onCreateOptionsMenu to run again, so the action bar menu
     * is rebuilt from this id.
     */
    fun createOptionsMenu(menuId: Int) {
        Log.e("test","test")
        this.menuId = menuId
        invalidateOptionsMenu()
    }

    /**
     * To remove menu from action bar
     */
    fun removeOptionsMenu() {
        // Zero means no menu: onCreateOptionsMenu then inflates nothing.
        menuId = 0
        invalidateOptionsMenu()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        if (menuId != 0) {
            menuInflater.inflate(menuId, menu)
        }
        // Returning true keeps the menu displayed even when nothing was inflated into it.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow turned on by isEnableBack arrives as android.R.id.home and closes this
        // activity; every other item goes to the superclass.
        return if (item.itemId == android.R.id.home) {
            finish()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * To hide keyboard
     */
    fun hideInputTyping() {
        // Without a focused view there is no window token to pass, so nothing is hidden.
        if (currentFocus != null) {
            val inputManager =
                getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(
                currentFocus?.windowToken,
                0
            )
        }
    }

    /**
     * To show progress dialog
     */
    protected fun showMyProgressBar() {
        // A dialog still showing is dismissed first, so hideMyProgressBar leaves none behind.
        mDialog?.dismiss()
        mDialog = DialogUtil.showMyProgressBar(mContext)
    }

    /**
     * Hide progress dialog
     */
    protected fun hideMyProgressBar() {
        // The field is not cleared after dismissal, so later calls dismiss the same dialog object
        // again.
        if (mDialog != null) {
            mDialog!!.dismiss()
        }
    }

    /**
     * Show progress dialog with content
     *
     * @param msgId message to show
     */
    protected fun showProgressDialog(msgId: String?) {
        // Each call replaces mProgressDialog, so hideProgressDialog only dismisses the most recent
        // dialog.
        mProgressDialog = DialogUtil.showProgressDialog(this, msgId, false)
    }

    /**
     * Hide progress dialog
     */
    protected fun hideProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog!!.dismiss()
        }
    }

    /**
     * To set full screen
     *
     * @param isFullScreen
     */
    fun fullScreen(isFullScreen: Boolean) {
        // Each branch adds one flag and clears the opposite one, so the two flags are not left set
        // together.
        if (isFullScreen) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
    }

    /**
     * Only the Resources configuration is updated in place; the activity is not recreated, so
     * views already on screen keep their current text.
     */
    fun setLocale(lang: String) {
        val myLocale = Locale(lang)
        val res = resources
        val dm = res.displayMetrics
        val conf = res.configuration
        conf.setLocale(myLocale)
        res.updateConfiguration(conf, dm)
    }
}
