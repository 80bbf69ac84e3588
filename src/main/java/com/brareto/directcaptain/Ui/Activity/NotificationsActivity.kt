/*
 * Shows the captain's notifications as a paged list that loads the next page once the last row
 * scrolls into view, and deletes a notification when its row's delete button is pressed.
 * getNotifications appends each page to notificationsList, the same list the adapter holds.
 * isLoading, isLastPage and the adapter's retry flag keep a scroll from asking again while a
 * request runs, after the last page or after a failure. A failed page turns on the adapter's retry
 * row, and retryPageLoad hides it and asks for the same page again. Any reply whose user status is
 * not active logs the captain out to Splash.
 */
package com.brareto.directcaptain.Ui.Activity

import android.annotation.SuppressLint
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brareto.directcaptain.Base.ParentActivity
import com.brareto.directcaptain.Listeners.OnItemClickListener
import com.brareto.directcaptain.Listeners.PaginationAdapterCallback
import com.brareto.directcaptain.Models.notifications_model.NotificationModel
import com.brareto.directcaptain.Network.RetroWeb
import com.brareto.directcaptain.R
import com.brareto.directcaptain.Ui.Adapter.NotificationsAdapter
import com.brareto.directcaptain.Uitls.CommonUtil
import com.brareto.directcaptain.Uitls.Constant
import com.brareto.directcaptain.Uitls.MyAnimations
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_notifications.*

class NotificationsActivity : ParentActivity(), OnItemClickListener, PaginationAdapterCallback {

    lateinit var notificationsAdapter: NotificationsAdapter
    // Shared with the adapter: it is passed in at construction and again to updateAll, so each
    // page is appended to the very list the adapter shows.
    var notificationsList = ArrayList<NotificationModel>()
    // The page to load next; it moves on only when a page arrives, so a retry asks for the same page.
    private var currentPage = 1
    // True while a page request is in flight, so further scroll callbacks don't start a second
    // request.
    private var isLoading = false
    // Set when a page comes back empty. After that, scrolling asks for nothing more.
    private var isLastPage = false

    override val layoutResource: Int
        get() = R.layout.activity_notifications
    override val isFullScreen: Boolean
        get() = false
    override val isEnableToolbar: Boolean
        get() = false
    override val isEnableBack: Boolean
        get() = false
    override val isRecycle: Boolean
        get() = true

    override fun hideInputType(): Boolean {
        return true
    }

    override fun onBackPressed() {
        super.onBackPressed()
        MyAnimations.animateSlideLeft(mContext)
    }

    override fun initializeComponents() {
        txt_barTitle.text = getString(R.string.notifications)
        butt_barBack.setOnClickListener {
            onBackPressed()
        }

        val layoutManager = LinearLayoutManager(mContext)
        getRvRecycle()!!.layoutManager = layoutManager
        notificationsAdapter = NotificationsAdapter(mContext, notificationsList, R.layout.item_notification, this)
        notificationsAdapter.setOnItemClickListener(this)
        getRvRecycle()!!.adapter = notificationsAdapter
        getRvRecycle()!!.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Example: with 10 rows loaded, reaching position 9 asks for the next page, unless
                // a request is running, the last page has arrived, or the retry row is shown.
                if (!isLoading && !isLastPage && !notificationsAdapter.retry
                    && layoutManager.findLastVisibleItemPosition() >= notificationsList.size - 1) {
                    getNotifications()
                }
            }
        })
        // The first page. Later pages come only from the scroll listener or from the retry row.
        getNotifications()
    }

    @SuppressLint("CheckResult")
    private fun getNotifications() {
        isLoading = true
        // Sends currentPage as a string, with the stored token as a bearer header. The request
        // runs on an IO thread and the reply is handled on the main thread.
        RetroWeb.getClient.getNotifications(currentPage.toString(), Constant.bearer + mSharedPrefManager.userData.token)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                isLoading = false
                // A non-2xx reply shows the retry row. A 2xx reply whose value is false only
                // clears isLoading and changes nothing on screen.
                if (response.isSuccessful) {
                    logoutIfInactive(response.body()!!.user_status)
                    if (response.body()!!.isValue) {
                        // An empty page means there are no more.
                        isLastPage = response.body()!!.data.isEmpty()
                        currentPage++
                        notificationsList.addAll(response.body()!!.data)
                        // Passing the same list back only redraws, since notificationsList already
                        // is the adapter's list.
                        notificationsAdapter.updateAll(notificationsList)
                        // Switches to the no-item view only when the list is still empty after the
                        // page, for example a first page with no items.
                        showNoItem()
                    }
                } else {
                    notificationsAdapter.showRetry(true)
                }
            }, {
                // A network or parsing error is treated like a failed status: the retry row
                // appears and currentPage keeps its value.
                isLoading = false
                notificationsAdapter.showRetry(true)
            })
    }

    // Called from the adapter's retry row. Hiding the row first lets the scroll listener page
    // again once this request succeeds.
    override fun retryPageLoad() {
        notificationsAdapter.showRetry(false)
        getNotifications()
    }

    /**
     * The delete button of a row: the notification is deleted on the server, then its row removed.
     */
    @SuppressLint("CheckResult")
    override fun onItemClick(view: View?, position: Int) {
        // The object is captured before the request, so the same notification is removed later
        // even if positions have shifted meanwhile.
        val notification = notificationsList[position]
        RetroWeb.getClient.delete_notif(notification.id, Constant.bearer + mSharedPrefManager.userData.token)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                logoutIfInactive(response.user_status)
                if (response.isValue) {
                    // Removes the notification by object, not by position, and then redraws all
                    // rows.
                    notificationsList.remove(notification)
                    notificationsAdapter.updateAll(notificationsList)
                    showNoItem()
                } else {
                    // On a refusal the server's message is shown and the list is left as it was.
                    CommonUtil.showSnackBar(mContext, main_layout, response.msg!!, R.color.colorPrimary, R.color.colorRed)
                }
            }, {
                // On a network failure a connection-error toast is shown and the row stays.
                CommonUtil.handleException(mContext, it)
            })
    }

    /** Any status but "active" clears the session and opens Splash, as the app's other replies do. */
    private fun logoutIfInactive(status: String?) {
        // A null status also counts as not active.
        if (status != "active") {
            mSharedPrefManager.Logout()
            mSharedPrefManager.loginStatus = false
            val intent = Intent(applicationContext, SplashActivity::class.java)
            // Starts Splash in a new task, clearing activities above it if it is already in the
            // stack, and then this screen finishes.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            finish()
        }
    }

    // Swaps the list for the no-item view when the list is empty. A non-empty list leaves both
    // views as they are.
    private fun showNoItem() {
        if (notificationsList.isEmpty()) {
            getRvRecycle()!!.visibility = View.GONE
            getLayNoItem()!!.visibility = View.VISIBLE
        }
    }
}
