/*
 * Shows a map of nearby points fetched from a server and lets the user browse them and their
 * goods. Startup runs checkGps, then checkLocationPermission, then initLocationOption. Each
 * location fix from MyLocationListener centers the map and posts its coordinates to load a list
 * into mDatas; picking a city in CityActivity loads that city's list instead. Network callbacks
 * fill mDatas or mGoodDatas, then send a numbered message to MyHandler, which calls the matching
 * UI method. Tapping a marker or a list row stores its index in mEnjoyIndex and loads goods, shown
 * in a bottom dialog headed by that item's details.
 */
package com.pelnodor.franchise.activity

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.widget.TextView

import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.MapStatus
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.Marker
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.map.MyLocationData
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.search.core.SearchResult
import com.baidu.mapapi.search.geocode.GeoCodeResult
import com.baidu.mapapi.search.geocode.GeoCoder
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult
import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.R
import com.pelnodor.franchise.activityresult.ResultCallback
import com.pelnodor.franchise.adapter.EnjoyAdapter2
import com.pelnodor.franchise.adapter.EnjoymentGoodAdapter2
import com.pelnodor.franchise.base.HeadAndFooterAdapter
import com.pelnodor.franchise.base.SuperBaseActivity
import com.pelnodor.franchise.bean.EnjoyItem
import com.pelnodor.franchise.bean.GoodItem
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.extend.startActivityForResult
import com.pelnodor.franchise.utils.JsonParser
import com.pelnodor.franchise.utils.LogUtils
import com.pelnodor.franchise.utils.OkHttpUtils
import com.pelnodor.franchise.view.BottomDialog
import com.pelnodor.franchise.view.RecyclerViewNoBugLinearLayoutManager
import kotlinx.android.synthetic.main.activity_map.*

import java.lang.ref.WeakReference

class MapActivity : SuperBaseActivity() {
    val TAG = "MapActivity"
    /**
     * Request code for the location permission prompt; onRequestPermissionsResult only acts on
     * results carrying this value.
     */
    private val LOCATION_REQUEST_CODE = 100
    private var mIsGpsOpen = false  //gps是否开启
    private var mIsLocationOpen = false  //是否开启定位权限
    private var mBaiduMap: BaiduMap? = null
    /**
     * Shared by the markers, the list dialog and the info dialog, which all index into it by
     * position. Only a response with errorCode 0 and non-null data clears and refills it;
     * otherwise the previous entries stay.
     */
    private var mDatas = ArrayList<EnjoyItem>()
    private var mCurrentLocation: BDLocation? = null
    private var mHandler: MyHandler? = null
    private var mOkHttpUtils: OkHttpUtils? = null
    /**
     * Position in mDatas of the point whose goods were last requested; showEnjoymentInfo reads the
     * header data from mDatas at this position.
     */
    private var mEnjoyIndex: Int = 0
    /**
     * City reported by the latest location fix; it is passed to CityActivity as the "city" extra
     * when non-empty.
     */
    var mCurrentCity: String? = null
    /**
     * City name and id chosen in CityActivity; both are set only when both values came back
     * non-empty.
     */
    var mCity: String? = null
    var mCityId: String? = null
    /**
     * Lets onResume skip its first call, since onCreate has already run checkGps.
     */
    private var isFirst = true
    /**
     * Goods of the selected point; cleared and refilled only on a successful response, then shown
     * by showEnjoymentInfo.
     */
    private var mGoodDatas = ArrayList<GoodItem>()
    private var mCoder: GeoCoder? = null
    /**
     * The single active location client; initLocationOption stops the old one before replacing it,
     * and onDestroy stops it.
     */
    private var mLocationClient: LocationClient? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before initView and initEvent read mMapView, mBackView and the
        // other synthetic views.
        setContentView(R.layout.activity_map)
        mOkHttpUtils = OkHttpUtils()
        // Created here in onCreate, so its messages are handled on the UI thread's looper.
        mHandler = MyHandler(this)
        mCoder = GeoCoder.newInstance()
        initView()
        initEvent()
        // Starts the chain GPS check, then permission check, then location client start.
        checkGps()
    }

    private fun initEvent() {
        mBackView.setOnClickListener { this@MapActivity.finish() }
        // Each marker carries its mDatas position under "index" (set in loadEnjoySuccess).
        // Returning false leaves the tap unconsumed, so the map's default marker handling also
        // runs.
        mBaiduMap?.setOnMarkerClickListener(object : BaiduMap.OnMarkerClickListener {
            override fun onMarkerClick(marker: Marker): Boolean {
                val bundle: Bundle = marker.extraInfo
                val index = bundle.getInt("index")
                mEnjoyIndex = index
                loadEnjoyGood(mDatas[index].id)
                return false
            }
        })
        mCityTv.setOnClickListener {
            val intent = Intent(this@MapActivity, CityActivity::class.java)
            if (!TextUtils.isEmpty(mCurrentCity)) {
                intent.putExtra("city", mCurrentCity)
            }
            // Uses the project's callback-based startActivityForResult extension, so the picked
            // city arrives in onResult, not in onActivityResult.
            startActivityForResult(intent, object : ResultCallback {
                override fun onResult(intent: Intent) {
                    var city = intent.getStringExtra("city")
                    val cityId: String? = intent.getStringExtra("cityId")
                    LogUtils.d(TAG, "city:" + city + ",cityId:" + cityId)
                    // Both extras must be non-empty. A blank city or id shows the generic error
                    // and keeps the current city and list.
                    if (!TextUtils.isEmpty(cityId) && !TextUtils.isEmpty(city)) {
                        mCity = city
                        mCityId = cityId
                        mCityTv.text = city
                        // The !! holds because isEmpty has just rejected a null cityId.
                        loadCityEnjoyment(cityId!!)
                    } else {
                        showToast(resources.getString(R.string.unknown_error))
                    }
                }
            })
        }
        mCoder?.setOnGetGeoCodeResultListener(mCoderListener)
    }

    /**
     * Handles forward geocode results from mCoder. On success it centers on the result at zoom 14
     * over 250 ms, puts mCity back in the city label, and reloads that city's list when mCityId is
     * set.
     */
    private var mCoderListener: OnGetGeoCoderResultListener = object : OnGetGeoCoderResultListener {
        override fun onGetGeoCodeResult(geoCodeResult: GeoCodeResult?) {
            LogUtils.d(TAG, "onGetGeoCodeResult:" + geoCodeResult)
            // A null result or location returns silently before the error check, so the "no
            // result" toast appears only when a location object is present.
            if (geoCodeResult == null || geoCodeResult.location == null) {
                return
            }
            if (geoCodeResult.error != SearchResult.ERRORNO.NO_ERROR) {
                showToast("没有找到结果")
                return
            }
            val latitude = geoCodeResult.location.latitude
            val longitude = geoCodeResult.location.longitude

            val location = BDLocation()
            location.latitude = latitude
            location.longitude = longitude
            centerToLocation(location, 250, 14)
            mCityTv.text = mCity
            val cityId = mCityId
            if (cityId != null) {
                loadCityEnjoyment(cityId)
            }
        }

        // Reverse geocoding results are ignored.
        override fun onGetReverseGeoCodeResult(reverseGeoCodeResult: ReverseGeoCodeResult?) {}
    }

    override fun onResume() {
        super.onResume()
        if (isFirst) {
            isFirst = false
        } else {
            // Re-checks only while GPS was found off, e.g. on return from the location settings
            // screen opened by showGpsDialog. Once GPS is on, later resumes skip the chain.
            if (mIsGpsOpen == false) {
                checkGps()
            }
        }
        // Forwards lifecycle events so the map view pauses, resumes and frees its resources with
        // the activity.
        mMapView?.onResume()
    }

    override fun onPause() {
        super.onPause()
        mMapView?.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        mMapView?.onDestroy()
        // mCoder and the location client are released after the map so no more callbacks arrive
        // for this activity.
        mCoder?.destroy()
        mLocationClient?.stop()
    }

    private fun initView() {
        mBaiduMap = mMapView.map
        mBaiduMap?.mapType = BaiduMap.MAP_TYPE_NORMAL
        mBaiduMap?.isMyLocationEnabled = true
        mResultView.visibility = View.GONE
        mResultView.setOnClickListener { showEnjoyDialog() }
    }

    private fun checkLocationPermission() {
        // Below API 23, permissions are granted at install, so the location client starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                val permissions = arrayOf<String>(Manifest.permission.ACCESS_FINE_LOCATION)
                // The answer arrives asynchronously in onRequestPermissionsResult with
                // LOCATION_REQUEST_CODE.
                ActivityCompat.requestPermissions(this,
                        permissions,
                        LOCATION_REQUEST_CODE)
            } else {
                mIsLocationOpen = true
                initLocationOption()
            }
        } else {
            mIsLocationOpen = true
            initLocationOption()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == LOCATION_REQUEST_CODE) {
            // An empty grantResults array (a cancelled request) counts as denial.
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mIsLocationOpen = true
                initLocationOption()
            } else {
                // After a denial, shouldShowRequestPermissionRationale decides the outcome. A
                // false result shows the rationale dialog; a true result shows a toast and closes
                // the activity.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    showRationale("获取您的地理位置", "您需要开启地理位置权限才能参与红包活动")
                } else {
                    showToast("请先开启地理位置权限")
                    finish()
                }
            }
        }
    }

    /**
     * Builds and starts a high-accuracy client that returns bd09ll coordinates with address
     * details, so location.city is filled. Each fix reaches MyLocationListener.onReceiveLocation.
     */
    private fun initLocationOption() {
        LogUtils.d(TAG, "initLocationOption")
        val locationClient = LocationClient(applicationContext)
        val option = LocationClientOption()
        locationClient.registerLocationListener(MyLocationListener())
        option.locationMode = LocationClientOption.LocationMode.Hight_Accuracy
        option.setCoorType("bd09ll")
        option.setIsNeedAddress(true)
        option.setIgnoreKillProcess(false)
        option.SetIgnoreCacheException(true)
        option.setOpenGps(true)
        locationClient.locOption = option
        // Stops any earlier client before replacing it, so only one listener keeps delivering
        // fixes when this runs again.
        mLocationClient?.stop()
        mLocationClient = locationClient
        locationClient.start()
    }

    /**
     * Animates the map to the location at the given zoom. Only latitude and longitude of the
     * BDLocation are read, so a bare BDLocation with those two set is enough.
     */
    private fun centerToLocation(location: BDLocation, duration: Int, zoom: Int) {
        val ll = LatLng(location.latitude, location.longitude)
        val status = MapStatus.Builder().target(ll).zoom(zoom.toFloat()).build()
        val update = MapStatusUpdateFactory.newMapStatus(status)
        mBaiduMap?.animateMapStatus(update, duration)
    }

    private fun checkGps() {
        LogUtils.d(TAG, "checkGps")
        val locationManager = this@MapActivity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Only the GPS provider is checked; network-based location alone does not pass this test.
        val ok = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        if (!ok) {
            showGpsDialog()
        } else {
            // Marks GPS as open so later onResume calls skip the check, then moves on to the
            // permission step.
            mIsGpsOpen = true
            checkLocationPermission()
        }
    }

    /**
     * Non-cancellable dialog. The positive button opens the system location settings, and the
     * re-check happens in onResume on return. The negative button only dismisses, leaving the
     * chain stopped until the next resume.
     */
    private fun showGpsDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("提示")
        builder.setMessage("检测到您GPS未开启,是否马上设置")
        builder.setPositiveButton("设置", object : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface, i: Int) {
                di.dismiss()
                val intent = Intent()
                intent.action = Settings.ACTION_LOCATION_SOURCE_SETTINGS
                startActivity(intent)
            }
        })
        builder.setNegativeButton("取消", object : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface, i: Int) {
                di.dismiss()
            }
        })
        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
        dialog.show()
    }

    /**
     * Posts the fix's coordinates to get nearby points. A failure sends message 2 carrying the
     * error text. Any response sends message 1, so an empty or unsuccessful result redraws
     * whatever mDatas still holds.
     */
    private fun loadEnjoyData(location: BDLocation) {
        mOkHttpUtils?.OkHttpPost(getParams(location),
                "https://mall.teashop.example/index.php/Api/enjoy/get_enjoy_list",
                object : OkHttpUtils.ResponseCallback {
                    override fun onFail(errorStr: String?) {
                        LogUtils.d(TAG, "data:" + errorStr)
                        val message = mHandler?.obtainMessage()
                        message?.what = 2
                        message?.obj = resources.getString(R.string.unknown_error)
                        mHandler?.sendMessage(message)
                    }

                    override fun onResponse(responseStr: String?) {
                        LogUtils.d(TAG, "data:" + responseStr)
                        val type = object : TypeToken<Result<List<EnjoyItem>>>() {}.type
                        val result = JsonParser.jsonToList(responseStr, type) as Result<List<EnjoyItem>>?
                        if (result != null && result.errorCode == 0 && result.data != null) {
                            var list = result.data
                            mDatas.clear()
                            mDatas.addAll(list!!)
                        }
                        mHandler?.sendEmptyMessage(1)
                    }

                })
    }

    /**
     * Coordinates are sent as decimal strings, e.g. longitude 116.404 becomes "116.404" under
     * "lng".
     */
    private fun getParams(location: BDLocation): Map<String, String> {
        var params = HashMap<String, String>()
        params["lng"] = "" + location.longitude
        params["lat"] = "" + location.latitude
        return params
    }

    /**
     * Lists mDatas in a bottom dialog. A row click dismisses it, records the row as mEnjoyIndex
     * and requests that point's goods, the same path as a marker tap.
     */
    private fun showEnjoyDialog() {
        val context = this@MapActivity
        val dialog = BottomDialog(context, true, true)
        val heightView = layoutInflater.inflate(R.layout.dialog_enjoy_list, null)
        val recyclerView = heightView.findViewById<RecyclerView>(R.id.recyclerView)
        val adapter = EnjoyAdapter2(mDatas, context)
        recyclerView.layoutManager = RecyclerViewNoBugLinearLayoutManager(context)
        recyclerView.adapter = adapter
        adapter.setOnItemClickListener(object : HeadAndFooterAdapter.OnItemClickListener {
            override fun onItemClick(position: Int) {
                dialog.dismiss()
                mEnjoyIndex = position
                val enjoyId = mDatas[position].id
                loadEnjoyGood(enjoyId)
            }
        })
        dialog.setView(heightView)
        dialog.show()
    }

    /**
     * Fetches goods for one point. Success (errorCode 0 with data) refills mGoodDatas and sends
     * message 3 to open the info dialog; a failure or any other response sends message 4, which
     * shows the generic error.
     */
    private fun loadEnjoyGood(enjoyId: String) {
        mOkHttpUtils?.OkHttpPost(getGoodParams(enjoyId),
                "https://mall.teashop.example/index.php/Api/enjoy/load_enjoy_good_list",
                object : OkHttpUtils.ResponseCallback {
                    override fun onFail(errorStr: String?) {
                        LogUtils.d(TAG, "good:" + errorStr)
                        mHandler?.sendEmptyMessage(4)
                    }

                    override fun onResponse(responseStr: String?) {
                        LogUtils.d(TAG, "good:" + responseStr)
                        val type = object : TypeToken<Result<List<GoodItem>>>() {}.type
                        val result = JsonParser.jsonToList(responseStr, type) as Result<List<GoodItem>>?
                        if (result != null && result.errorCode == 0 && result.data != null) {
                            var list = result.data
                            mGoodDatas.clear()
                            mGoodDatas.addAll(list!!)
                            mHandler?.sendEmptyMessage(3)
                        } else {
                            mHandler?.sendEmptyMessage(4)
                        }
                    }

                })
    }

    private fun getGoodParams(enjoyId: String): Map<String, String> {
        var params = HashMap<String, String>()
        // Sends an empty uid when no login info is available.
        val uid = mApplication?.getLoginInfo()?.id ?: ""
        params["uid"] = uid
        params["id"] = enjoyId
        return params
    }

    /**
     * Called through message 3 after mGoodDatas has been refilled. The header shows
     * mDatas[mEnjoyIndex], and the list shows the goods.
     */
    private fun showEnjoymentInfo() {
        val context = this@MapActivity
        val dialog = BottomDialog(context, true, true)
        val heightView = layoutInflater.inflate(R.layout.dialog_enjoyment_info, null)
        val recyclerView = heightView.findViewById<RecyclerView>(R.id.recyclerView)
        val headView = layoutInflater.inflate(R.layout.head_enjoyment_info, null)
        val nameTv = headView.findViewById<TextView>(R.id.enjoy_name)
        val addressTv = headView.findViewById<TextView>(R.id.address_tv)
        val timeTv = headView.findViewById<TextView>(R.id.time_tv)
        val mobileTv = headView.findViewById<TextView>(R.id.mobile_tv)
        // mEnjoyIndex was set from a marker or list position into the same mDatas before the goods
        // request.
        var item = mDatas[mEnjoyIndex]
        nameTv.text = item.name
        addressTv.text = item.address
        timeTv.text = "营业时间:" + item.hours
        mobileTv.text = "联系电话:" + item.link_phone
        val adapter = EnjoymentGoodAdapter2(mGoodDatas, context)
        recyclerView.layoutManager = RecyclerViewNoBugLinearLayoutManager(context)
        adapter.setHeadView(headView)
        recyclerView.adapter = adapter
        adapter.setOnItemClickListener(object : HeadAndFooterAdapter.OnItemClickListener {
            override fun onItemClick(position: Int) {
                dialog.dismiss()
                val intent = Intent(context, EnjoyGoodDetailActivity::class.java)
                // Opens the good's detail screen with its goodId as "good_id".
                intent.putExtra("good_id", mGoodDatas[position].goodId)
                startActivity(intent)
            }
        })
        dialog.setView(heightView)
        dialog.show()
    }

    /**
     * Loads the points of the chosen city. Any response sends message 5, so loadCityDataSuccess
     * recenters and redraws from mDatas even when the response left it unchanged.
     */
    fun loadCityEnjoyment(cityId: String) {
        mOkHttpUtils?.OkHttpPost(getCityParams(cityId),
                "https://mall.teashop.example/index.php/Api/enjoy/load_city_enjoy_list",
                object : OkHttpUtils.ResponseCallback {
                    override fun onFail(errorStr: String?) {
                        LogUtils.d(TAG, "data:" + errorStr)
                        val message = mHandler?.obtainMessage()
                        message?.what = 2
                        message?.obj = resources.getString(R.string.unknown_error)
                        mHandler?.sendMessage(message)
                    }

                    override fun onResponse(responseStr: String?) {
                        LogUtils.d(TAG, "data:" + responseStr)
                        val type = object : TypeToken<Result<List<EnjoyItem>>>() {}.type
                        val result = JsonParser.jsonToList(responseStr, type) as Result<List<EnjoyItem>>?
                        if (result != null && result.errorCode == 0 && result.data != null) {
                            var list = result.data
                            mDatas.clear()
                            mDatas.addAll(list!!)
                        }
                        mHandler?.sendEmptyMessage(5)
                    }

                })
    }

    private fun getCityParams(cityId: String): Map<String, String> {
        var params = HashMap<String, String>()
        params["city_id"] = cityId
        return params
    }

    /**
     * Turns numbered messages from the network callbacks into UI calls: 1 draws markers, 2 shows
     * msg.obj as a toast, 3 opens the goods dialog, 4 shows the goods error, 5 recenters on a city
     * and draws markers.
     */
    private class MyHandler (activity : MapActivity) : Handler() {
        /**
         * A weak reference, so a pending message does not keep a finished activity alive. Messages
         * that arrive after it is collected are dropped.
         */
        internal var mActivity: WeakReference<MapActivity>? = null

        init {
            mActivity = WeakReference<MapActivity>(activity)
        }

        override fun handleMessage(msg: Message) {
            if (mActivity == null) {
                return
            }
            if (mActivity?.get() == null) {
                return
            }
            when(msg.what) {
                1 -> mActivity?.get()?.loadEnjoySuccess()
                2 -> mActivity?.get()?.showToast(msg.obj as String)
                3 -> mActivity?.get()?.loadGoodSuccess()
                4 -> mActivity?.get()?.loadGoodFail()
                5 -> mActivity?.get()?.loadCityDataSuccess()
            }
        }
    }

    /**
     * Centers at zoom 13 on the first point of the city list, one step further out than the zoom
     * 14 used for a location fix. It then draws the markers the same way as for nearby results.
     */
    private fun loadCityDataSuccess() {
        if (mDatas.size > 0) {
            val latitude = mDatas[0].latitude
            val longitude = mDatas[0].longitude

            val location = BDLocation()
            location.latitude = latitude.toDouble()
            location.longitude = longitude.toDouble()
            centerToLocation(location, 250, 13)
        }
        loadEnjoySuccess()
    }

    private fun loadGoodFail() {
        showToast(resources.getString(R.string.unknown_error))
    }

    private fun loadGoodSuccess() {
        showEnjoymentInfo()
    }

    /**
     * Redraws all markers from mDatas. The map is cleared first, so the index stored in each
     * marker matches the current list positions.
     */
    private fun loadEnjoySuccess() {
        if (mDatas.size > 0) {
            mBaiduMap?.clear()
            for ((index, value) in mDatas.withIndex()) {
                val ll = LatLng(value.latitude.toDouble(), value.longitude.toDouble())
                // The descriptor is created again for each marker from the same drawable resource.
                val bitmap = BitmapDescriptorFactory.fromResource(R.drawable.enjoy_home)
                val options = MarkerOptions().position(ll).icon(bitmap)
                val bundle = Bundle()
                bundle.putInt("index", index)
                val overlay = mBaiduMap?.addOverlay(options)
                overlay?.extraInfo = bundle
            }
            mResultView.visibility = View.VISIBLE
            // Shows the result count, e.g. 3 points give a label with "3" between the two fixed
            // text parts.
            mResultTv.text = "共找到" + mDatas.size + "个结果"
        } else {
            // An empty list clears old markers and hides the result bar, so no stale markers still
            // point at indexes in mDatas.
            mBaiduMap?.clear()
            mResultView.visibility = View.GONE
            showToast("附近没有乐享点")
        }
    }

    /**
     * Receives fixes from the client started in initLocationOption. A valid fix updates the
     * location dot and city label, centers at zoom 14 and reloads nearby points, so each delivered
     * fix triggers a new request.
     */
    inner class MyLocationListener : BDAbstractLocationListener() {
        override fun onReceiveLocation(location: BDLocation) {
            val latitude = location.latitude
            val longitude = location.longitude
            val radius = location.radius
            val coorType = location.coorType
            val errorCode = location.locType
            // Stored before the coordinate check, so even a rejected fix updates the city later
            // passed to CityActivity.
            mCurrentCity = location.city
            LogUtils.d(TAG, "lat:" + latitude + ",long:" + longitude + ",city:" + mCurrentCity)
            // Fixes with latitude or longitude at most 1.0 are dropped, e.g. a failed fix with
            // 0.0/0.0 leaves the map and list untouched.
            if (latitude <= 1.0 || longitude <= 1.0) {
                return
            }
            // The accuracy circle uses the fix radius; the direction is fixed at 100 degrees, not
            // read from the fix.
            val locData = MyLocationData.Builder().accuracy(location.radius).direction(100f).latitude(location.latitude).longitude(location.longitude).build()
            mBaiduMap?.setMyLocationData(locData)
            mCurrentLocation = location
            mCityTv.text = mCurrentCity
            centerToLocation(location, 250, 14)
            loadEnjoyData(location)
        }
    }


}
