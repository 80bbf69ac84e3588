/*
 * Profile tab. Each menu row opens its own activity with a slide transition. When the tab is
 * created, the captain's profile is fetched once to refresh the stored user and the name and phone
 * fields. The progress bar stays up until either callback runs. A reply whose user status is not
 * active logs the captain out to Splash before the profile is read.
 */
package com.brareto.directcaptain.Ui.Fragment

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.brareto.directcaptain.Base.BaseFragment
import com.brareto.directcaptain.Models.SigninResponse
import com.brareto.directcaptain.Network.RetroWeb
import com.brareto.directcaptain.R
import com.brareto.directcaptain.Ui.Activity.AcceptanceRateActivity
import com.brareto.directcaptain.Ui.Activity.IncentivesActivity
import com.brareto.directcaptain.Ui.Activity.RechargeActivity
import com.brareto.directcaptain.Ui.Activity.ReservationsTypeActivity
import com.brareto.directcaptain.Ui.Activity.SplashActivity
import com.brareto.directcaptain.Ui.Activity.WorkHoursActivity
import com.brareto.directcaptain.Uitls.CommonUtil
import com.brareto.directcaptain.Uitls.Constant
import com.brareto.directcaptain.Uitls.MyAnimations
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ProfileFragment : BaseFragment() {
    override val layoutResource: Int
        get() = R.layout.fragment_profile

    override val isRecycle: Boolean
        get() = false

    override fun initializeComponents(view: View?) {
        // The !! here lets the following lines use view as non-null.
        view!!.findViewById<TextView>(R.id.layout_recharge).setOnClickListener { openScreen(RechargeActivity::class.java) }
        view.findViewById<TextView>(R.id.layout_incentives).setOnClickListener { openScreen(IncentivesActivity::class.java) }
        view.findViewById<TextView>(R.id.layout_work_hours).setOnClickListener { openScreen(WorkHoursActivity::class.java) }
        view.findViewById<TextView>(R.id.layout_acc_rate).setOnClickListener { openScreen(AcceptanceRateActivity::class.java) }
        view.findViewById<TextView>(R.id.layout_reservation_type).setOnClickListener { openScreen(ReservationsTypeActivity::class.java) }
        getMyProfile(view)
    }

    private fun openScreen(screen: Class<*>) {
        startActivity(Intent(activity, screen))
        // Runs after startActivity so the slide applies to the screen just started. activity!!
        // throws if the fragment is detached.
        MyAnimations.animateSlideRight(activity!!)
    }

    private fun getMyProfile(view: View) {
        showMyProgressBar()
        // Retrofit delivers these callbacks on the main thread on Android, so views can be set
        // directly. The request sends the bearer token and the app language.
        RetroWeb.getClient.getMyProfile(Constant.bearer + mSharedPrefManager!!.userData.token, mLanguagePrefManager!!.appLanguage!!).enqueue(object : Callback<SigninResponse> {
            override fun onFailure(call: Call<SigninResponse>, t: Throwable) {
                hideMyProgressBar()
                CommonUtil.handleException(activity!!, t)
                t.printStackTrace()
            }

            override fun onResponse(call: Call<SigninResponse>, response: Response<SigninResponse>) {
                hideMyProgressBar()
                if (response.isSuccessful) {
                    try {
                        // A null status counts as not active. Any exception inside this try is
                        // swallowed, and the code then goes on to read the profile.
                        if (response.body()!!.user_status != "active") {
                            mSharedPrefManager!!.Logout()
                            mSharedPrefManager!!.loginStatus = false
                            val intent = Intent(requireContext(), SplashActivity::class.java)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            startActivity(intent)
                            requireActivity().finish()
                            // Returning here stops the profile fields from being written after the
                            // logout.
                            return
                        }
                    } catch (e: Exception) {
                    }
                    if (response.body()!!.isValue) {
                        // Replaces the stored captain with the server's copy, so the token and the
                        // other stored fields now come from this reply.
                        mSharedPrefManager!!.userData = response.body()!!.data!!
                        view.findViewById<TextView>(R.id.txt_name).text = response.body()!!.data!!.name
                        view.findViewById<TextView>(R.id.txt_phone).text = response.body()!!.data!!.phone
                    }
                }
            }
        })
    }
}
