/*
 * Runs the captain's home map screen and takes one order through its stages: offer, accept, drive
 * to pickup, arrival, start, finish, payment and rating. Each fused location fix goes out over the
 * socket. The first fix after a start is also posted to the server, which leads to a near-order
 * query and, for an order already under way, to a details call that reopens the view for its
 * current step. New offers arrive through the order broadcast or MainActivity.tripId and open the
 * offer dialog, and each stage's dialog sends the Retrofit request that leads to the next stage.
 * Companion fields such as orderId_Socket, currentLatLng and sendLocal carry state between these
 * calls and across fragment instances, and goHome or a withdrawal ends the flow by restarting
 * MainActivity.
 */
package com.brareto.directcaptain.Ui.Fragment

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import android.animation.Animator
import android.animation.ValueAnimator

import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatRatingBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.brareto.directcaptain.Base.BaseFragment
import com.brareto.directcaptain.Fcm.MyFirebaseMessagingService
import com.brareto.directcaptain.Models.BaseResponse
import com.brareto.directcaptain.Models.FinishOrderModel
import com.brareto.directcaptain.Models.FinishOrderResponse
import com.brareto.directcaptain.Models.NearOrdersResponse
import com.brareto.directcaptain.Models.OrderDetailsModel
import com.brareto.directcaptain.Models.OrderDetailsResponse
import com.brareto.directcaptain.Models.UpdateUserLocalResponse
import com.brareto.directcaptain.Models.UserSocketModel
import com.brareto.directcaptain.Models.base_order_trip.BaseOrderModel
import com.brareto.directcaptain.Models.route_model.Routes
import com.brareto.directcaptain.Network.RetroWeb
import com.brareto.directcaptain.Network.SocketConnection
import com.brareto.directcaptain.R
import com.brareto.directcaptain.Ui.Activity.MainActivity
import com.brareto.directcaptain.Ui.Activity.SplashActivity
import com.brareto.directcaptain.Ui.Activity.TripDetailsActivity
import com.brareto.directcaptain.Uitls.CommonUtil
import com.brareto.directcaptain.Uitls.Constant
import com.brareto.directcaptain.Uitls.MyAnimations
import com.brareto.directcaptain.Uitls.PermissionUtils
import com.brareto.directcaptain.Uitls.Validation
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import com.nex3z.notificationbadge.NotificationBadge

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The fragment is its own map-ready and map-click listener. mapGoogle exists only after
 * onMapReady, so every method that draws on the map assumes the map has been delivered.
 */
class HomeFragment  :
    BaseFragment(), OnMapReadyCallback,
    GoogleMap.OnMapClickListener {
    private var userLocation: Location? = null
    /**
     * Rebuilt by createLocationRequest each time updateLocation runs, so every permission grant
     * replaces it.
     */
    private lateinit var locationRequest: LocationRequest
    /**
     * Created in setLocationChange from onActivityCreated. updateLocation and onDestroy both read
     * it, so it must be set before either one runs or the lateinit access throws.
     */
    private lateinit var locationCallback: LocationCallback
    /**
     * Stays null until the location permission is granted and updateLocation runs, which is why
     * onDestroy checks it before removing updates.
     */
    private var fusedLocationClient: FusedLocationProviderClient? = null
    /**
     * Assigned in onMapReady. putCaptainMarker, placeMarkerOnMap, drawMarkers and the route
     * drawing all use it, so they depend on the map having been delivered first.
     */
    lateinit var mapGoogle: GoogleMap
    /**
     * Handles the "order" action. onStart registers it with both the local broadcast manager and
     * the context, and onStop unregisters it from both.
     */
    var messageReceiver: BroadcastReceiver? = null
    private var myContext: Context? = null
    /**
     * Drives the progress bar of the offer dialog. The dialog's buttons, its dismiss listener,
     * onStop and onDetach all cancel it.
     */
    var animator: ValueAnimator? = null
    /**
     * Holds only the most recent one-minute timer from myTimer, because each restart replaces it,
     * so inWay cancels whichever round is running.
     */
    var myCountDown: CountDownTimer? = null
    /**
     * Set in onViewCreated. updateMyLatLng uses it for the UI thread, placeMarkerOnMap for the
     * inflater and colours, and onStop for the context receiver.
     */
    private lateinit var act: Activity
    /**
     * Conversation id passed to TripDetailsActivity as conv_id. It stays 0 until getOrderStep or
     * acceptOrder reads one from a reply.
     */
    var convId = 0
    /**
     * True once the offer is taken. It turns false when the offer is refused or pulled down, or
     * when the order is cancelled at pickup.
     */
    var accept = false

    companion object {
        /**
         * Last fragment that ran initializeComponents. Nothing shown here clears it when that
         * fragment is destroyed.
         */
        var instance: HomeFragment? = null
        /**
         * Id of the order in hand, shared by every instance. It is set from the broadcast, from
         * tripId and from server replies, reset to 0 after a successful withdrawal, and sent to
         * TripDetailsActivity as id.
         */
        var orderId_Socket = 0
        var sendLocal = false


        /**
         * Uses !!, so it throws if it is called before any HomeFragment has run
         * initializeComponents.
         */
        fun getMainInstance(): HomeFragment {
            return instance!!
        }

        /**
         * Latest fix. It is kept in the companion so a new fragment can query near orders straight
         * away in onActivityCreated. displayOrder and both finish requests read it with !!, so
         * they need at least one fix first.
         */
        var currentLatLng: LatLng? = null
        /**
         * Unread notification count. The server's count is posted only when above zero; zero, as
         * set when the bell is tapped, empties the badge.
         */
        var notifCount = MutableLiveData<Int>()
    }
    /**
     * Order last loaded by getOrderStep or displayOrder. placeMarkerOnMap reads it to draw the
     * route, so it must be assigned before any order marker is placed.
     */
    lateinit var mOrder: OrderDetailsModel
    override val layoutResource: Int
        get() = R.layout.fragment_home

    override val isRecycle: Boolean
        get() = false

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
    }

    /**
     * cancel runs before removeAllListeners, so the animator's listeners still get their cancel
     * and end callbacks before they are dropped.
     */
    override fun onDetach() {
        super.onDetach()
        myContext = null
        if (animator!=null) {
            animator!!.cancel()
        }
        if (animator!=null){
            animator!!.removeAllListeners()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Later code relies on act, including the receiver unregister in onStop and the thread
        // switch in updateMyLatLng.
        act = context as Activity
    }

    @SuppressLint("CheckResult")
    override fun initializeComponents(view: View?) {
        // Set before the map and the receiver exist, so getMainInstance works from this point on.
        instance = this
        // A MapView inside a fragment needs its lifecycle calls passed on by hand. onCreate and
        // onResume are forwarded once here, and getMapAsync later calls onMapReady.
        view!!.findViewById<MapView>(R.id.map).onCreate(mSavedInstanceState)
        view.findViewById<MapView>(R.id.map).onResume()
        view.findViewById<MapView>(R.id.map).getMapAsync(this)
        Log.e("MY_ID", mSharedPrefManager!!.userData.id.toString())
        // Reads convId and orderId_Socket at tap time, so the details screen shows whatever order
        // is current then.
        view.findViewById<ImageButton>(R.id.butt_conf_nav_orderDetails).setOnClickListener {
            val intent=Intent(activity, TripDetailsActivity::class.java)
            intent.putExtra("conv_id", convId)
            intent.putExtra("id", orderId_Socket)
            Log.e("order_id", orderId_Socket.toString())
            startActivity(intent)
         }
        // The intent carries the order id as a string extra. A missing or non-numeric value throws
        // inside onReceive.
        messageReceiver=object: BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                orderId_Socket = intent.getStringExtra("orderId")!!.toInt()
                displayOrder(view, orderId_Socket)
            }
        }

        // A non-zero id from a push message restarts MainActivity and closes this activity.
        // Writing 0 back matters because LiveData replays its last value to new observers, and a
        // stale id would fire again.
        MyFirebaseMessagingService.orderId_.observe(this) {
            if (it != 0){
                startActivity(Intent(requireActivity(), MainActivity::class.java))
                requireActivity().finish()
                MyFirebaseMessagingService.orderId_.value = 0
            }
        }

    }

    override fun onStart() {
        super.onStart()
        // Connects at every start. updateMyLatLng also calls connect before each emit.
        SocketConnection.connect()
        // The same receiver is registered through both paths, so an order intent sent either way
        // opens the offer.
        LocalBroadcastManager.getInstance(activity!!).registerReceiver(messageReceiver!!, IntentFilter("order"))
        ContextCompat.registerReceiver(act, messageReceiver!!, IntentFilter("order"), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onResume() {
        super.onResume()
        // Sets MainActivity.DISPLAY_ORDER to 1 on every resume. acceptOrder sets it to 0, and
        // goHome, refuseOrder and updateMyLocal set it back to 1.
        MainActivity.DISPLAY_ORDER = 1
        // Fine location is checked on every resume. Only a grant starts updates through
        // updateLocation, which builds a new client and request each time.
        Dexter.withActivity(activity)
            .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            .withListener(object : PermissionListener {

                override fun onPermissionGranted(response: PermissionGrantedResponse?) {
                    updateLocation()
                }

                override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest?, token: PermissionToken?) {
                    // Lets the system permission prompt continue instead of showing an in-app
                    // rationale first.
                    token!!.continuePermissionRequest()
                }

                override fun onPermissionDenied(response: PermissionDeniedResponse?) {
                    CommonUtil.makeToast(
                        activity,
                        "You must accept this permission")

                }

            }).check()
    }

    override fun onStop() {
        super.onStop()
        // Setting 0 first means any remaining observer receives a value it ignores.
        // removeObservers(this) drops the trip observer, which setTripObserv registers with this
        // fragment as owner, so a replaced Home no longer opens offers.
        MainActivity.tripId.value = 0
        MainActivity.tripId.removeObservers(this)
        if (animator != null) {
            animator!!.cancel()
        }
        // Undoes both registrations made in onStart, so the next onStart can register the receiver
        // again.
        LocalBroadcastManager.getInstance(activity!!).unregisterReceiver(messageReceiver!!)
        act.unregisterReceiver(messageReceiver)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        MapsInitializer.initialize(activity)
        mapGoogle = googleMap
        mapGoogle.setMapType(GoogleMap.MAP_TYPE_NORMAL)
        mapGoogle.setOnMapClickListener(this)
        // getCurrentLocation draws the captain marker if a fix already exists, or else asks for
        // location settings, whose reply returns through onActivityResult and may call this method
        // again.
        getCurrentLocation()
        // Re-registers the badge and trip observers. Calling it again after a settings reply does
        // not stack observers, because it removes the old ones first.
        setTripObserv()

    }

    /**
     * Runs before onStart and onResume, so locationCallback exists by the time the permission
     * grant calls updateLocation.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        setLocationChange()
        // A fix kept from an earlier fragment lets the near-order query run at once instead of
        // waiting for the first update.
        if (currentLatLng != null) {
            getCapNearOrder(currentLatLng!!.latitude, currentLatLng!!.longitude)
        }
    }

    override fun onMapClick(p0: LatLng?) {
    }

    private fun setTripObserv() {
        // onMapReady runs again after the location settings reply; the earlier observers go first.
        notifCount.removeObservers(this)
        MainActivity.tripId.removeObservers(this)
        notifCount.observe(this) {
            if (activity != null) {
                activity?.findViewById<NotificationBadge>(R.id.badge)?.setText(if (it > 0) it.toString() else "", true)
            }
        }

        if (activity != null) {
            // Only positive ids open an offer. Zero is the value that onStop and the refuse
            // buttons write to clear it.
            MainActivity.tripId.observe(this) {
                if (it > 0) {
                    orderId_Socket=it
                    Log.e("order_id_obs", "$orderId_Socket,$it")
                    displayOrder(view, it)
                }
            }
        }
    }

    @SuppressLint("MissingPermission")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {

            // Only the location settings reply with a non-null result is handled. OK re-runs map
            // setup, and cancel shows the location settings request again.
            PermissionUtils.LOCATION_SETTINGS_REQUEST -> if (data != null) {
                when (resultCode) {
                    Activity.RESULT_OK -> onMapReady(mapGoogle)
                    Activity.RESULT_CANCELED -> PermissionUtils.displayLocationSettingsRequest(activity,activity)
                }

            }

        }
    }

    @SuppressLint("MissingPermission")
    fun updateMyLatLng(lat: Double, lng: Double) {

        // Runs on the UI thread. Any exception inside, such as the map not being ready for
        // putCaptainMarker, is swallowed by the catch below.
        act.runOnUiThread {
            try{
                currentLatLng = LatLng(lat, lng)
                mSharedPrefManager!!.setUserLatLng(lat, lng)
                Log.e("LOCATION_UPDATE", "lat = " + lat + "  ---  lng = " + lng)
                // Gson turns each number into its JSON text before it goes into the JSONObject. A
                // Double like 24.5 is sent as the string "24.5"; the time zone goes as it is.
                val userSocketModel = UserSocketModel(  currentLatLng!!.latitude, currentLatLng!!.longitude, mSharedPrefManager!!.userData.id, mSharedPrefManager!!.userData.timeZone,orderId_Socket)
                val obj = JSONObject()
                obj.put("lat", Gson().toJson(currentLatLng!!.latitude))
                obj.put("lng", Gson().toJson(currentLatLng!!.longitude))
                obj.put("captain_id", Gson().toJson(mSharedPrefManager!!.userData.id))
                obj.put("time_zone", mSharedPrefManager!!.userData.timeZone)
                // connect is called before every emit, and mSocket is read with !! right after it.
                SocketConnection.connect()
                SocketConnection.mSocket!!.emit("updatelocation",obj)
                Log.e("userSocketModel", Gson().toJson(userSocketModel))
                // sendLocal lives in the companion object, so it outlasts this fragment. Only the
                // first fix after start, or after goHome resets the flag, posts the location
                // through updateMyLocal and draws the captain marker. Later fixes only go out over
                // the socket. A map that isn't ready yet draws the marker in onMapReady.
                if (!sendLocal){
                    sendLocal = true
                    updateMyLocal(currentLatLng!!.latitude, currentLatLng!!.longitude)
                    putCaptainMarker()
                    Log.e("sent", "true")
                }else{
                    Log.e("sent", "false")
                }

            }catch (e: Exception){

            }
        }

    }

    @SuppressLint("CheckResult")
    private fun putCaptainMarker() {
        // Clearing removes every polyline and marker, including a drawn route, before the single
        // captain marker is added.
        mapGoogle.clear()
        val options = MarkerOptions()
            .position(currentLatLng!!)
            .icon(BitmapDescriptorFactory.fromResource((R.drawable.loccation)))

        // The marker title is the address that CommonUtil looks up for the current fix.
        options.title(CommonUtil.getCurrentAddress(activity!!, currentLatLng!!.latitude, currentLatLng!!.longitude))
        mapGoogle.addMarker(options)
        // Centres on the captain at zoom 12.
        mapGoogle.animateCamera(
            CameraUpdateFactory.newLatLngZoom(currentLatLng, 12.0f))

    }


    @SuppressLint("MissingPermission")
    private fun getCurrentLocation() {
        // Turns on the my-location layer. The permission is assumed to be granted, as the lint
        // suppression shows.
        mapGoogle.setMyLocationEnabled(true)
        // With location turned off, the settings request is shown, and its reply comes back
        // through onActivityResult.
        if (PermissionUtils.isLocationEnabled(activity!!)) {
            if (currentLatLng != null) {
                putCaptainMarker()
            }
        } else {
            PermissionUtils.displayLocationSettingsRequest(activity,activity)
        }
    }

   /**
    * Asks the server for the captain's state at this position. A valid reply stores the current
    * order id and updates the badge. For any captainStatus other than "pending", it reloads that
    * order's step through getOrderStep.
    */
   private fun getCapNearOrder(lat: Double, lng: Double){
        RetroWeb.getClient.captainNearOrder(Constant.bearer + mSharedPrefManager!!.userData.token, mLanguagePrefManager!!.appLanguage!!, lat, lng).enqueue(object : Callback<NearOrdersResponse>{
            override fun onFailure(call: Call<NearOrdersResponse>, t: Throwable) {
                CommonUtil.handleException(activity!!, t)
                t.printStackTrace()
            }
            override fun onResponse(
                call: Call<NearOrdersResponse>,
                response: Response<NearOrdersResponse>
            ) {
                if (response.isSuccessful){
                    try {
                        // A user_status other than "active" logs the captain out and returns to
                        // the splash screen, and the reply is not used further. Exceptions here,
                        // such as a null body, are swallowed, and the checks below still run.
                        if (response.body()!!.user_status != "active"){
                            mSharedPrefManager!!.Logout()
                            mSharedPrefManager!!.loginStatus = false
                            val intent = Intent(requireContext(), SplashActivity::class.java).setFlags(FLAG_ACTIVITY_CLEAR_TOP)
                            startActivity(intent)
                            requireActivity().finish()
                            return
                        }
                    }catch (e: Exception){

                    }
                    // Example: a reply with captainStatus "captain_arrived" and currentOrderId
                    // "42" sets orderId_Socket to 42 and calls getOrderStep(42, lat, lng,
                    // "captain_arrived"), which opens the start-order dialog.
                    if (response.body()!!.isValue) {
                        orderId_Socket = response.body()!!.data.currentOrderId.toInt()
                        if (response.body()?.data?.num_notifications!! > 0) {
                            notifCount.postValue(response.body()?.data?.num_notifications)
                        }
                        if (response.body()!!.data.captainStatus != "pending"){
                            getOrderStep(response.body()!!.data.currentOrderId.toInt(),lat,lng,response.body()!!.data.captainStatus)
                        }
                    }
                }
            }
        })
    }

    /**
     * Fetches directions between two points on the io scheduler and handles the result on the main
     * thread. Origin and destination are sent as "lat,lng" text, for example "24.7,46.6". An empty
     * routes list draws nothing, and an error only shows the connection toast from doOnError.
     */
    private fun drawSrcDist(
        startLat: Double,
        startLng: Double,
        endLat: Double,
        endLng: Double,
        order: OrderDetailsModel
    ) {

        RetroWeb.getClientMap.getRouts(
            "$startLat,$startLng", "$endLat,$endLng", mSharedPrefManager!!.userData.googlekey
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { }
            .doOnError { _ ->
                Toast.makeText(activity, getString(R.string.error_connection), Toast.LENGTH_SHORT).show()
            }
            .subscribe({ routes_model ->
                val routes = routes_model.routes
                if (routes.isNotEmpty()) {
                    val polylines = getDirectionPolylines(routes)
                    activity?.let { drawRouteOnMap(it, mapGoogle, polylines, order) }
                }
            }, {})
    }

    /**
     * Flattens the steps of every leg of every route into one list, in order. No point is removed
     * where one step meets the next. Every route returned ends up in the same list, so all of them
     * are drawn as one polyline.
     */
    fun getDirectionPolylines(routes: List<Routes>): List<LatLng> {
        val directionList = ArrayList<LatLng>()
        for (route in routes) {
            for (legs in route.legs) {
                for (steps in legs.steps) {
                    val polyline = steps.polyline
                    val points = polyline.points
                    val singlePolyLine = decodePoly(points)
                    for (singLatLng in singlePolyLine) {
                        directionList.add(singLatLng)
                    }
                }

            }
        }
        return directionList
    }

    // Decodes a Google encoded polyline string into coordinates
    private fun decodePoly(encoded: String): List<LatLng> {
        // Each value is a run of characters, each worth its code minus 63. The low five bits are
        // data, and a chunk of 0x20 or more means another chunk follows. Values are deltas added
        // to the running lat and lng, counted in units of 0.00001 degrees.
        val poly = ArrayList<LatLng>()
        var index = 0
        val len = encoded.length
        var lat = 0
        var lng = 0

        while (index < len) {
            var b: Int
            var shift = 0
            var result = 0
            do {
                b = encoded[index++].toInt() - 63
                result = result or (b and 0x1f shl shift)
                shift += 5
            } while (b >= 0x20)

            // The lowest bit holds the sign, and an odd result is negative. Example: "A@" gives 2
            // for lat, which becomes +1, and 1 for lng, which becomes (0).inv() = -1, so the point
            // is (0.00001, -0.00001).
            val dlat = if (result and 1 != 0) (result shr 1).inv() else result shr 1
            lat += dlat

            shift = 0
            result = 0
            do {
                b = encoded[index++].toInt() - 63
                result = result or (b and 0x1f shl shift)
                shift += 5
            } while (b >= 0x20)
            val dLng = if (result and 1 != 0) (result shr 1).inv() else result shr 1
            lng += dLng

            // Scales the running totals back to degrees. For example, a running lat of 2470000
            // becomes 24.7.
            val p = LatLng(
                lat.toDouble() / 1E5,
                lng.toDouble() / 1E5
            )
            poly.add(p)
        }
        return poly
    }

    // Draws the route as a polyline and marks its start and end on the map
    fun drawRouteOnMap(context: Context, map: GoogleMap, positions: List<LatLng>, order: OrderDetailsModel) {
        // The line is 5 px wide, accent coloured and geodesic. positions must hold at least one
        // point, because the first and last entries are read directly below.
        val polyline = PolylineOptions().width(5f).color(ContextCompat.getColor(context, R.color.colorAccent)).geodesic(true)
        polyline.addAll(positions)
        map.addPolyline(polyline)
        drawMarkers(
            mMap = map,
            positions = positions,
            from_lat = positions[0].latitude,
            from_lng = positions[0].longitude,
            to_lat = positions.last().latitude,
            to_lng = positions.last().longitude,
            order = order
        )
    }

    // Add the markers for source and destination on the map
    private fun drawMarkers(mMap: GoogleMap, positions: List<LatLng>, from_lat: Double, from_lng: Double, to_lat: Double, to_lng: Double, order: OrderDetailsModel) {
        val builder = LatLngBounds.Builder()
        val markerOptions = MarkerOptions()
        markerOptions.position(LatLng(from_lat, from_lng))
        markerOptions.title(order.startAddress)
        mMap.addMarker(markerOptions)
        // A destination with a zero or negative latitude or longitude gets no end marker, but the
        // route points still set the camera bounds.
        if (to_lat > 0 && to_lng > 0) {
            val markerOptions3 = MarkerOptions()
            markerOptions3.position(LatLng(to_lat, to_lng))
            markerOptions3.title(order.endAddress)
            mMap.addMarker(markerOptions3)
        }

        for (latLng in positions) {
            builder.include(latLng)
        }
        val bounds = builder.build()
        // The bottom padding goes on mapGoogle, which is the same map that drawSrcDist passes in
        // here. The bounds then animate in with a further 50 px around them.
        mapGoogle.setPadding(0, 0,0, 100)
        mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50))
    }
    /**
     * Restores the screen for an order already under way, for example after a restart. It loads
     * the order, hides MainActivity's bars, draws the route and opens the view that matches the
     * captainStatus passed in.
     */
    private fun getOrderStep(orderId: Int, lat: Double,lng: Double,status: String){
        showMyProgressBar()
        RetroWeb.getClient.orderDetails(Constant.bearer + mSharedPrefManager!!.userData.token, mLanguagePrefManager!!.appLanguage!!,orderId,lat,lng ).enqueue(object : Callback<OrderDetailsResponse>{
            override fun onFailure(call: Call<OrderDetailsResponse>, t: Throwable) {
                hideMyProgressBar()
                CommonUtil.handleException(activity!!, t)
                t.printStackTrace()

            }
            override fun onResponse(
                call: Call<OrderDetailsResponse>,
                response: Response<OrderDetailsResponse>
            ) {
                hideMyProgressBar()
                if (response.isSuccessful){
                    try {
                        if (response.body()!!.user_status != "active"){
                            mSharedPrefManager!!.Logout()
                            mSharedPrefManager!!.loginStatus = false
                            val intent = Intent(requireContext(), SplashActivity::class.java).setFlags(FLAG_ACTIVITY_CLEAR_TOP)
                            startActivity(intent)
                            requireActivity().finish()
                            return
                        }
                    }catch (e: Exception){

                    }
                    if (response.body()!!.isValue) {
                        // conversation_id must parse as an integer, or the callback throws.
                        convId = response.body()!!.data.conversation_id.toInt()
                        MainActivity.topBar!!.visibility=View.GONE
                        MainActivity.floatButton!!.visibility=View.GONE
                        MainActivity.bottomBar!!.visibility=View.GONE
                        val data = response.body()!!.data
                        orderId_Socket = response.body()!!.data.id
                        // Assigned before placeMarkerOnMap below, which reads mOrder to draw the
                        // route again.
                        mOrder = data
                        drawSrcDist(
                            data.startLat.toDouble(),
                            data.startLong.toDouble(),
                            data.endLat.toDouble(),
                            data.endLong.toDouble(),
                            data
                        )
                        // Any status not listed here leaves only the route and the hidden bars.
                        // For example, "pending" never gets here, because getCapNearOrder filters
                        // it out.
                        when(status){
                            "captain_accept" -> {
                                // Availability is stored as the string "false". goHome and
                                // refuseOrder store "true".
                                mSharedPrefManager!!.userAvailable = "false"
                                placeMarkerOnMap(
                                    LatLng(
                                        data.startLat.toDouble(),
                                        data.startLong.toDouble()
                                    ), data.captainInwayExpectedPeriod
                                )
                                // Fills the pickup panel with the expected travel time and the
                                // pickup address before it slides up.
                                view!!.findViewById<TextView>(R.id.txt_remainingTime).text =
                                    data.captainInwayExpectedPeriod
                                view!!.findViewById<TextView>(R.id.txt_addressArrive).text =
                                    data.startAddress
                                MyAnimations.openViewWithAnimation(
                                    activity!!,
                                    view!!.findViewById<LinearLayout>(R.id.layout_afterAccept),
                                    R.anim.slide_up_dialog
                                )

                                view!!.findViewById<Button>(R.id.butt_startNavigation)
                                    .setOnClickListener {
                                        inWay(data)

                                    }

                            }
                            "captain_arrived" -> dialogForStartOrder(data)
                            "start_journey" -> dialogForConfirmFinishOrder(mOrder)
                            "captain_finished_no_payment" -> navigateOrderNotConfirmedPayment(mOrder)
                            "captain_in_road" -> dialogForConfirmArrival(data)
                        }
                    }else{
                        Toast.makeText(activity, response.body()!!.msg, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        })
    }

    /**
     * Reopens payment for an order that was finished without a confirmed payment. Cash asks for
     * the collected amount, and any other type goes straight to rating. This checks the status
     * field of the order details itself, so if that field differs from the near-order status,
     * nothing opens.
     */
    private fun navigateOrderNotConfirmedPayment(orderDetailsModel: OrderDetailsModel) {
       if (orderDetailsModel.captainStatus == "captain_finished_no_payment"){
            if (orderDetailsModel.paymentType == "cash"){
                dialogSendFinishOrder(mapOrderToFinishOrder(orderDetailsModel))
            }else{
                showDialogRateVisa(mapOrderToFinishOrder(orderDetailsModel))
            }
        }
    }
    /**
     * Without clients, clientId falls back to 0 and the name to "". Because clientId stays in its
     * own position, the positional arguments after it are still allowed.
     */
    fun mapOrderToFinishOrder(orderDetailsModel: OrderDetailsModel): FinishOrderModel {
        val finishOrderModel = FinishOrderModel(
            orderDetailsModel.appPercentage,
            orderDetailsModel.clientAvatar,
            orderDetailsModel.captainPercentage,
            clientId = if (orderDetailsModel.clients.isNotEmpty()) orderDetailsModel.clients[0].clientId else 0,
            orderDetailsModel.distance,
            orderDetailsModel.endAddress,
            orderDetailsModel.endLat,
            orderDetailsModel.endLong,
            if (orderDetailsModel.clients.isNotEmpty()) orderDetailsModel.clients[0].name else "",
            orderDetailsModel.id,
            orderDetailsModel.paymentType,
            orderDetailsModel.period,
            orderDetailsModel.price,
            orderDetailsModel.requiredPrice,
            orderDetailsModel.startAddress,
            orderDetailsModel.startLat,
            orderDetailsModel.startLong )
        return finishOrderModel
    }

    /**
     * Posts the first fix to the server. If either coordinate is exactly 0.0, no call is made. A
     * valid reply stores the server's availability and chains to getCapNearOrder, which is how a
     * restart reaches the order in progress.
     */
    private fun updateMyLocal(lat: Double, lng: Double) {
        if (lat != 0.0 && lng != 0.0) {
            RetroWeb.getClient.updateUserLocal(Constant.bearer + mSharedPrefManager!!.userData.token, mLanguagePrefManager!!.appLanguage!!, lat, lng).enqueue(object : Callback<UpdateUserLocalResponse>{
                override fun onFailure(call: Call<UpdateUserLocalResponse>, t: Throwable) {
                    CommonUtil.handleException(activity!!, t)
                    t.printStackTrace()
                }
                override fun onResponse(
                    call: Call<UpdateUserLocalResponse>,
                    response: Response<UpdateUserLocalResponse>
                ) {
                    if (response.isSuccessful){
                        try {
                            if (response.body()!!.user_status != "active"){
                                mSharedPrefManager!!.Logout()
                                mSharedPrefManager!!.loginStatus = false
                                // Unlike the other status checks, this one adds NEW_TASK and does
                                // not finish the activity.
                                val intent = Intent(requireContext(), SplashActivity::class.java)
                                intent.addFlags(
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                                )
                                startActivity(intent)
                                return
                            }
                        }catch (e: Exception){

                        }
                        if (response.body()!!.isValue){
                            // Takes availability from the server reply instead of setting it
                            // locally.
                            mSharedPrefManager!!.userAvailable = response.body()!!.data.available
                            MainActivity.DISPLAY_ORDER = 1
                            getCapNearOrder(lat,lng)

                        }
                    } else {
                        Log.e("ERROR YA BEH", "SHOFF EH EL REASON")
                    }
                }
            })
        }
    }

    /**
     * Draws a custom marker. Its icon is the info_window_map layout, with markerText in it, turned
     * into a bitmap. The map is cleared first, so the route is requested again from mOrder
     * afterwards.
     */
    fun placeMarkerOnMap(location: LatLng, markerText: String?) {
        val inflater = act.getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.info_window_map, null)
        view.findViewById<TextView>(R.id.txt_time_).text = markerText
        // The arrive text passed by dialogForStartOrder picks the loccation_g image and
        // main_text_color. Any other text, such as an expected period from acceptOrder, picks
        // loccation and colorAccent2.
        if (markerText == getString(R.string.arrive)){
            view.findViewById<AppCompatImageView>(R.id.image_background).setImageResource(R.drawable.loccation_g)
            view.findViewById<TextView>(R.id.txt_time_).setTextColor(ContextCompat.getColor(act,R.color.main_text_color))

        }else{
            view.findViewById<AppCompatImageView>(R.id.image_background).setImageResource(R.drawable.loccation)
            view.findViewById<TextView>(R.id.txt_time_).setTextColor(ContextCompat.getColor(act,R.color.colorAccent2))
        }
        mapGoogle.clear()
        val options = MarkerOptions()
            .position(location)
            .icon(BitmapDescriptorFactory.fromBitmap(CommonUtil.createDrawableFromView(context!!, view)))

        mapGoogle.addMarker(options)
        mapGoogle.animateCamera(
            CameraUpdateFactory.newLatLngZoom(location, 12.0f))
        // Redraws the route that clear removed. It arrives asynchronously, after the marker is
        // already shown.
        drawSrcDist(
            mOrder.startLat.toDouble(),
            mOrder.startLong.toDouble(),
            mOrder.endLat.toDouble(),
            mOrder.endLong.toDouble(),
            mOrder
        )

    }

    /**
     * Counts down whole minutes as a chain of one-minute timers. Example with "5 min": the regex
     * keeps "5", the decrement makes 4, and each tick shows "4 : 59", "4 : 58" and so on, with
     * seconds first when the app language is "ar". A string with no digits makes toInt throw.
     */
    private fun myTimer(time: String, textView: TextView, buttCancel: Button) {
            var num = Regex("[^0-9]").replace(time, "")
            var converted_num = num.toInt()
            converted_num--

           myCountDown = object: CountDownTimer(60000, 1000) {

            override fun onTick(millisUntilFinished: Long) {
                if (mLanguagePrefManager!!.appLanguage!! == "ar"){
                    textView.text = (millisUntilFinished / 1000).toString() + " : " + converted_num

                } else{
                    textView.text = converted_num.toString() + " : " + (millisUntilFinished / 1000).toString()

                }
                // Cancel stays hidden while time remains. Only the time-out shows it.
                buttCancel.visibility = View.GONE
            }

            // Each restart subtracts one at the top of myTimer, so "5 min" runs five rounds
            // showing 4, 3, 2, 1 and 0, then shows the time-out text.
            override fun onFinish() {
                if (converted_num > 0) {
                    myTimer(converted_num.toString(),textView, buttCancel)
                }
                else if (converted_num == 0){
                    textView.text  = getString(R.string.time_out)
                    buttCancel.visibility = View.VISIBLE
                }

            }
        }.start()
    }

    /**
     * Tells the server the captain is on the way to the client. On success it closes the pickup
     * panel, opens the confirm-arrival dialog and launches navigation to the pickup point.
     */
    private fun inWay(orderDetailsModel: OrderDetailsModel) {
        showMyProgressBar()
        RetroWeb.getClient.wayToClient(
            Constant.bearer + mSharedPrefManager!!.userData.token,
            mLanguagePrefManager!!.appLanguage!!,
            orderDetailsModel.id).enqueue(object : Callback<BaseOrderModel> {
            override fun onFailure(call: Call<BaseOrderModel>, t: Throwable) {
                hideMyProgressBar()
                CommonUtil.handleException(activity!!, t)
                t.printStackTrace()
            }

            override fun onResponse(
                call: Call<BaseOrderModel>,
                response: Response<BaseOrderModel>
            ) {
                hideMyProgressBar()
                if (response.isSuccessful) {
                    try {
                        if (response.body()!!.user_status != "active"){
                            mSharedPrefManager!!.Logout()
                            mSharedPrefManager!!.loginStatus = false
                            val intent = Intent(requireContext(), SplashActivity::class.java).setFlags(FLAG_ACTIVITY_CLEAR_TOP)
                            startActivity(intent)
                            requireActivity().finish()
                            return
                        }
                    }catch (e: Exception){

                    }
                    if (response.body()!!.isValue) {
                        // Stops the waiting countdown if one exists. myTimer is started only from
                        // dialogForStartOrder.
                        if (myCountDown != null){
                            myCountDown!!.cancel()
                        }
                        CommonUtil.makeToast(activity!!, response.body()!!.msg)
                        MyAnimations.hideViewWithAnimation(
                            activity!!,
                            view!!.findViewById<LinearLayout>(R.id.layout_afterAccept),
                            R.anim.slide_down_dialog
                        )

                        dialogForConfirmArrival(orderDetailsModel)
                        // The confirm-arrival dialog is shown before the maps app opens, so it is
                        // still waiting under that app.
                        goToGoogleMap(orderDetailsModel.startLat.toDouble(),orderDetailsModel.startLong.toDouble(), orderDetailsModel.startAddress)

                    } else {
                        CommonUtil.makeToast(activity!!, response.body()!!.msg)
                    }
                }
            }
        })
    }

    /**
     * Loads an offered order using the current fix, which must already exist because it is read
     * with !!. It then draws the route and opens the offer dialog. The broadcast receiver and the
     * tripId observer both call it.
     */
    private fun displayOrder(view: View?, orderId: Int) {
        Log.e("exc", "$orderId${currentLatLng?.latitude},${currentLatLng?.longitude}")
        RetroWeb.getClient.orderDetails(
            Constant.bearer + mSharedPrefManager!!.userData.token,
            mLanguagePrefManager!!.appLanguage!!,
            orderId,currentLatLng!!.latitude,currentLatLng!!.longitude ).enqueue(object : Callback<OrderDetailsResponse>{
            override fun onFailure(call: Call<OrderDetailsResponse>, t: Throwable) {
                hideMyProgressBar()
                CommonUtil.handleException(activity!!, t)
                t.printStackTrace()
            }

            override fun onResponse(
                call: Call<OrderDetailsResponse>,
                response: Response<OrderDetailsResponse>
            ) {
                hideMyProgressBar()
                if (response.isSuccessful){
                    try {
                        if (response.body()!!.user_status != "active"){
                            mSharedPrefManager!!.Logout()
                            mSharedPrefManager!!.loginStatus = false
                            val intent = Intent(requireContext(), SplashActivity::class.java).setFlags(FLAG_ACTIVITY_CLEAR_TOP)
                            startActivity(intent)
                            requireActivity().finish()
                            return
                        }
                    }catch (e: Exception){

                    }
                    if (response.body()!!.isValue) {
                        MainActivity.bottomBar!!.visibility = View.GONE
                        MainActivity.floatButton!!.visibility = View.GONE
                        mOrder = response.body()!!.data
                        // Takes the id from the reply, so orderId_Socket follows the order the
                        // server returned.
                        orderId_Socket = mOrder.id
                        drawSrcDist(
                            mOrder.startLat.toDouble(),
                            mOrder.startLong.toDouble(),
                            mOrder.endLat.toDouble(),
                            mOrder.endLong.toDouble(),
                            mOrder

                        )
                        dialogForDisplayOrder(mOrder)
                    }else{
                        CommonUtil.makeToast(activity!!, response.body()!!.msg)
                    }
                }else{
                    // Unlike most of the other callbacks, an HTTP error here shows a connection
                    // toast.
                    CommonUtil.makeToast(activity!!, getString(R.string.connection_error))

                }
            }
        })

    }
    /**
     * Accepts a normal offer. On success it marks the captain busy, sets DISPLAY_ORDER to 0, hides
     * MainActivity's bars, draws the pickup marker and route, and slides up the panel whose button
     * leads to inWay.
     */
    private fun acceptOrder(orderDetailsModel: OrderDetailsModel) {
        showMyProgressBar()
        RetroWeb.getClient.acceptOrder(Constant.bearer + mSharedPrefManager!!.userData.token, mLanguagePrefManager!!.appLanguage!!,orderDetailsModel.id).enqueue(object :Callback<BaseOrderModel>{
            override fun onFailure(call: Call<BaseOrderModel>, t: Throwable) {
                hideMyProgressBar()
                CommonUtil.handleException(activity!!, t)
                t.printStackTrace()
            }
            override fun onResponse(
                call: Call<BaseOrderModel>,
                response: Response<BaseOrderModel>
            ) {
                hideMyProgressBar()
                if (response.isSuccessful){
                    try {
                        if (response.body()!!.user_status != "active"){
                            mSharedPrefManager!!.Logout()
                            mSharedPrefManager!!.loginStatus = false
                            val intent = Intent(requireContext(), SplashActivity::class.java).setFlags(FLAG_ACTIVITY_CLEAR_TOP)
                            startActivity(intent)
                            requireActivity().finish()
                            return
                        }
                    }catch (e: Exception){

                    }
                    if (response.body()!!.isValue) {
                        // A missing conversation id becomes 0.
                        convId = response.body()!!.data.conversation_id?.toInt() ?: 0
                        MainActivity.DISPLAY_ORDER = 0
                        MainActivity.bottomBar!!.visibility=View.GONE
                        MainActivity.floatButton!!.visibility=View.GONE
                        placeMarkerOnMap(
                            LatLng(
                                orderDetailsModel.startLat.toDouble(),
                                orderDetailsModel.startLong.toDouble()
                            ), orderDetailsModel.captainInwayExpectedPeriod
                        )
                        view!!.findViewById<TextView>(R.id.txt_remainingTime).text =
                            orderDetailsModel.captainInwayExpectedPeriod
                        view!!.findViewById<TextView>(R.id.txt_addressArrive).text =
                            orderDetailsModel.startAddress
                        // The top bar slides away here, while the bottom bar and float button are
                        // hidden at once.
                        MyAnimations.hideViewWithAnimation(activity!!, MainActivity.topBar!!, R.anim.animate_slide_up_exit)

                        MyAnimations.openViewWithAnimation(
                            activity!!,
                            view!!.findViewById<LinearLayout>(R.id.layout_afterAccept),
                            R.anim.slide_up_dialog
                        )
                        mSharedPrefManager!!.userAvailable = "false"
                        // Food orders relabel the guide text for the trip to the restaurant and
                        // hide ahead_lay.
                        if (orderDetailsModel.order_type == "food"){
                            view!!.findViewById<TextView>(R.id.tv_guide).text =
                                getString(R.string.inway_to_rest)
                            view!!.findViewById<LinearLayout>(R.id.ahead_lay).visibility = View.GONE

                        }

                        view!!.findViewById<Button>(R.id.butt_startNavigation).setOnClickListener {
                            inWay(orderDetailsModel)
                        }
                    }else{
                        CommonUtil.makeToast(activity!!, response.body()!!.msg)
                    }
                }
            }

        })


    }

    /**
     * Sends the captain's price offer for a service order. Either outcome only shows the server
     * message, and the screen stays as it is.
     */
    private fun ApplyOrder(price :String, orderDetailsModel: OrderDetailsModel) {
        showMyProgressBar()
        RetroWeb.getClient.applyOrder(Constant.bearer + mSharedPrefManager!!.userData.token, mLanguagePrefManager!!.appLanguage!!,orderDetailsModel.id,price).enqueue(object :Callback<BaseOrderModel>{
            override fun onFailure(call: Call<BaseOrderModel>, t: Throwable) {
                hideMyProgressBar()
                CommonUtil.handleException(activity!!, t)
                t.printStackTrace()
            }
            override fun onResponse(
                call: Call<BaseOrderModel>,
                response: Response<BaseOrderModel>
            ) {
                hideMyProgressBar()
                if (response.isSuccessful){
                    try {
                        if (response.body()!!.user_status != "active"){
                            mSharedPrefManager!!.Logout()
                            mSharedPrefManager!!.loginStatus = false
                            val intent = Intent(requireContext(), SplashActivity::class.java).setFlags(FLAG_ACTIVITY_CLEAR_TOP)
                            startActivity(intent)
                            requireActivity().finish()
                            return
                        }
                    }catch (e: Exception){

                    }
                    if (response.body()!!.isValue) {
                        hideMyProgressBar()
                        CommonUtil.makeToast(activity!!, response.body()!!.msg)
                    }else{
                        CommonUtil.makeToast(activity!!, response.body()!!.msg)
                    }
                }
            }

        })


    }
    /**
     * Shows the bottom dialog for confirming arrival at the pickup, and marks the captain busy
     * first. Its buttons open trip details, navigate to the pickup again, confirm arrival or
     * withdraw the order.
     */
    private fun dialogForConfirmArrival(orderDetailsModel: OrderDetailsModel) {
        mSharedPrefManager!!.userAvailable = "false"
        val dialog = Dialog(activity!!)
        dialog.setContentView(R.layout.poup_confirm_arrival)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.window!!.setGravity(Gravity.BOTTOM)
        dialog.window!!.setLayout(
            ConstraintLayout.LayoutParams.MATCH_PARENT,
            ConstraintLayout.LayoutParams.WRAP_CONTENT
        )
        // Food orders change the wording to arrival at the store and relabel the map button.
        if (orderDetailsModel.order_type == "food"){
            dialog.findViewById<TextView>(R.id.dist_tv).text =
                getString(R.string.confirm_arrival_store)
            dialog.findViewById<Button>(R.id.butt_map).text =
                getString(R.string.store_location)
        }
        dialog.findViewById<AppCompatImageButton>(R.id.butt_conf_orderDetails).setOnClickListener {
            val intent=Intent(activity, TripDetailsActivity::class.java)
            intent.putExtra("conv_id", convId)
            intent.putExtra("id", orderId_Socket)
            startActivity(intent)
        }
        dialog.findViewById<Button>(R.id.butt_map).setOnClickListener {
            goToGoogleMap(orderDetailsModel.startLat.toDouble(),orderDetailsModel.startLong.toDouble(), orderDetailsModel.startAddress)
        }
        dialog.findViewById<Button>(R.id.butt_confirmArrival)
            .setOnClickListener {
                showMyProgressBar()
                // ArrivalConfirmCallback receives this fragment, the dialog and the order so it
                // can handle the reply.
                RetroWeb.getClient.arriveToClient(
                    Constant.bearer + mSharedPrefManager!!.userData.token,
                    mLanguagePrefManager!!.appLanguage!!, orderDetailsModel.id
                ).enqueue(ArrivalConfirmCallback(this, dialog, orderDetailsModel))
            }

        dialog.findViewById<Button>(R.id.butt_refuse).setOnClickListener {
            refuseOrder(orderDetailsModel)
        }
        dialog.show()
    }


    /**
     * Shows the full-screen offer for one order, with a progress bar that runs for 25 seconds.
     * Accept sends acceptOrder, or ApplyOrder with a price for service orders. Refuse and
     * pull-down clear tripId, withdraw non-service orders and show MainActivity's bars again.
     * Nothing happens if the fragment has no activity.
     */
    private fun dialogForDisplayOrder(orderDetails: OrderDetailsModel) {
        if (activity != null) {
            val dialog = Dialog(activity!!, android.R.style.Theme_Black_NoTitleBar)
            dialog.setContentView(R.layout.poup_display_order)
            dialog.setCanceledOnTouchOutside(false)
            dialog.setCancelable(false)
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.window!!.setGravity(Gravity.BOTTOM)
            dialog.window!!.setLayout(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
            )
            dialog.show()

            // Service orders show the price field and a service line, for example "service X for 3
            // hours", and the accept label becomes send.
            if (orderDetails.order_type == "service")
            {
                dialog.findViewById<TextInputLayout>(R.id.til_offer_price).visibility = View.VISIBLE
                dialog.findViewById<TextView>(R.id.txt_service).visibility = View.VISIBLE
                dialog.findViewById<TextView>(R.id.txt_service).setText(getString(R.string.service)+" "+orderDetails.serviceName +" "+ getString(R.string.for_) +" "+ orderDetails.numHours +" "+getString(R.string.hours))
                dialog.findViewById<TextView>(R.id.text_accept).setText(getString(R.string.send))
            }

            dialog.findViewById<TextView>(R.id.txt_time).text = orderDetails.captainInwayExpectedPeriod
            dialog.findViewById<TextView>(R.id.txt_percentage).text = orderDetails.rushHourPercentage
            dialog.findViewById<TextView>(R.id.txt_time_trp).setText(orderDetails.datetime)
            // An empty notes string hides the note view, and any other value shows it.
            if (orderDetails.notes.isEmpty()) {
                dialog.findViewById<TextView>(R.id.txt_note).visibility = View.GONE
            } else {
                dialog.findViewById<TextView>(R.id.txt_note).visibility = View.VISIBLE
                dialog.findViewById<TextView>(R.id.txt_note).text = orderDetails.notes
            }

            // With no clients, the rating bar is hidden instead of showing a default.
            if (orderDetails.clients.isNotEmpty()) {
                dialog.findViewById<AppCompatRatingBar>(R.id.userRating).rating = orderDetails.clients[0].rate
            } else {
                dialog.findViewById<AppCompatRatingBar>(R.id.userRating).visibility = View.GONE
            }

            dialog.findViewById<TextView>(R.id.txt_tripArrive).setText(orderDetails.cartype)
            // "cash" and "stc" get their own labels. Any other payment type shows the electronic
            // payment label.
            when (orderDetails.paymentType) {
                "cash" -> dialog.findViewById<TextView>(R.id.txt_payType).setText(activity!!.getString(R.string.cash))
                "stc" -> dialog.findViewById<TextView>(R.id.txt_payType).setText(activity!!.getString(R.string.stc_payment))
                else -> dialog.findViewById<TextView>(R.id.txt_payType).setText(activity!!.getString(R.string.electronic_payment))
            }


            // External orders show package_type, food orders show the food label, and all others
            // show trip. The service check below then overrides this with serviceName, so an
            // external service order shows serviceName.
            if (orderDetails.order_src == "external") {
                dialog.findViewById<TextView>(R.id.tv_trip_type).setText(orderDetails.package_type)
            } else if (orderDetails.order_type == "food") {
                dialog.findViewById<TextView>(R.id.tv_trip_type).setText(activity!!.getString(R.string.food))

            } else{
                dialog.findViewById<TextView>(R.id.tv_trip_type).setText(activity!!.getString(R.string.trip))

            }
            if (orderDetails.order_type == "service")
            {
                dialog.findViewById<TextView>(R.id.tv_trip_type).setText(orderDetails.serviceName)

            }
            // Animates progress from 0 to the bar's max over 25 seconds.
            // DisplayOrderAnimatorListener is given the dialog and this fragment.
            animator =
                ValueAnimator.ofInt(0, dialog.findViewById<ProgressBar>(R.id.progressBar).max)
            // Any dismissal, including from the buttons below, cancels the animator.
            dialog.setOnDismissListener { animator?.cancel() }
            if (animator != null) {
                animator!!.duration = 25000
            }
           animator?.addUpdateListener { animation ->
                dialog.findViewById<ProgressBar>(R.id.progressBar).progress =
                    animation.animatedValue as Int

            }

            animator?.addListener(DisplayOrderAnimatorListener(dialog, this))
            animator?.start()

            dialog.findViewById<TextView>(R.id.text_accept).setOnClickListener {
                // For a service order, an empty or blank price keeps the dialog open and sends
                // nothing.
                if (orderDetails.order_type == "service" && dialog.findViewById<TextInputEditText>(R.id.et_offer_price).text.toString().trim().isEmpty())
                {
                    return@setOnClickListener
                }
                accept=true
                // Update listeners are removed before dismiss and cancel, so the bar stops moving
                // at once.
                animator?.removeAllUpdateListeners()
                dialog.dismiss()
                animator?.cancel()
                if (orderDetails.order_type != "service") {
                    acceptOrder(orderDetails)
                }
                else
                ApplyOrder(dialog.findViewById<TextInputEditText>(R.id.et_offer_price).text.toString().trim(),orderDetails)
            }
            dialog.findViewById<TextView>(R.id.text_refuse).setOnClickListener {
                dialog.dismiss()
                accept=false
                animator?.removeAllUpdateListeners()
                // Writing 0 keeps the tripId observer from showing this offer again to a later
                // observer.
                MainActivity.tripId.value = 0
                // Service orders are closed without a withdraw call, so the screen only restores
                // MainActivity's bars.
                if (orderDetails.order_type != "service") {
                    refuseOrder(orderDetails)
                }
                MainActivity.bottomBar!!.visibility=View.VISIBLE
                MainActivity.floatButton!!.visibility=View.VISIBLE
                animator?.cancel()
            }
            // Pull-down does the same as refuse.
            dialog.findViewById<TextView>(R.id.pull_down).setOnClickListener {
                dialog.dismiss()
                accept=false
                animator?.removeAllUpdateListeners()
                MainActivity.tripId.value = 0
                if (orderDetails.order_type != "service") {
                    refuseOrder(orderDetails)
               }
                MainActivity.bottomBar!!.visibility=View.VISIBLE
                MainActivity.floatButton!!.visibility=View.VISIBLE
                animator?.cancel()
            }


        }
    }

    /**
     * Opens the waiting dialog at the pickup. It redraws the pickup marker with the arrive text,
     * shows the client's name or user_name, and runs a five-minute countdown. Start leads to
     * dialogForConfirmStartOrder for normal orders, or straight to startJourney for food orders.
     */
    fun dialogForStartOrder(orderDetailsModel: OrderDetailsModel){
        mSharedPrefManager!!.userAvailable = "false"
        placeMarkerOnMap(LatLng(orderDetailsModel.startLat.toDouble(),
            orderDetailsModel.startLong.toDouble()),getString(R.string.arrive))
        val dialog = Dialog(activity!!, android.R.style.Theme_Black_NoTitleBar)
        dialog.setContentView(R.layout.poup_start_order)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.setGravity(Gravity.BOTTOM)
        dialog.window!!.setLayout(
            ConstraintLayout.LayoutParams.MATCH_PARENT,
            ConstraintLayout.LayoutParams.WRAP_CONTENT
        )
        if (orderDetailsModel.clients.isNotEmpty()){
            dialog.findViewById<TextView>(R.id.txt_dialogName).text = orderDetailsModel.clients[0].name
        } else{
            dialog.findViewById<TextView>(R.id.txt_dialogName).text = orderDetailsModel.user_name
        }
        if (orderDetailsModel.clients.isNotEmpty()){
            dialog.findViewById<AppCompatRatingBar>(R.id.dialogUserRating).rating = orderDetailsModel.clients[0].rate
        } else{
            dialog.findViewById<AppCompatRatingBar>(R.id.dialogUserRating).visibility = View.GONE
        }
        dialog.findViewById<TextView>(R.id.txt_endAddress).text = orderDetailsModel.endAddress
        // Starts the five-minute wait shown in dialogTime. Cancel appears only when the wait runs
        // out.
        myTimer("5 min",dialog.findViewById<TextView>(R.id.dialogTime), dialog.findViewById<Button>(R.id.butt_cancel)
        )
        // Food orders have no waiting time, and the start button becomes receive order.
        if (orderDetailsModel.order_type == "food"){
            dialog.findViewById<LinearLayout>(R.id.wait_time_lay).visibility = View.GONE
            dialog.findViewById<Button>(R.id.butt_startOrder).text = getString(R.string.recieve_order)

        }
        // This button navigates to the destination, not the pickup.
        dialog.findViewById<LinearLayout>(R.id.butt_start).setOnClickListener {
            goToGoogleMap(orderDetailsModel.endLat.toDouble(),orderDetailsModel.endLong.toDouble(),orderDetailsModel.endAddress)
        }
        // Cancelling at the pickup withdraws the order, and refuseOrder then restarts
        // MainActivity.
        dialog.findViewById<Button>(R.id.butt_cancel).setOnClickListener {
            dialog.dismiss()
            accept = false
            animator?.removeAllUpdateListeners()
            MainActivity.tripId.value = 0
            refuseOrder(orderDetailsModel)
            MainActivity.bottomBar!!.visibility=View.VISIBLE
            MainActivity.floatButton!!.visibility=View.VISIBLE
            animator?.cancel()
        }
        // The dialog closes before any request, so for food orders StartOrderConfirmCallback
        // receives a dialog that is already dismissed.
        dialog.findViewById<Button>(R.id.butt_startOrder).setOnClickListener {
            dialog.dismiss()
            if (orderDetailsModel.order_type == "food"){
                sendRequestRecievedFood(orderDetailsModel, dialog)
            } else{
                dialogForConfirmStartOrder(orderDetailsModel)
            }        }
        dialog.findViewById<ImageButton>(R.id.butt_orderDetails).setOnClickListener {
            val intent=Intent(activity, TripDetailsActivity::class.java)
            intent.putExtra("conv_id", convId)
            intent.putExtra("id", orderId_Socket)
            startActivity(intent)
        }

        dialog.show()

    }

    /**
     * Uses the same startJourney call as the confirm-start dialog, for food orders picked up from
     * the store.
     */
    private fun sendRequestRecievedFood(orderDetailsModel: OrderDetailsModel, dialog: Dialog) {
        showMyProgressBar()
        RetroWeb.getClient.startJourney(
            Constant.bearer + mSharedPrefManager!!.userData.token,
            mLanguagePrefManager!!.appLanguage!!, orderDetailsModel.id
        ).enqueue(StartOrderConfirmCallback(this, dialog, orderDetailsModel))

    }

    /**
     * Asks the captain to confirm starting the trip with the named client, or with user_name when
     * there are no clients. Confirm sends startJourney and passes this dialog to
     * StartOrderConfirmCallback.
     */
    private fun dialogForConfirmStartOrder(orderDetailsModel: OrderDetailsModel) {
        val dialog = Dialog(activity!!)
        dialog.setContentView(R.layout.poup_confirm_start_order)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.window!!.setGravity(Gravity.BOTTOM)
        dialog.window!!.setLayout(
            ConstraintLayout.LayoutParams.MATCH_PARENT,
            ConstraintLayout.LayoutParams.WRAP_CONTENT
        )
            if (orderDetailsModel.clients.isNotEmpty()){
                dialog.findViewById<TextView>(R.id.txt_ready).text = getString(R.string.sure_startOrder) + " " + orderDetailsModel.clients[0].name
            } else{
                dialog.findViewById<TextView>(R.id.txt_ready).text = getString(R.string.sure_startOrder) + " " + orderDetailsModel.user_name

            }
        dialog.findViewById<Button>(R.id.butt_startOrder)
            .setOnClickListener {
                showMyProgressBar()
                RetroWeb.getClient.startJourney(
                    Constant.bearer + mSharedPrefManager!!.userData.token,
                    mLanguagePrefManager!!.appLanguage!!,
                    orderDetailsModel.id
                ).enqueue(StartOrderConfirmCallback(this, dialog, orderDetailsModel))
            }

        dialog.findViewById<Button>(R.id.butt_refuse).setOnClickListener {
            refuseOrder(orderDetailsModel)
        }
        dialog.show()
    }

    /**
     * Withdraws the order. Whether isValue is true or false, a successful HTTP reply restarts
     * MainActivity and finishes every activity in the affinity. Only a true isValue marks the
     * captain available, resets orderId_Socket and sets DISPLAY_ORDER to 1.
     */
    private fun refuseOrder(orderDetailsModel: OrderDetailsModel) {
        showMyProgressBar()
            RetroWeb.getClient.withdrawOrder(
                Constant.bearer + mSharedPrefManager!!.userData.token,
                mLanguagePrefManager!!.appLanguage!!, orderDetailsModel.id
            ).enqueue(object :Callback<BaseOrderModel>{
                override fun onFailure(call: Call<BaseOrderModel>, t: Throwable) {
                    hideMyProgressBar()
                    CommonUtil.handleException(activity!!, t)
                    t.printStackTrace()
                }
                override fun onResponse(
                    call: Call<BaseOrderModel>,
                    response: Response<BaseOrderModel>
                ) {
                hideMyProgressBar()
                if (response.isSuccessful){
                    try {
                        if (response.body()!!.user_status != "active"){
                            mSharedPrefManager!!.Logout()
                            mSharedPrefManager!!.loginStatus = false
                            val intent = Intent(requireContext(), SplashActivity::class.java).setFlags(FLAG_ACTIVITY_CLEAR_TOP)
                            startActivity(intent)
                            requireActivity().finish()
                            return
                        }
                    }catch (e: Exception){

                    }
                    if (response.body()!!.isValue) {
                        mSharedPrefManager!!.userAvailable = "true"

                        CommonUtil.makeToast(activity!!, response.body()!!.msg)
                        orderId_Socket = 0
                        MainActivity.DISPLAY_ORDER = 1
                        // MainActivity starts before finishAffinity, so the new screen replaces
                        // the whole task.
                        startActivity(Intent(activity, MainActivity::class.java))
                        MyAnimations.animateWindmill(activity!!)
                        (activity as Activity).finishAffinity()

                    }else{
                        CommonUtil.makeToast(activity!!, response.body()!!.msg)
                        startActivity(Intent(activity, MainActivity::class.java))
                        MyAnimations.animateWindmill(activity!!)
                        (activity as Activity).finishAffinity()
                    }
                }
            }
        })
    }


    /**
     * Shows the finish dialog during the journey. External-source orders finish through
     * finishExternalOrder and go straight home. All others finish through finishOrder, which leads
     * to payment and rating.
     */
    fun dialogForConfirmFinishOrder(orderDetailsModel: OrderDetailsModel) {
        mSharedPrefManager!!.userAvailable = "false"

        val dialog = Dialog(activity!!)
        dialog.setContentView(R.layout.poup_arrive_and_finish_order)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.window!!.setGravity(Gravity.BOTTOM)
        dialog.window!!.setLayout(
            ConstraintLayout.LayoutParams.MATCH_PARENT,
            ConstraintLayout.LayoutParams.WRAP_CONTENT
        )
        dialog.findViewById<Button>(R.id.butt_finishOrder).setOnClickListener {
            if (orderDetailsModel.order_src == "external"){
                sendRequestFinishExternalOrder(orderDetailsModel, dialog)
            } else{
                sendRequestFinishOrder(orderDetailsModel, dialog)
            }
        }
        dialog.findViewById<Button>(R.id.butt_refuse).setOnClickListener {

        }
        dialog.show()
    }

    /**
     * Sends the current fix, which must exist, with the finish call. A valid reply hides the
     * navigation panel and returns home with the server message, with no payment or rating step.
     */
    fun sendRequestFinishExternalOrder(orderDetailsModel: OrderDetailsModel, dialog: Dialog? = null) {
        showMyProgressBar()
        RetroWeb.getClient.finishExternalOrder(
            Constant.bearer + mSharedPrefManager!!.userData.token,
            mLanguagePrefManager!!.appLanguage!!, orderDetailsModel.id,currentLatLng!!.latitude,currentLatLng!!.longitude
        ).enqueue(object :Callback<FinishOrderResponse>{
            override fun onFailure(call: Call<FinishOrderResponse>, t: Throwable) {
                hideMyProgressBar()
                CommonUtil.handleException(activity!!, t)
                t.printStackTrace()
            }
            override fun onResponse(
                call: Call<FinishOrderResponse>,
                response: Response<FinishOrderResponse>
            ) {
                hideMyProgressBar()
                if (response.isSuccessful){
                    try {
                        if (response.body()!!.user_status != "active"){
                            mSharedPrefManager!!.Logout()
                            mSharedPrefManager!!.loginStatus = false
                            val intent = Intent(requireContext(), SplashActivity::class.java).setFlags(FLAG_ACTIVITY_CLEAR_TOP)
                            startActivity(intent)
                            requireActivity().finish()
                            return
                        }
                    }catch (e: Exception){

                    }
                    if (response.body()!!.isValue) {
                            // layout_startNavigation is hidden through view!!, so the fragment's
                            // view must still exist when the reply arrives.
                            view!!.findViewById<LinearLayout>(R.id.layout_startNavigation).visibility = View.GONE
                            if (dialog != null) {
                                dialog.dismiss()
                            }
                            goHome(dialog, response.body()!!.msg)
                    } else {
                        CommonUtil.makeToast(activity!!, response.body()!!.msg)
                    }
                }

            }

        })

    }
    /**
     * Finishes a normal order at the current fix, which must exist. The reply carries the
     * FinishOrderModel that the payment and rating dialogs use.
     */
    fun sendRequestFinishOrder(orderDetailsModel: OrderDetailsModel, dialog: Dialog? = null) {
        showMyProgressBar()
        RetroWeb.getClient.finishOrder(
            Constant.bearer + mSharedPrefManager!!.userData.token,
            mLanguagePrefManager!!.appLanguage!!, orderDetailsModel.id,currentLatLng!!.latitude,currentLatLng!!.longitude
        ).enqueue(object :Callback<FinishOrderResponse>{
            override fun onFailure(call: Call<FinishOrderResponse>, t: Throwable) {
                hideMyProgressBar()
                CommonUtil.handleException(activity!!, t)
                t.printStackTrace()
            }
            override fun onResponse(
                call: Call<FinishOrderResponse>,
                response: Response<FinishOrderResponse>
            ) {

                hideMyProgressBar()
                if (response.isSuccessful){
                    try {
                        if (response.body()!!.user_status != "active"){
                            mSharedPrefManager!!.Logout()
                            mSharedPrefManager!!.loginStatus = false
                            val intent = Intent(requireContext(), SplashActivity::class.java).setFlags(FLAG_ACTIVITY_CLEAR_TOP)
                            startActivity(intent)
                            requireActivity().finish()
                            return
                        }
                    }catch (e: Exception){

                    }
                    if (response.body()!!.isValue) {
                        val finishOrderModel = response.body()!!.data
                        view!!.findViewById<LinearLayout>(R.id.layout_startNavigation).visibility = View.GONE
                        if (dialog != null) {
                            dialog.dismiss()
                        }
                        // Cash opens the collect-amount dialog. Any other payment type goes
                        // straight to rating.
                        if (finishOrderModel.paymentType == "cash"){
                            dialogSendFinishOrder(finishOrderModel)
                        }
                        else{
                            showDialogRateVisa(finishOrderModel)
                        }
                    } else {
                        CommonUtil.makeToast(activity!!, response.body()!!.msg)
                    }
                }

            }

        })

    }

    /**
     * Shows the rating-only dialog for non-cash payments. Confirming sends the rating, and that
     * request's success returns home.
     */
    private fun showDialogRateVisa(finishOrderModel: FinishOrderModel) {
        val dialog = Dialog(activity!!, android.R.style.Theme_Black_NoTitleBar)
        dialog.setContentView(R.layout.dialog_visa_rate)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.setGravity(Gravity.CENTER)
        dialog.window!!.setLayout(
            ConstraintLayout.LayoutParams.MATCH_PARENT,
            ConstraintLayout.LayoutParams.WRAP_CONTENT
        )
        dialog.findViewById<Button>(R.id.butt_confirmFinish).setOnClickListener {
            sendRateRequest(finishOrderModel, dialog)


        }
        dialog.show()
    }

    /**
     * Asks how much cash was collected, with the required price in the hint. Send validates the
     * field and posts the amount through confirmFinishOrder.
     */
    private fun dialogSendFinishOrder(finishOrderModel: FinishOrderModel) {
        val dialog = Dialog(activity!!, android.R.style.Theme_Black_NoTitleBar)
        dialog.setContentView(R.layout.poup_collect_amount)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.setGravity(Gravity.CENTER)
        dialog.window!!.setLayout(
            ConstraintLayout.LayoutParams.MATCH_PARENT,
            ConstraintLayout.LayoutParams.WRAP_CONTENT
        )

        dialog.findViewById<TextView>(R.id.txt_amountFrom).text = getString(R.string.from)+" "+finishOrderModel.name
        dialog.findViewById<TextView>(R.id.txt_totalAmount).text = finishOrderModel.requiredPrice
        dialog.findViewById<EditText>(R.id.txt_collectedAmount).setHint(getString(R.string.required_price) + " " +finishOrderModel.requiredPrice + " "+ getString(R.string.sar))

        dialog.findViewById<Button>(R.id.butt_send).setOnClickListener {
            val errorText = getString(R.string.enter_collect_amount)
            // A true result from checkEditTextError stops the send. The entered text is passed on
            // as a string, without parsing.
            if (Validation.checkEditTextError(dialog.findViewById<EditText>(R.id.txt_collectedAmount), errorText)){
                return@setOnClickListener
            }
            showMyProgressBar()
            RetroWeb.getClient.confirmFinishOrder(
                Constant.bearer + mSharedPrefManager!!.userData.token,
                mLanguagePrefManager!!.appLanguage!!,
                finishOrderModel.orderId, dialog.findViewById<EditText>(R.id.txt_collectedAmount).text.toString()
            ).enqueue(FinishOrderCallback(this, dialog, finishOrderModel))


        }
        dialog.show()
    }

    /**
     * Shows the fare split for a cash order: the amount entered, the app share, the captain share
     * and the total price. Confirming sends the rating, and a valid reply returns home.
     */
    fun dialogRateUserAndFinishOrder(finishOrderModel: FinishOrderModel, cashAmount: String){

        val dialog = Dialog(activity!!, android.R.style.Theme_Black_NoTitleBar)
        dialog.setContentView(R.layout.poup_rating_finish_order)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.setGravity(Gravity.BOTTOM)
        dialog.window!!.setLayout(
            ConstraintLayout.LayoutParams.MATCH_PARENT,
            ConstraintLayout.LayoutParams.WRAP_CONTENT
        )
        dialog.findViewById<AppCompatImageView>(R.id.image_arrow).setOnClickListener {
            // The arrow shows or hides the amount details and swaps its own icon to match.
            if ( dialog.findViewById<LinearLayout>(R.id.layout_amountDetails).visibility == View.GONE){
                MyAnimations.openViewWithAnimation(
                    activity!!,
                    dialog.findViewById<LinearLayout>(R.id.layout_amountDetails),
                    R.anim.slide_up_dialog
                )
                dialog.findViewById<AppCompatImageView>(R.id.image_arrow)
                    .setImageResource(R.drawable.arrow_point_to_right)
            }else{
                MyAnimations.hideViewWithAnimation(
                    activity!!,
                    dialog.findViewById<LinearLayout>(R.id.layout_amountDetails),
                    R.anim.slide_down_dialog
                )
                dialog.findViewById<AppCompatImageView>(R.id.image_arrow)
                    .setImageResource(R.drawable.arrow_point_down)
            }
        }
        dialog.findViewById<TextView>(R.id.txt_amountClient).text = cashAmount
        dialog.findViewById<TextView>(R.id.txt_amountAdmin).text = finishOrderModel.appPercentage
        dialog.findViewById<TextView>(R.id.txt_amountCap).text = finishOrderModel.captainPercentage
        dialog.findViewById<TextView>(R.id.txt_totalAmountRate).text  = finishOrderModel.price
        dialog.findViewById<Button>(R.id.butt_confirmFinish).setOnClickListener {
            sendRateRequest(finishOrderModel, dialog)

        }
        dialog.show()
    }

    /**
     * Rates the client using clientId, which is 0 when the order had no clients, and the stars
     * from the rateClient bar in the dialog passed in, so both calling dialogs must contain that
     * bar. A false isValue leaves the dialog open.
     */
    private fun sendRateRequest(finishOrderModel: FinishOrderModel, dialog: Dialog) {
        showMyProgressBar()
        RetroWeb.getClient.rateClient(
            Constant.bearer + mSharedPrefManager!!.userData.token,
            mLanguagePrefManager!!.appLanguage!!, finishOrderModel.clientId, dialog.findViewById<AppCompatRatingBar>(R.id.rateClient).rating, true
        ).enqueue(object :Callback<BaseResponse>{
            override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                hideMyProgressBar()
                CommonUtil.handleException(activity!!, t)
                t.printStackTrace()
            }

            override fun onResponse(
                call: Call<BaseResponse>,
                response: Response<BaseResponse>
            ) {
                hideMyProgressBar()
                if (response.isSuccessful){
                    try {
                        if (response.body()!!.user_status != "active"){
                            mSharedPrefManager!!.Logout()
                            mSharedPrefManager!!.loginStatus = false
                            val intent = Intent(requireContext(), SplashActivity::class.java).setFlags(FLAG_ACTIVITY_CLEAR_TOP)
                            startActivity(intent)
                            requireActivity().finish()
                            return
                        }
                    }catch (e: Exception){

                    }
                    if (response.body()!!.isValue) {
                        goHome(dialog, response.body()!!.msg)
                    }
                }
            }
        })
    }

    /**
     * Ends an order. It marks the captain available, shows any non-blank message, dismisses the
     * dialog, starts MainActivity and finishes every activity in the affinity.
     */
    fun goHome(dialog: Dialog? = null, msg: String? = "") {
        mSharedPrefManager!!.userAvailable = "true"
        if (!msg.isNullOrBlank()){
            CommonUtil.makeToast(activity, msg)
        }
        MainActivity.DISPLAY_ORDER = 1
        if (dialog != null) {
            dialog.dismiss()
        }
        startActivity(Intent(activity, MainActivity::class.java))
        // Reset here so that the first fix after the restart posts the location and draws the
        // captain marker again.
        sendLocal = false
        MyAnimations.animateDiagonal(activity!!)
        (activity as Activity).finishAffinity()
    }

    @SuppressLint("MissingPermission")
    private fun updateLocation() {
        // The request must exist before the client is asked for updates. Callbacks run on the main
        // looper.
        createLocationRequest()
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity!!)
        fusedLocationClient!!.requestLocationUpdates(
            locationRequest,
            locationCallback, Looper.getMainLooper()
        )
    }

    /**
     * Asks for a fix every 10 seconds, accepts fixes no more often than every 5 seconds, and uses
     * high accuracy.
     */
    fun createLocationRequest() {
        locationRequest = LocationRequest.create()
        locationRequest.interval = 10000
        locationRequest.fastestInterval = 5000
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
    }

    private fun setLocationChange() {
        locationCallback = object : LocationCallback() {
            // A null result is dropped. Otherwise only the first location in the batch is used.
            override fun onLocationResult(locationResult: LocationResult?) {
                if (locationResult == null) {
                    return
                }
                val latitude = locationResult.locations[0].latitude
                val longitude = locationResult.locations[0].longitude
                currentLatLng = LatLng(locationResult.locations[0].latitude,locationResult.locations[0].longitude)

                Log.e("LOCATION_UPDATE_No_SOCK", latitude.toString())
                updateMyLatLng(latitude,longitude)

            }
        }
    }

    /**
     * Builds a driving-directions view intent for the given point, with the address as its label.
     * The intent is limited to the Google Maps app package, so startActivity throws if that app is
     * missing.
     */
    fun goToGoogleMap(lat: Double,lng: Double, address: String){
        val Url = "http://maps.google.com/maps?daddr=$lat,$lng ($address)&directionsmode=driving"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(Url))
        intent.setPackage("com.google.android.apps.maps")
        startActivity(intent)
    }

    override fun onDestroy() {
        // Closes the socket that onStart and updateMyLatLng opened, then stops location updates if
        // a client was ever created.
        SocketConnection.onClose();
        if (fusedLocationClient != null) {
            fusedLocationClient!!.removeLocationUpdates(locationCallback)
        }
        super.onDestroy()
    }



}
