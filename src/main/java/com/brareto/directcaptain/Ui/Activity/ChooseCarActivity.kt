/*
 * Lets a logged-in captain pick which of their cars to drive with, once location permission is
 * granted. initializeComponents runs init, which asks for fine and coarse location through Dexter
 * and then wires up the RecyclerView and the buttons. When both permissions are granted,
 * getCaptainsCar fetches the cars into carsList and the adapter. Tapping a row goes through
 * onItemClick to chooseCar, which sends that car's id and opens MainActivity when the server
 * accepts it. Both network handlers first check user_status, and any status other than "active"
 * logs the captain out and restarts at SplashActivity.
 */
package com.brareto.directcaptain.Ui.Activity

import android.Manifest
import android.content.Intent
import android.util.Log
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.brareto.directcaptain.Base.ParentActivity
import com.brareto.directcaptain.Listeners.OnItemClickListener
import com.brareto.directcaptain.Models.CaptainCarsResponse
import com.brareto.directcaptain.Models.CarModel
import com.brareto.directcaptain.Models.ChooseCarResponse
import com.brareto.directcaptain.Network.RetroWeb
import com.brareto.directcaptain.R
import com.brareto.directcaptain.Ui.Adapter.CapCarsAdapter
import com.brareto.directcaptain.Uitls.CommonUtil
import com.brareto.directcaptain.Uitls.Constant
import com.brareto.directcaptain.Uitls.MyAnimations
import com.google.android.material.snackbar.Snackbar
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.karumi.dexter.listener.single.PermissionListener
import kotlinx.android.synthetic.main.activity_choose_car.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Activity where the captain chooses one of his cars
 */
class ChooseCarActivity : ParentActivity(), OnItemClickListener {

    /**
     * lateinit because it is built in init, and the getCaptainsCar response handler calls
     * updateAll on it.
     */
    lateinit var carsAdapter: CapCarsAdapter
    /**
     * Row positions passed to onItemClick index into this list, so it must hold the same items, in
     * the same order, that the adapter shows.
     */
    var carsList = ArrayList<CarModel>()

    /**
     * Layout whose views the synthetic imports refer to, such as btn_barBack, butt_nextCustomCar
     * and main_layout.
     */
    override val layoutResource: Int get() {
        return R.layout.activity_choose_car
    }

    override fun initializeComponents() {
        init()
    }

    /**
     * The permission check is started first and the list and buttons are set up after it, so cars
     * can only load once the dialog is answered.
     */
    private fun init() {
        // Handle permission grant & deny
        Dexter.withActivity(this)
                .withPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                .withListener(object : PermissionListener, MultiplePermissionsListener {
                    // Single-permission callback; like onPermissionsChecked, it loads the cars.
                    override fun onPermissionGranted(response: PermissionGrantedResponse?) {

                        getCaptainsCar()
                    }

                    // Continues the request without a custom rationale, so the system permission
                    // dialog is shown again.
                    override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest?, token: PermissionToken?) {

                        token!!.continuePermissionRequest()
                    }

                    // Also reached from onPermissionsChecked with a null response when any
                    // permission is refused: a toast is shown and the screen closes.
                    override fun onPermissionDenied(response: PermissionDeniedResponse?) {
                        CommonUtil.makeToast(mContext, "You must accept this permission")
                        finish()
                    }

                    // Registered via withPermissions, so this is the callback that fires. Cars load
                    // once both are granted; a denial ends the screen as above.
                    override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
                        if (report!!.areAllPermissionsGranted()) getCaptainsCar() else onPermissionDenied(null)
                    }

                    // Multi-permission form of the rationale callback; it continues the request
                    // the same way.
                    override fun onPermissionRationaleShouldBeShown(permissions: MutableList<PermissionRequest>?, token: PermissionToken?) {
                        token!!.continuePermissionRequest()
                    }

                }).check()

        // getRvRecycle comes from ParentActivity, which this class enables through isRecycle
        // returning true.
        getRvRecycle()!!.layoutManager = LinearLayoutManager(mContext)
        // The adapter starts with the empty carsList, and rows appear only after getCaptainsCar
        // succeeds.
        carsAdapter = CapCarsAdapter(mContext, carsList, R.layout.rv_card_custom_car)
        // Row taps are delivered to this activity's onItemClick.
        carsAdapter.setOnItemClickListener(this)
        getRvRecycle()!!.adapter = carsAdapter

        // The back arrow is turned 180 degrees when the app language is "ar", so it points the
        // other way for Arabic.
        btn_barBack.rotation = if (mLanguagePrefManager.appLanguage == "ar") 180f else 0f
        btn_barBack.setOnClickListener {
            finish()
            MyAnimations.animateSlideDown(mContext)
        }

        // This button selects nothing. It only tells the captain to choose a car, because choosing
        // happens by tapping a row.
        butt_nextCustomCar.setOnClickListener {
            Snackbar.make(main_layout, getString(R.string.choose_car_first), Snackbar.LENGTH_SHORT).show()
            CommonUtil.showSnackBar(mContext, main_layout, getString(R.string.choose_car),
                    R.color.colorPrimary, R.color.colorRed)
        }
    }

    /**
     * The Authorization value is Constant.bearer followed by the stored user token, sent with the
     * app language. The progress bar stays up until one of the two callbacks runs.
     */
    private fun getCaptainsCar() {
        showMyProgressBar()
        RetroWeb.getClient.getCaptainsCar(Constant.bearer + mSharedPrefManager.userData.token
                , mLanguagePrefManager.appLanguage!!).enqueue(object : Callback<CaptainCarsResponse> {
            // On a network failure the list keeps whatever it held, usually nothing, and
            // CommonUtil reports the error.
            override fun onFailure(call: Call<CaptainCarsResponse>, t: Throwable) {
                hideMyProgressBar()
                CommonUtil.handleException(mContext, t)
                t.printStackTrace()
            }

            // A response whose HTTP status is not successful only hides the progress bar and shows
            // nothing else.
            override fun onResponse(call: Call<CaptainCarsResponse>, response: Response<CaptainCarsResponse>) {
                hideMyProgressBar()
                if (response.isSuccessful) {

                    // Handle canceled user
                    try {
                        // Any status other than "active" clears the session and restarts from
                        // SplashActivity with NEW_TASK and CLEAR_TOP; nothing below runs then, nor
                        // after an exception here, such as a null body.
                        if (response.body()!!.user_status != "active") {
                            mSharedPrefManager.Logout()
                            mSharedPrefManager.loginStatus = false
                            val intent = Intent(applicationContext, SplashActivity::class.java)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            startActivity(intent)
                            finish()
                            return
                        }
                    } catch (ex: Exception) {
                        return
                    }

                    // isValue tells apart a valid result from an error whose details are in code
                    // and msg.
                    if (response.body()!!.isValue) {
                        if (response.body()!!.data.cars.isNotEmpty()) {
                            // carsList is replaced as a whole, not appended to, so indices seen by
                            // onItemClick match the list given to updateAll.
                            carsList = response.body()!!.data.cars
                            carsAdapter.updateAll(carsList)
                        } else {
                            // With no cars, the list is hidden and the empty-state layout is shown
                            // instead.
                            getRvRecycle()!!.visibility = View.GONE
                            getLayNoItem()!!.visibility = View.VISIBLE
                        }


                    } else {
                        // Code 419 logs the captain out and returns to SplashActivity after
                        // finishAffinity. The snackbar below still shows msg for every response
                        // where isValue is false.
                        if (response.body()!!.code != null) {
                            if (response.body()!!.code == 419) {
                                mSharedPrefManager.Logout()
                                mSharedPrefManager.loginStatus = false
                                val intent = Intent(applicationContext, SplashActivity::class.java)
                                MyAnimations.animateDiagonal(mContext)
                                finishAffinity()
                                startActivity(intent)
                            }
                        }
                        CommonUtil.showSnackBar(mContext, main_layout, response.body()!!.msg!!,
                                R.color.colorPrimary, R.color.colorRed)
                    }


                }
            }
        })
    }

    /**
     * Posts the chosen car id with the same bearer token and language as getCaptainsCar.
     */
    private fun chooseCar(carId: Int) {
        showMyProgressBar()
        RetroWeb.getClient.chooseCar(Constant.bearer + mSharedPrefManager.userData.token
                , mLanguagePrefManager.appLanguage!!, carId).enqueue(object : Callback<ChooseCarResponse> {
            override fun onFailure(call: Call<ChooseCarResponse>, t: Throwable) {
                hideMyProgressBar()
                CommonUtil.handleException(mContext, t)
                t.printStackTrace()
            }

            override fun onResponse(call: Call<ChooseCarResponse>, response: Response<ChooseCarResponse>) {
                hideMyProgressBar()
                if (response.isSuccessful) {

                    // Handle canceled user
                    try {
                        // Any status other than "active" clears the session and restarts from
                        // SplashActivity. Then, or after an exception here, the isValue check is
                        // skipped.
                        if (response.body()!!.user_status != "active") {
                            mSharedPrefManager.Logout()
                            mSharedPrefManager.loginStatus = false
                            val intent = Intent(applicationContext, SplashActivity::class.java)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            startActivity(intent)
                            finish()
                            return
                        }
                    } catch (ex: Exception) {
                        return
                    }

                    // On acceptance, finishAffinity closes this screen and the others below it in
                    // the task, so Back from MainActivity cannot return to car selection.
                    if (response.body()!!.isValue) {
                        startActivity(Intent(mContext, MainActivity::class.java))
                        MyAnimations.animateSlideUp(mContext)
                        finishAffinity()
                    } else {
                        // On rejection the captain stays on the list and can tap another car.
                        CommonUtil.showSnackBar(mContext, main_layout, response.body()!!.msg!!,
                                R.color.colorPrimary, R.color.colorRed)
                    }


                }
            }
        })
    }

    override fun hideInputType(): Boolean {
        return true
    }

    /**
     * For example, tapping the second row logs carsList[1].model and sends carsList[1].id.
     */
    override fun onItemClick(view: View?, position: Int) {
        Log.e("Click action", carsList[position].model)
        chooseCar(carsList[position].id)
    }

    override val isFullScreen: Boolean get() {
        return false
    }

    override val isEnableToolbar: Boolean get() {
        return false
    }

    override val isEnableBack: Boolean get() {
        return false
    }

    /**
     * Only this screen of the three returns true here, matching its use of getRvRecycle.
     */
    override val isRecycle: Boolean get() {
        return true
    }

}
