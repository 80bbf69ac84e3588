/*
 * Hosts a driver's main screen: one fragment container that switches between a home tab, a profile
 * tab and a gate tab, while this activity restyles the title, the tab colors and icons and the
 * availability strip on each switch. Start-up runs initializeComponents: it binds the views, reads
 * a trip id from a "trip" intent, joins the socket with the user id, shows the home tab and paints
 * availability from the stored preference. Tapping the availability strip calls the
 * changeAvailable endpoint, then stores and repaints the value the reply returns. The socket
 * connects in onStart and is disconnected and closed in onDestroy. Back on a non-home tab returns
 * to home, and on home it needs two presses within two seconds to leave.
 */
package com.brareto.directcaptain.Ui.Activity

import android.content.Intent
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData

import com.brareto.directcaptain.Base.ParentActivity
import com.brareto.directcaptain.Fcm.MyFirebaseMessagingService
import com.brareto.directcaptain.Network.RetroWeb
import com.brareto.directcaptain.Network.SocketConnection
import com.brareto.directcaptain.R
import com.brareto.directcaptain.Models.ChangeAvailableResponse
import com.brareto.directcaptain.Ui.Fragment.CaptainGateFragment
import com.brareto.directcaptain.Ui.Fragment.HomeFragment
import com.brareto.directcaptain.Ui.Fragment.ProfileFragment
import com.brareto.directcaptain.Uitls.CommonUtil
import com.brareto.directcaptain.Uitls.Constant
import com.brareto.directcaptain.Uitls.MyAnimations
import com.google.android.material.bottomappbar.BottomAppBar
import com.google.android.material.floatingactionbutton.FloatingActionButton

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainActivity : ParentActivity() {
    /**
     * Companion fields are static, so they outlive any single instance; the three view fields
     * point at the views of whichever instance last ran initializeComponents.
     */
    companion object {
        var bottomBar: BottomAppBar? = null//تعريف مكون شريط اسفل
        var floatButton: FloatingActionButton? = null//تعريف مكون زر الرئسي
        var topBar: RelativeLayout? = null//تعريف مكون التولبار العلوي
        /**
         * This class only writes it: 1 when home is shown (init, back, main button) and 2 for
         * profile or gate, set even when the tap leaves the tab unchanged.
         */
        var DISPLAY_ORDER = 0//المكان الذي انت فيه أي في اي تاب
        /**
         * True from onStart until onStop, so it reflects visibility rather than whether the
         * activity still exists.
         */
        var isScreenVisible = false
        /**
         * Set only when the launching intent's action is "trip"; a missing "trip_id" extra yields
         * -1.
         */
        var tripId = MutableLiveData<Int>()

    }
    /**
     * Armed by the first back press on home and cleared again by a handler after 2000 ms.
     */
    private var doubleClickToExit = false//متغير خاص بالضغط مرتين مرتين للخروج
    /**
     * Tags handed to loadFragment for the tag lookup, and attached to the transaction only when
     * savedInstanceState is not null.
     */
    private val HOME = "home"//تعريف اسم الفراجمينت
    private val PROFILE = "profile"
    private val GATE = "gate"


    override val layoutResource: Int get() {
        return R.layout.activity_main
    }

    /**
     * Order matters: views are bound before init and iconAction look them up, and tripId is set
     * before init creates the home fragment.
     */
    override fun initializeComponents() {
//تعريف متغيرات المكونات
        bottomBar = findViewById(R.id.bottom_appBar)
        floatButton = findViewById(R.id.butt_main)
        topBar = findViewById(R.id.layoutBar)
        if (intent.action == "trip") {
            tripId.value = intent.getIntExtra("trip_id", -1)
        }

        init()//الانضمام للسوكيت وعرض الرئيسية وحالة التوفر
        iconAction()//عند الضغط على اي عنصر

    }

    /**
     * Reads the fragment in main_fragment with !!, so a back press with that container empty
     * throws.
     */
    override fun onBackPressed() {
        val fragment = mActivity.supportFragmentManager.findFragmentById(R.id.main_fragment)!!
        if (fragment is HomeFragment) {//اتأكد اذا كان داخل الرئيسية
            // Second press while the flag is still armed: super finishes the normal back handling
            // and nothing else runs.
            if (doubleClickToExit) {//اذا ضغط مرتين
                super.onBackPressed()
                return
            }
            this.doubleClickToExit = true
            CommonUtil.makeToast(mContext, getString(R.string.click_back_again))
            // Handler() binds to the calling thread's looper, the main thread here. Example: a
            // press at 0 s arms the flag, a press at 1.5 s exits, and a press at 2.5 s only
            // re-arms it.
            Handler().postDelayed({ doubleClickToExit = false }, 2000)
        } else {
            // Any other tab returns to home and undoes that tab's styling: the title, hiding the
            // gear, animating the availability strip back in, and resetting both tab colors and
            // icons.
            DISPLAY_ORDER = 1
            // Applied with the stored app language before the title strings are read with
            // getString.
            CommonUtil.setConfig(mLanguagePrefManager.appLanguage, mContext)
            findViewById<TextView>(R.id.txt_mainTitle).text = ""
            findViewById<TextView>(R.id.txt_mainTitle2).text = getString(R.string.main)
            findViewById<AppCompatImageView>(R.id.butt_setting).visibility = View.GONE
            MyAnimations.openViewWithAnimation(mContext, findViewById<LinearLayout>(R.id.layoutAvailable), R.anim.scale)
            findViewById<TextView>(R.id.butt_profile).setTextColor(ContextCompat.getColor(mContext,
                    R.color.titleTextColor))
            findViewById<TextView>(R.id.butt_profile).setCompoundDrawablesWithIntrinsicBounds(0, R
            .drawable.noun_profil, 0, 0)
            findViewById<TextView>(R.id.butt_gate).setTextColor(ContextCompat.getColor(mContext,
                    R.color.titleTextColor))
            findViewById<TextView>(R.id.butt_gate).setCompoundDrawablesWithIntrinsicBounds(0, R
            .drawable.noun_menu_, 0, 0)
            loadFragment(HomeFragment(), HOME)
        }
    }

    override fun onStart() {
        super.onStart()
        isScreenVisible = true
        // Does nothing while mSocket is null; otherwise it reconnects every time the screen
        // starts, pairing with the disconnect in onDestroy.
        SocketConnection.mSocket?.connect()
    }


    override fun onStop() {
        super.onStop()
        isScreenVisible = false
    }


    /**
     * The join emit sits in a try whose empty catch swallows any failure, a null mSocket included,
     * so the home tab still loads without a socket.
     */
    private fun init() {
        try {
            SocketConnection.mSocket!!.emit("captainjoin", mSharedPrefManager.userData.id)
        } catch (e: Exception) {

        }
        DISPLAY_ORDER = 1
        loadFragment(HomeFragment(), HOME)//الدالة التي تعرض الفراجمنات وتأخذ منا الفراجمنت ما نريد عرضه
        // userAvailable!! throws here if the preference is null, before checkAvailable runs.
        Log.e("AVAILABLE", mSharedPrefManager.userAvailable!!)
        Log.e("DISPLAY_ORDER", DISPLAY_ORDER.toString())
        checkAvailable(mSharedPrefManager.userAvailable!!)
    }

    override fun onDestroy() {
        // Socket teardown runs before super.onDestroy, on every destroy, a configuration change
        // included.
        SocketConnection.mSocket?.disconnect()
        SocketConnection.mSocket?.close()
        super.onDestroy()

    }

    /**
     * Only the exact string "true" paints the available state; "false" and any other value both
     * paint not-available, and the last branch also logs. Example: "True" or "1" shows
     * not-available.
     */
    internal fun checkAvailable(available: String) {
        if (available == "true")//اذا ايجابي
        {
            findViewById<TextView>(R.id.txt_available).text = getString(R.string.available)/*تغيير النص لمتاح*/
            findViewById<AppCompatImageView>(R.id.image_available).setImageResource(R.drawable.noun_switc)//تغيير ايقونة مفتاح هيئة الى مفتوح
            findViewById<LinearLayout>(R.id.layoutAvailable).setBackgroundColor(ContextCompat.getColor(mContext,/*تغيير لون الخلفية*/ R.color.colorAccent))
        } else if (available == "false")//اذا سلبي
        {
            findViewById<TextView>(R.id.txt_available).text = getString(R.string.not_available)/*تغيير النص لغير متاح*/
            findViewById<AppCompatImageView>(R.id.image_available).setImageResource(R.drawable.noun_switch)//تغيير ايقونة مفتاح هيئة الى مقفول
            findViewById<LinearLayout>(R.id.layoutAvailable).setBackgroundColor(ContextCompat.getColor(mContext,/*تغيير لون الخلفية*/ R.color.colorDarkGray))
        } else {
            Log.e("HHHH", "HHHH")
            findViewById<TextView>(R.id.txt_available).text = getString(R.string.not_available)
            findViewById<AppCompatImageView>(R.id.image_available).setImageResource(R.drawable.noun_switch)
            findViewById<LinearLayout>(R.id.layoutAvailable).setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorDarkGray))
        }
    }

    /**
     * getToken(...)!! runs before any listener is attached, so a null token throws and no button
     * below gets wired.
     */
    private fun iconAction() {
        val deviceId = MyFirebaseMessagingService.getToken(mContext)!!
        Log.e("DEVICE_ID", deviceId)
        findViewById<RelativeLayout>(R.id.notif_lay).setOnClickListener { //عند الضغط على الجرس
            // The badge count is zeroed before the notifications screen opens, not after it
            // returns.
            HomeFragment.notifCount.value = 0//تصفير عدد الاشعارات
            startActivity(Intent(applicationContext,/*فتح شاشة اشعارات*/ NotificationsActivity::class.java))
        }
        // Unlike the gate tab, profile shows the gear button, animated in, and hides the
        // availability strip.
        findViewById<TextView>(R.id.butt_profile).setOnClickListener { //عند الضغط على البروفايل
            CommonUtil.setConfig(mLanguagePrefManager.appLanguage, mContext)
            DISPLAY_ORDER = 2
            val fragment = mActivity.supportFragmentManager.findFragmentById(R.id.main_fragment)!!
            if (fragment !is ProfileFragment) {//اتأكد اذا لم يكون داخل الفراجمنت الذي ضغطت عليه
                findViewById<TextView>(R.id.txt_mainTitle).text = ""
                findViewById<TextView>(R.id.txt_mainTitle2).text = getString(R.string.profile)
                MyAnimations.openViewWithAnimation(mContext, findViewById<AppCompatImageView>(R.id.butt_setting), R.anim.scale)
                findViewById<LinearLayout>(R.id.layoutAvailable).visibility = View.GONE
                val profile = findViewById<TextView>(R.id.butt_profile)
                profile.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent2))
                profile.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.noun_profilee, 0, 0)
                findViewById<TextView>(R.id.butt_gate).setTextColor(ContextCompat.getColor(mContext, R.color.titleTextColor))
                findViewById<TextView>(R.id.butt_gate).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.noun_menu_, 0, 0)
                loadFragment(ProfileFragment(), PROFILE)

            }
        }

        // This listener does not call CommonUtil.setConfig, unlike the profile and home listeners.
        findViewById<TextView>(R.id.butt_gate).setOnClickListener { //عند الضغط على بوابة السائق
            DISPLAY_ORDER = 2
            val fragment = mActivity.supportFragmentManager.findFragmentById(R.id.main_fragment)!!
            if (fragment !is CaptainGateFragment) {//اتأكد اذا لم يكون داخل الفراجمنت الذي ضغطت عليه
                findViewById<TextView>(R.id.txt_mainTitle).text = ""
                findViewById<TextView>(R.id.txt_mainTitle2).text = getString(R.string.cap_gate)
                findViewById<AppCompatImageView>(R.id.butt_setting).visibility = View.GONE
                findViewById<LinearLayout>(R.id.layoutAvailable).visibility = View.GONE
                val profile = findViewById<TextView>(R.id.butt_profile)
                profile.setTextColor(ContextCompat.getColor(mContext, R.color.titleTextColor))
                profile.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.noun_profil, 0, 0)
                findViewById<TextView>(R.id.butt_gate).setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent2))
                findViewById<TextView>(R.id.butt_gate).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.noun_menuu, 0, 0)
                loadFragment(CaptainGateFragment(), GATE)
            }
        }
        // Mirrors the home branch of onBackPressed: the same title, gear, strip, colors and icons,
        // then HomeFragment under the HOME tag.
        findViewById<FloatingActionButton>(R.id.butt_main).setOnClickListener { //عند الضغط على الرئيسية
            CommonUtil.setConfig(mLanguagePrefManager.appLanguage, mContext)
            DISPLAY_ORDER = 1
            val fragment = mActivity.supportFragmentManager.findFragmentById(R.id.main_fragment)!!
            if (fragment !is HomeFragment) {//اتأكد اذا لم يكون داخل الفراجمنت الذي ضغطت عليه
                findViewById<TextView>(R.id.txt_mainTitle).text = ""
                findViewById<TextView>(R.id.txt_mainTitle2).text = getString(R.string.main)
                findViewById<AppCompatImageView>(R.id.butt_setting).visibility = View.GONE
                MyAnimations.openViewWithAnimation(mContext, findViewById<LinearLayout>(R.id.layoutAvailable), R.anim.scale)
                val profile = findViewById<TextView>(R.id.butt_profile)
                profile.setTextColor(ContextCompat.getColor(mContext, R.color.titleTextColor))
                profile.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.noun_profil, 0, 0)
                findViewById<TextView>(R.id.butt_gate).setTextColor(ContextCompat.getColor(mContext, R.color.titleTextColor))
                findViewById<TextView>(R.id.butt_gate).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.noun_menu_, 0, 0)
                loadFragment(HomeFragment(), HOME)
            }
        }
        // The request carries only the bearer token and the language, no desired state; the new
        // availability is read from the reply's data.available.
        findViewById<LinearLayout>(R.id.layoutAvailable).setOnClickListener {
            showMyProgressBar()
            RetroWeb.getClient.changeAvailable(Constant.bearer + mSharedPrefManager.userData.token, mLanguagePrefManager.appLanguage!!).enqueue(object : Callback<ChangeAvailableResponse> {
                // Transport failures hide the progress bar and pass the throwable to
                // CommonUtil.handleException; availability stays as it was.
                override fun onFailure(call: Call<ChangeAvailableResponse>, t: Throwable) {
                    hideMyProgressBar()
                    CommonUtil.handleException(mContext, t)
                    t.printStackTrace()
                }

                override fun onResponse(call: Call<ChangeAvailableResponse>, response: Response<ChangeAvailableResponse>) {
                    hideMyProgressBar()
                    if (response.isSuccessful) {
                        try {
                            // Any user_status other than "active" logs the user out and restarts
                            // at SplashActivity, and the reply is not used further. An exception
                            // here, such as a null body, is swallowed so the availability handling
                            // below still runs.
                            if (response.body()!!.user_status != "active") {
                                // Clears the stored session and marks the user logged out before
                                // SplashActivity starts in a new task with CLEAR_TOP.
                                mSharedPrefManager.Logout()
                                mSharedPrefManager.loginStatus = false
                                val intent = Intent(applicationContext, SplashActivity::class.java)
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                startActivity(intent)
                                return
                            }
                        } catch (e: Exception) {
                        }
                        // isValue true stores data.available in preferences and repaints it, so a
                        // later init paints the same state; otherwise the server's msg is shown in
                        // a red snackbar.
                        if (response.body()!!.isValue) {
                            mSharedPrefManager.userAvailable = response.body()!!.data.available
                            checkAvailable(response.body()!!.data.available)
                        } else {
                            CommonUtil.showSnackBar(mContext, findViewById(R.id.main_layout), response.body()!!.msg!!, R.color.colorRed, R.color.colorPrimary)
                        }
                    } else {
                        // A non-2xx reply shows only the generic connection_error text; the reply
                        // body is not read.
                        CommonUtil.showSnackBar(mContext, findViewById(R.id.main_layout), getString(R.string.connection_error), R.color.colorRed, R.color.colorPrimary)
                    }
                }
            })
        }
        // Opens the settings screen with a slide-right transition; the gear is visible only on the
        // profile tab.
        findViewById<AppCompatImageView>(R.id.butt_setting).setOnClickListener { //عند الضغط على الترس
            startActivity(Intent(mContext, SettingActivity::class.java))//فتح شاشة الترس
            MyAnimations.animateSlideRight(mContext)
        }
    }

    /**
     * Forwards every result to the fragment now in main_fragment; if none is there, nothing more
     * happens.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {//تمرير النتيجة الى الفراجمنت الحالي
        super.onActivityResult(requestCode, resultCode, data)
        val fragment = supportFragmentManager.findFragmentById(R.id.main_fragment)
        fragment?.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Fragments are created new at each call site, so a tab switch never reuses an earlier
     * instance unless the tag lookup below finds one.
     */
    private fun loadFragment(fragment: Fragment, tag: String) {//الدالة التي تعرض لنا الفراجمنت
        val transaction = supportFragmentManager.beginTransaction()//بدء عملية تبديل الفراجمنت
        val currentFragment = supportFragmentManager.findFragmentByTag(tag)//البحث عن الفراجمنت بالوسم
        // With no saved state: a tagged fragment that exists but is not added replaces
        // R.id.container and commits at once; else a fragment not yet added replaces main_fragment
        // without a tag. With saved state, it replaces main_fragment with the tag.
        if (savedInstanceState == null) {
            if (currentFragment != null && !currentFragment.isAdded) {//الفراجمنت موجود ولم يضف بعد
                transaction.replace(R.id.container, currentFragment).setCustomAnimations(R.anim.enter_from_left, R.anim.exit_out_right)
                transaction.commitAllowingStateLoss()//تنفيذ العملية
            } else if (!fragment.isAdded) {//نحل محل الشاشة الاساسية لكي تعرض الفراجمنت المكتوب
                transaction.replace(R.id.main_fragment, fragment)
            }
        } else transaction.replace(R.id.main_fragment, fragment, tag)
        transaction.commitAllowingStateLoss()//تنفيذ العملية مع السماح بفقدان الحالة

        // Runs the commit right away, so a later findFragmentById in onBackPressed or a tab
        // listener sees the new fragment rather than the old one.
        supportFragmentManager.executePendingTransactions()
    }

    /**
     * Fixed answers to ParentActivity's configuration hooks; the getters below likewise return
     * false for toolbar, back, full-screen and recycle.
     */
    override fun hideInputType(): Boolean {
        return true
    }

    override val isEnableToolbar: Boolean get() {
        return false
    }

    override val isEnableBack: Boolean get() {
        return false
    }

    override val isFullScreen: Boolean get() {
        return false
    }

    override val isRecycle: Boolean get() {
        return false
    }

}
