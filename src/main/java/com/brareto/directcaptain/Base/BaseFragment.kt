/*
 * Abstract fragment base that inflates a subclass's layout, builds the preference managers from
 * the host activity, optionally looks up a shared set of list widgets by fixed ids, and then hands
 * the root view to the subclass. onCreateView fixes the order: inflate, preferences, saved state,
 * list widgets, initializeComponents, so a subclass can rely on all of these inside
 * initializeComponents. The list widgets live in private fields reachable through protected
 * getters and setters. Two separate dialog fields back the progress helpers, one for the bare
 * progress bar and one for the message dialog.
 */
package com.brareto.directcaptain.Base

import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.brareto.directcaptain.Pereferences.LanguagePrefManager
import com.brareto.directcaptain.Pereferences.SharedPrefManager
import com.brareto.directcaptain.R
import com.brareto.directcaptain.Uitls.CommonUtil
import com.brareto.directcaptain.Uitls.DialogUtil
import com.pnikosis.materialishprogress.ProgressWheel

abstract class BaseFragment : Fragment() {
    /**
     * Common Objects between all fragments
     */
    protected var mContext: Context? = null
    protected var mLanguagePrefManager: LanguagePrefManager? = null
    var mSharedPrefManager: SharedPrefManager? = null
    var mSavedInstanceState: Bundle? = null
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

    /**
     * Layout id inflated in onCreateView; the subclass supplies it and it is read once per view
     * creation.
     */
    protected abstract val layoutResource: Int
    protected abstract fun initializeComponents(view: View?)
    /**
     * When true, the layout is searched for the fixed widget ids before initializeComponents runs;
     * when false, those fields stay null unless a subclass sets them.
     */
    protected abstract val isRecycle: Boolean
    override fun onCreateView(inflater:LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView: View = inflater.inflate(layoutResource, container, false)
        /**
         * Initialize objects
         */
        mSharedPrefManager = SharedPrefManager(activity!!)
        // Both managers are built from the host activity; the !! calls throw if the fragment has
        // no activity when its view is created.
        mLanguagePrefManager = LanguagePrefManager(activity!!)
        // Kept so initializeComponents and later code can restore state; it is null on a first
        // creation.
        mSavedInstanceState = savedInstanceState
        /**
         * To configure recyclers
         */
        if (isRecycle) ConfigRecycle(rootView)

        /**
         * Initialize components
         */
        initializeComponents(rootView)
        return rootView
    }

    /**
     * To show progress dialog
     */
    protected fun showMyProgressBar() {
        // A dialog still showing is dismissed first, so hideMyProgressBar leaves none behind.
        mDialog?.dismiss()
        mDialog = DialogUtil.showMyProgressBar(activity)
    }

    /**
     * Hide progress dialog
     */
    fun hideMyProgressBar() {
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
        // Each call stores the newly returned dialog in mProgressDialog, so hideProgressDialog
        // only dismisses the most recent one.
        mProgressDialog = DialogUtil.showProgressDialog(activity, msgId, false)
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
     * To configure widget of recyclers
     */
    private fun ConfigRecycle(rootView: View) {
        CommonUtil.PrintLogE("Initialize Views")
        // findViewById returns null for any id the layout lacks, so the matching field stays null
        // without an error.
        swipeRefresh = rootView.findViewById(R.id.swipe_refresh)
        layProgress = rootView.findViewById(R.id.lay_progress)
        progressWheel = rootView.findViewById(R.id.progress_wheel)
        layNoInternet = rootView.findViewById(R.id.lay_no_internet)
        ivNoInternet = rootView.findViewById(R.id.iv_no_internet)
        layNoItem = rootView.findViewById(R.id.lay_no_item)
        ivNoItem = rootView.findViewById(R.id.iv_no_item)
        tvNoContent = rootView.findViewById(R.id.tv_no_content)
        rvRecycle = rootView.findViewById(R.id.rv_recycle)
    }
}
