/*
 * Runs a foreground service that puts a floating streaming overlay over other apps and publishes
 * the screen to a stream URL. onStartCommand stores the stream parameters from the intent. init,
 * which onCreate does not call, builds the overlay windows (camera bubble, control bar, donation
 * web widgets and the zero-size anchor) and the Streamer. A capture-permission event then starts
 * screen capture, publishing and the HUD. Streamer events and network changes reach the UI thread
 * through uiHandler and the default EventBus, and either can end the stream through stopStream,
 * while ViewHideHandler times the auto-hide of the controls and the camera tooltip.
 */
package com.zenvatix.vkkast.youtube

import android.Manifest
import android.animation.ValueAnimator
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PixelFormat
import android.hardware.SensorManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.util.DisplayMetrics
import android.util.Log
import android.view.GestureDetector
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.OrientationEventListener
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.makeramen.roundedimageview.RoundedTransformationBuilder
import com.orhanobut.logger.Logger
import com.zenvatix.mediaengine.GLView
import com.zenvatix.mediaengine.Player
import com.zenvatix.mediaengine.Streamer
import com.zenvatix.vkkast.CameraPreview
import com.zenvatix.vkkast.R
import com.zenvatix.vkkast.StreamConfig
import com.zenvatix.vkkast.donations.PrefsHelper
import com.zenvatix.vkkast.donations.TouchWebView
import com.zenvatix.vkkast.eventbus.OnGetCapturePermission
import com.zenvatix.vkkast.eventbus.PermissionErrorEvent
import com.zenvatix.vkkast.eventbus.StreamExceptionEvent
import com.zenvatix.vkkast.network.NetworkUtil
import com.zenvatix.vkkast.network.WS
import com.zenvatix.vkkast.ok.OkOverlay
import com.zenvatix.vkkast.overlay.AbstractCommentsView
import com.zenvatix.vkkast.overlay.AbstractControlView
import com.zenvatix.vkkast.overlay.HudController
import com.zenvatix.vkkast.overlay.StreamSettings
import com.zenvatix.vkkast.statistics.onelog.Actions
import com.zenvatix.vkkast.statistics.onelog.OneLogUtils
import com.zenvatix.vkkast.twitch.TwitchOverlay
import com.zenvatix.vkkast.user.VKHelper
import com.zenvatix.vkkast.utils.HealthReportHelper
import com.zenvatix.vkkast.utils.InetHelper
import com.zenvatix.vkkast.utils.setDesktopMode
import com.zenvatix.vkkast.utils.slideInFromTop
import com.zenvatix.vkkast.utils.slideOutFromTop
import com.zenvatix.vkkast.vk.VKOverlay
import com.squareup.picasso.Picasso

import java.lang.ref.WeakReference

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@Suppress("UNCHECKED_CAST")
abstract class AbstractOverlayService : Service(), View.OnTouchListener {

    open fun onStreamStarted(){}

    protected fun initDataProvider(){}

    /**
     * Preference file name; it holds only the flag saying the camera tooltip was dismissed by a
     * tap.
     */
    private val PREF_OVERLAY_CONFIG = "PREF_OVERLAY_CONFIG"
    private val PREF_OVERLAY_CONFIG_CAMERA_TOOLTIP_WAS_SHOWN = "PREF_OVERLAY_CONFIG_CAMERA_TOOLTIP_WAS_SHOWN"

    // Delayed UI actions: auto-hiding the overlay and showing the camera tooltip
    protected class ViewHideHandler<T: AbstractOverlayService>(service : T): Handler() {

        /**
         * A weak reference, so a delayed message still queued after the service is gone finds null
         * and does nothing instead of keeping the service alive.
         */
        private var ref: WeakReference<T> = WeakReference(service)

        companion object {
            const val MSG_HIDE_OVERLAY = 1
            const val MSG_SHOW_TOOLTIP = 2
        }

        /**
         * Handler() with no looper binds to the thread that constructs it, so these callbacks run
         * on the same thread as init.
         */
        override fun handleMessage(msg: Message?) {
            when(msg?.what){
                MSG_HIDE_OVERLAY -> {
                    val service = ref.get()
                    service?.hideOverlay()
                }
                MSG_SHOW_TOOLTIP -> {
                    val service = ref.get()
                    // setShowTooltip still hides the tooltip if the avatar is GONE by the time
                    // this fires, so a late message cannot show it over a removed avatar.
                    service?.setShowTooltip(true)
                }
            }
        }
    }

    /**
     * Default permission code; onStartCommand overwrites it with the intent extra and uses the
     * same 125 as fallback.
     */
    protected var permissionResultCode = 125

    /**
     * Written only by saveAvatarCoords, in screen coordinates.
     */
    internal var previousAvatarXPosition: Int = 0
    internal var previousAvatarYPosition: Int = 0
    internal var canTouch: Boolean = true

    internal lateinit var healthReporter: HealthReportHelper
    internal var cameraLayout: ConstraintLayout? = null
    internal lateinit var avatar: ImageView
    internal var cameraRender: GLView? = null

    internal var wvGoal: TouchWebView? = null
    internal var wvWidget: TouchWebView? = null

    protected lateinit var avatarHandler: Handler
    protected lateinit var avatarRunnable: Runnable
    protected lateinit var viewHideHandler: ViewHideHandler<AbstractOverlayService>
    protected var cameraTooltipWasShown: Boolean = false

    protected lateinit var topLeftView: View
    /**
     * Shared by onTouch and onTouchComm: becomes true once a drag has actually moved a window, and
     * decides whether ACTION_UP is consumed.
     */
    protected var moving: Boolean = false
    protected lateinit var gestureDetector: GestureDetector
    /**
     * Offset from the touch point to the dragged view's top-left corner, in screen pixels, fixed
     * at ACTION_DOWN so the view does not jump to the finger.
     */
    protected var offsetX: Float = 0.toFloat()
    protected var offsetY: Float = 0.toFloat()
    protected var originalXPos: Int = 0
    protected var originalYPos: Int = 0

    /**
     * Makes the desync dialog appear at most once for the life of the service.
     */
    protected var wasDesyncAlertShown = false

    protected lateinit var mStreamer: Streamer
    protected lateinit var wm: WindowManager

    protected lateinit var permissionIntent: Intent
    protected lateinit var streamTitle: String
    internal lateinit var streamSettings: StreamSettings
    internal lateinit var uiHandler: Handler
    /**
     * Set when a disconnect is seen, so that a later connected broadcast restores
     * WS.isConnectedToInternet only after a real loss.
     */
    protected var isDisconnected = false
    lateinit var controlView: AbstractControlView
        protected set
    var commentsView: AbstractCommentsView? = null
    internal lateinit var streamConfig: StreamConfig
    /**
     * Filled from PARAM_META_ROTATION in onStartCommand and passed unchanged to
     * startScreenCapture.
     */
    private var allowMetaRotation = false
    protected lateinit var streamUrl: String
    internal var avatarUrl: String? = null
    internal var broadcastId: String? = null
    internal lateinit var camera: CameraPreview
    lateinit var hudController: HudController

    /**
     * Each read builds a new callback object; it ignores showDialog and always routes to
     * onCameraError.
     */
    protected val cameraCallback: CameraPreview.ICameraErrorCallback
        get() = object : CameraPreview.ICameraErrorCallback {
            override fun onError(showDialog: Boolean) {
                this@AbstractOverlayService.onCameraError()
            }
        }

    var isStarted: Boolean = false
        protected set

    /**
     * Needs init (mStreamer, wm, streamConfig) and onStartCommand (streamTitle, streamUrl) to have
     * run first, or a lateinit access throws. The capture request parameters must be set before
     * startScreenCapture, and capture is started before publishing, so the stream has frames when
     * it connects.
     */
    fun onGetCapturePermissionEvent(event: OnGetCapturePermission) {
        mStreamer.requestScreenCapture(wm)
        permResCode = event.resultCode
        // The cast throws if the event carries no Intent.
        permData = event.data as Intent
        mStreamer.setCaptureRequestParams(permResCode, permData)

        // Turns sensor-driven shader rotation updates back on for the capture session.
        isNeedToMonitorRotation = true

        Logger.e(streamConfig.toString())

        // Arguments go in the order fps, height, width, as the Streamer signature takes them.
        mStreamer.startScreenCapture(streamConfig.fps, streamConfig.height, streamConfig.width, allowMetaRotation)

        // A missing microphone permission does not stop the stream; it is only recorded as a crash
        // log line.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            val crashlytics = FirebaseCrashlytics.getInstance()
            crashlytics.log("Manifest.permission.RECORD_AUDIO is not granted")
        }
        controlView.setStreamTitle(streamTitle)
        startStream(streamUrl)

        startHud()

    }

    /**
     * Returns a Surface.ROTATION_* constant (0 to 3), not degrees; setFilterDisplayOrientation
     * converts it.
     */
    protected val currentOrientation: Int
        get() {
            val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager

            val display = wm.defaultDisplay
            return display.rotation
        }

    /**
     * Called only on API 26 and above, where NotificationChannel exists; IMPORTANCE_NONE keeps the
     * channel silent and returns the same id for the builder.
     */
    private fun createNotificationChannel(channelId: String, channelName: String): String{
        val chan = NotificationChannel(channelId,
                channelName, android.app.NotificationManager.IMPORTANCE_NONE)
        chan.lightColor = Color.BLUE
        chan.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        val service = getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
        service.createNotificationChannel(chan)
        return channelId
    }

    /**
     * Built once for startForeground in onCreate; it is ongoing and not auto-cancelled, so the
     * user cannot swipe it away while the service runs.
     */
    protected fun createNotification(): Notification {
        val nfIntent = Intent()
        val contentIntent = PendingIntent.getActivity(baseContext,
                0, nfIntent, 0)

        // Below API 26 channels do not exist, so the empty id is never used there and the builder
        // without a channel is taken instead.
        val channelId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel("kast_streaming_service", "Kast streaming service")
        } else{
            ""
        }

        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationCompat.Builder(baseContext, channelId)
        } else {
            NotificationCompat.Builder(baseContext)
        }.apply {
            setAutoCancel(false)
            setTicker("this is ticker text")
            setContentTitle("#" + resources.getString(R.string.app_name))
            setContentText(getString(R.string.app_launched))
            setSmallIcon(R.drawable.ic_launcher_status)
            setContentIntent(contentIntent)
            setOngoing(true)
            setSubText("")
        }

        return builder.build()
    }

    /**
     * Requires cameraLayout to be inflated already; the !! accesses throw otherwise. The tooltip
     * flag is loaded here so showCameraToolTip can skip a tooltip dismissed in an earlier session.
     */
    protected fun setViews(){
        avatar = cameraLayout!!.findViewById(R.id.ivAvatar)
        camera = cameraLayout!!.findViewById(R.id.camera)
        cameraRender = cameraLayout!!.findViewById(R.id.glCamera)
        tooltip = cameraLayout!!.findViewById(R.id.tvCameraTooltip)
        tooltipArrow = cameraLayout!!.findViewById(R.id.arrowCameraTooltip)
        val pref = getSharedPreferences(PREF_OVERLAY_CONFIG, Context.MODE_PRIVATE)
        cameraTooltipWasShown = pref.getBoolean(PREF_OVERLAY_CONFIG_CAMERA_TOOLTIP_WAS_SHOWN, false)
    }

    /**
     * Both branches end the same way (refresh loop, control view created and added); the only
     * difference is a placeholder image for a null or empty URL versus a Picasso load cropped to
     * an oval.
     */
    protected fun initViews() {
        cameraLayout = LayoutInflater.from(this).inflate(R.layout.layout_yt_camera, null) as ConstraintLayout
        setViews()
        
        val transformation = RoundedTransformationBuilder()
                .oval(true)
                .build()

        if (avatarUrl == null || avatarUrl!!.isEmpty()) {
            avatar.setImageResource(R.drawable.pic_avatar_placeholder_big)
            refreshAvatar()

            controlView = setControlView()

            addControlView()

            return
        }

        Picasso.with(baseContext)
                .load(avatarUrl)
                .fit().centerCrop()
                .transform(transformation)
                .into(avatar)

        refreshAvatar()

        controlView = setControlView()
        addControlView()
    }

    /**
     * Once the flag is set the tooltip never shows again; otherwise it appears 5000 ms later
     * unless a tap in onTouch removes the pending message first.
     */
    protected fun showCameraToolTip(){
        if (cameraTooltipWasShown)
            return

        viewHideHandler.sendEmptyMessageDelayed(ViewHideHandler.MSG_SHOW_TOOLTIP, 5000)
    }

    /**
     * The runnable reposts itself every 250 ms after a first 500 ms delay, redrawing the avatar
     * until stopAvatarRefresh removes it; both fields are lateinit, so stopAvatarRefresh must not
     * run before this.
     */
    fun refreshAvatar() {
        avatarHandler = Handler()
        avatarRunnable = object : Runnable {
            override fun run() {
                avatar.invalidate()
                avatarHandler.postDelayed(avatarRunnable, 250)
            }
        }
        avatarHandler.postDelayed(avatarRunnable, 500)
    }

    protected fun stopAvatarRefresh() {
        avatarHandler.removeCallbacks(avatarRunnable)
    }

    /**
     * The streamer is always told rotation 0; device rotation is handled on the camera shader side
     * instead.
     */
    protected fun setStreamerRotation() {
        mStreamer.setRotation(0)
    }

    protected fun initWidgetWebView(){
        // An empty stored URL means the widget is off; the comparison ignores case only as a side
        // effect of equals.
        val hasGoalLink = !PrefsHelper.getDonationsGoalUrl(baseContext).equals("", true)
        val hasDonationsLink = !PrefsHelper.getDonationsUrl(baseContext).equals("", true)

        // Offsets and sizes are in dp and go through dpToPx before reaching the window manager.
        val donationGoalYOffset = 90

        if(hasGoalLink) {
            wvGoal = LayoutInflater.from(this).inflate(R.layout.donation_goal, null) as TouchWebView

            wvGoal!!.setDesktopMode()
            wvGoal!!.loadUrl(PrefsHelper.getDonationsGoalUrl(baseContext))

            val layoutParams = TouchWebView.getBaseLayoutParams(
                    0, dpToPx(donationGoalYOffset),
                    dpToPx(230), dpToPx(95)
            )

            wm.addView(wvGoal, layoutParams)
        }

        if(hasDonationsLink) {
            wvWidget = LayoutInflater.from(this).inflate(R.layout.donation_alert, null) as TouchWebView

            wvWidget!!.setDesktopMode()
            wvWidget!!.loadUrl(PrefsHelper.getDonationsUrl(baseContext))

            // The goal widget starts at 90 dp and is 95 dp tall, so 90 + 95 = 185 puts the
            // donations widget right at its bottom edge.
            val donationsOffset = 185

            // Placed below the goal widget when it is shown
            val offset = if (hasGoalLink)
                donationsOffset
            else
                donationGoalYOffset

            val layoutParams = TouchWebView.getBaseLayoutParams(0, dpToPx(offset), dpToPx(260), dpToPx(170))

            wm.addView(wvWidget, layoutParams)
        }
    }

    /**
     * A full-width bar of content height; only the last gravity assignment counts, so the window
     * is anchored top-right at offset 0,0.
     */
    private fun addControlView(){
        val params = WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                windowType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT
        )
        params.gravity = Gravity.TOP or Gravity.LEFT
        params.x = 0
        params.y = 0

        params.gravity = Gravity.TOP or Gravity.RIGHT
        wm.addView(controlView, params)
    }

    /**
     * The stream configuration is picked from the display's pixel size, so wm must be set before
     * this runs.
     */
    protected fun initStreamConfig(){
        val metrics = DisplayMetrics()
        wm.defaultDisplay.getMetrics(metrics)
        streamConfig = StreamConfig.getSettingsForDevice(metrics.widthPixels, metrics.heightPixels, baseContext)
    }

    /**
     * Returning null makes the service start-only; nothing can bind to it.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * A destroy action returns before any field is written, leaving earlier stream parameters
     * untouched. Missing param_perm_intent or param_stream_url extras throw through the !!
     * accesses. START_NOT_STICKY keeps the system from restarting the service with a null intent
     * after it is killed.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        if (intent.getStringExtra("ACTION") != null){
            if (intent.getStringExtra("ACTION").equals("ACTION_DESTROY", true)) {
                return Service.START_NOT_STICKY
            }
        }
        hasActiveStream = true
        // Tags the active channel by concrete subclass; any other subclass gets an empty tag.
        activeStreamChannel = if (this is OkOverlay) "ok" else if (this is VKOverlay) "vk" else if (this is TwitchOverlay) "twitch" else if (this is YTOverlay) "youtube" else ""

        deepLinkIntent = intent
        streamTitle = if(intent.getStringExtra("PARAM_STREAM_NAME") != null) intent.getStringExtra("PARAM_STREAM_NAME")!! else ""

        allowMetaRotation = intent.getBooleanExtra("PARAM_META_ROTATION", false)

        permissionIntent = intent.getParcelableExtra<Intent>("param_perm_intent")!!
        permissionResultCode = intent.getIntExtra("param_perm_code", 125)
        streamUrl = intent.getStringExtra("param_stream_url")!!

        avatarUrl = intent.getStringExtra("param_avatar_url")
        broadcastId = intent.getStringExtra("PARAM_BROADCAST_ID")

        return Service.START_NOT_STICKY
    }

    /**
     * The service goes foreground at once, before any windows exist; the receiver and bus
     * registration made here are undone in onDestroy whether or not init ever ran.
     */
    override fun onCreate() {
        super.onCreate()
        startForeground(NOTIFICATION_ID, createNotification())
        registerNetworkReceiver()
        EventBus.getDefault().register(this)
    }

    /**
     * Order matters: wm must exist before views and config, initViews before initHUD and
     * initOrientationListener (they read views from cameraLayout), and initStreamConfig before
     * initStreamer (it reads useMediaCodec). The first auto-hide is scheduled 4000 ms after setup.
     */
    protected fun init(){
        viewHideHandler = ViewHideHandler(this)
        uiHandler = Handler()

        streamSettings = StreamSettings()
        healthReporter = HealthReportHelper()
        wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager

        isOverlayVisible = true
        gestureDetector = GestureDetector(this, SingleTapConfirm())

        initDataProvider()

        initViews()

        initStreamConfig()

        initHUD()

        initWidgetWebView()

        var params: WindowManager.LayoutParams

        params = WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                windowType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT
        )

        params.gravity = Gravity.TOP or Gravity.LEFT
        params.x = 0
        // The camera bubble starts at the left edge, 60 dp down from the top.
        params.y = dpToPx(60)

        cameraLayout?.elevation = 2f
        wm.addView(cameraLayout, params)
        // Touches on the bubble go to onTouch, which tells a tap from a drag.
        cameraLayout?.setOnTouchListener(this)

        // Zero-size anchor used to convert screen coordinates into window coordinates
        topLeftView = View(this)

        params = WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                windowType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                PixelFormat.TRANSLUCENT
        )
        params.gravity = Gravity.TOP or Gravity.LEFT
        params.x = 0
        params.y = 0
        params.width = 0
        params.height = 0
        wm.addView(topLeftView, params)

        initStreamer()
        initOrientationListener()

        viewHideHandler.sendEmptyMessageDelayed(ViewHideHandler.MSG_HIDE_OVERLAY, 4000)
    }

    /**
     * Three network gates run in turn, each ending with a toast; rotation is recorded before the
     * overlay is toggled, and capture is requested only if VKHelper reports permission to post.
     */
    private fun prepareStream(){
        if (!InetHelper.isInternetOn(this)) {
            Toast.makeText(baseContext, getString(R.string.no_internet), Toast.LENGTH_LONG).show()
            return
        }

        if (InetHelper.isUsingRestrictedNetwork(this)){
            Toast.makeText(this, getString(R.string.slow_network), Toast.LENGTH_SHORT).show()
            return
        }

        mLastRotation = currentOrientation

        if (!WS.isConnectedToInternet) {
            Toast.makeText(baseContext, getString(R.string.no_internet), Toast.LENGTH_LONG).show()
            return
        }

        toggleOverlayVisibility()

        if (VKHelper.getVkPermissionToPost(baseContext))
            requestScreenRecord()

    }

    /**
     * Holds a Surface.ROTATION_* value; -1 matches no real rotation, so the first reading always
     * counts as a change.
     */
    internal var mLastRotation = -1
    internal var orientationEventListener: OrientationEventListener? = null
    internal var isNeedToMonitorRotation = true

    protected fun initOrientationListener(){
        setFilterDisplayOrientation()

        // The sensor reports angles often, but the filter is updated only when the display
        // rotation value actually changes, e.g. from ROTATION_0 to ROTATION_90, and only while
        // monitoring is on.
        orientationEventListener = object: OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            override fun onOrientationChanged(orientation: Int) {
                val display = wm.defaultDisplay
                val rotation = display.rotation

                if(rotation == mLastRotation || !isNeedToMonitorRotation){
                    return
                }

                setFilterDisplayOrientation()

                mLastRotation = rotation
            }

        }
        // On devices without an orientation sensor the listener stays disabled and the filter
        // keeps its rotation from setup.
        if (orientationEventListener!!.canDetectOrientation()) {
            orientationEventListener!!.enable()
        }
    }

    /**
     * Flips the goal widget's on state and confirms with a toast; with no goal widget it does
     * nothing.
     */
    protected fun changeGoalWidgetState() {
        wvGoal?.apply {
            if (isOn()){
                setOn(false)
                Toast.makeText(baseContext, getText(R.string.goals_widget_off), Toast.LENGTH_SHORT).show()
            } else {
                setOn(true)
                Toast.makeText(baseContext, getText(R.string.goals_widget_on), Toast.LENGTH_SHORT).show()
            }
        }
            ?: return
    }

    /**
     * Showing the camera opens it and sets up the circular GL render; hiding swaps in an empty
     * shader before releasing the camera so no frames reach a released source. Both paths then
     * refresh the rotation.
     */
    protected fun changeCameraVisibility() {
        if (cameraRender!!.visibility == View.GONE) {
            cameraRender!!.visibility = View.VISIBLE
            camera.init(cameraCallback)
            initGLView()
            avatar.visibility = View.INVISIBLE
        } else {
            cameraRender!!.visibility = View.GONE
            setEmptyShader()
            camera.releaseCamera()
            avatar.visibility = View.VISIBLE
        }
        setFilterDisplayOrientation()
    }

    /**
     * Falls back to the avatar and reports the camera as off to the control view; subclasses may
     * extend it.
     */
    protected open fun onCameraError() {
        Toast.makeText(this, getString(R.string.camera_disabled), Toast.LENGTH_SHORT).show()
        cameraRender!!.visibility = View.GONE
        avatar.visibility = View.VISIBLE
        controlView.setCameraEnabled(false)
    }

    protected fun restartCamera() {
        changeCameraVisibility()
    }

    /**
     * Requires streamConfig, so it runs after initStreamConfig. The event callback holds the
     * service weakly, while the FPS callback forwards straight to onFPSCallback.
     */
    protected fun initStreamer(){
        mStreamer = Streamer(baseContext)


        mStreamer.setUseMediaCodec(streamConfig.useMediaCodec, streamConfig.decodeFromSurface)

        setStreamerRotation()

        mStreamer.setFpsCallback(object : Streamer.IFPSCallback {
            override fun onFPSUpdate(cameraFPS: Long, filteredFPS: Long, encodedFPS: Long, failures: Int) {
                this@AbstractOverlayService.onFPSCallback(cameraFPS, filteredFPS, encodedFPS, failures)
            }
        })

        mStreamer.setEventCallback(StreamEventCallback(this))

    }

    /**
     * Only asks the streamer for capture; the capture itself starts when
     * onGetCapturePermissionEvent receives the result.
     */
    protected fun requestScreenRecord() {
        mStreamer.requestScreenCapture(wm)
    }

    protected open fun startStream(streamUrl: String) {
        // isStarted is set before the start is posted, so a connect event that arrives quickly
        // already passes the isStarted checks in StreamEventCallback.
        isStarted = true
        mStreamer.postRunnable(StartStreamRunnable(this, streamUrl))
    }

    /**
     * Clearing every pending message cancels both the auto-hide and the tooltip. The stop time is
     * recorded before the health report is sent so the report covers the full session. The
     * platform tag follows the same subclass mapping as activeStreamChannel.
     */
    protected open fun stopStream(){
        viewHideHandler.removeCallbacksAndMessages(null)

        healthReporter.setStopStreamTime(System.currentTimeMillis())
        healthReporter.sendHealthReport(streamConfig.useMediaCodec)

        isStarted = false

        removeDonateWidgets()

        mStreamer.stopScreenCapture()
        mStreamer.release()
        camera.releaseCamera()

        stopHud()

        val platform = when(this){
            is OkOverlay -> Actions.ok.name
            is VKOverlay -> Actions.vk.name
            is TwitchOverlay -> Actions.twitch.name
            is YTOverlay -> Actions.youtube.name
            else -> ""
        }

        OneLogUtils.logEvent(OneLogUtils.Collectors.COLLECTOR, "stream_end", "param", platform)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGetCapturePermissionErrorEvent(event: PermissionErrorEvent){
        Toast.makeText(this, getString(R.string.unknown_error), Toast.LENGTH_SHORT).show()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGetStreamExceptionEvent(event: StreamExceptionEvent){
        StreamConfig.restrictMediaCodecOnDevice(this)
        Toast.makeText(this, getString(R.string.unknown_error), Toast.LENGTH_SHORT).show()
        stopStream()
    }

    /**
     * Removes whichever donation windows exist and nulls both fields, so onDestroy later skips
     * windows already removed here.
     */
    protected fun removeDonateWidgets() {
        if (wvWidget != null) {
            wm.removeView(wvWidget)
        }
        if (wvGoal != null) {
            wm.removeView(wvGoal)
            wvGoal = null
        }
        wvWidget = null
        wvGoal = null
    }

    protected fun saveAvatarCoords() {
        val avatarPos = IntArray(2)
        avatar.getLocationOnScreen(avatarPos)
        previousAvatarXPosition = avatarPos[0]
        previousAvatarYPosition = avatarPos[1]
    }

    internal lateinit var tooltip: TextView
    internal lateinit var tooltipArrow: View

    /**
     * The tooltip and its arrow always share one visibility; showing needs the avatar not to be
     * GONE, e.g. after removeCameraAndComments a true request still hides them.
     */
    protected fun setShowTooltip(show: Boolean) {
        val visibility = if (show && avatar.visibility != View.GONE) View.VISIBLE else View.GONE

        tooltip.visibility = visibility
        tooltipArrow.visibility = visibility
    }

    var isOverlayVisible : Boolean = false
    protected set

    /**
     * The control bar and the donations widget slide back in, and a fresh auto-hide is scheduled
     * 4000 ms later.
     */
    protected fun revealOverlay(){
        isOverlayVisible = true

        controlView.slideInFromTop()
        canTouch = true

        wvWidget?.slideInFromTop()

        viewHideHandler.sendEmptyMessageDelayed(ViewHideHandler.MSG_HIDE_OVERLAY, 4000)
    }

    /**
     * Moves a window's y from its current layout value to toValue over 300 ms at constant speed,
     * pushing each frame's value through updateViewLayout.
     */
    private fun animateWidgetTransition(view: View, toValue : Float) {
        val va = ValueAnimator.ofFloat((view.layoutParams as WindowManager.LayoutParams).y.toFloat(),  toValue)
        va.interpolator = LinearInterpolator()
        va.duration = 300
        va.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animation: ValueAnimator) {
                val layoutParams = view.layoutParams as WindowManager.LayoutParams
                layoutParams.y = (animation.animatedValue as Float).toInt()
                wm.updateViewLayout(view, layoutParams)
            }
        })
        va.start()
    }

    /**
     * When the control view refuses to hide, the overlay stays visible and the timer is left as it
     * is.
     */
    protected fun hideOverlay(){

        if(!controlView.canBeHidden()){
            return
        }

        viewHideHandler.removeMessages(ViewHideHandler.MSG_HIDE_OVERLAY)

        isOverlayVisible = false
        canTouch = true

        controlView.slideOutFromTop()
    }

    protected fun toggleOverlayVisibility(){

        if(!isOverlayVisible) revealOverlay() else hideOverlay()

    }

    /**
     * A confirmed single tap toggles the overlay and, if the tooltip was showing, records it as
     * seen so it never returns. Anything else is handled as a drag of the window.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        Log.e("YouTubelog", "onTouch ${event.action}")
        if(cameraLayout == null) return true
        if (gestureDetector.onTouchEvent(event)) {
            viewHideHandler.removeMessages(ViewHideHandler.MSG_SHOW_TOOLTIP)

            if(tooltip.visibility == View.VISIBLE) {
                setShowTooltip(false)
                getSharedPreferences(PREF_OVERLAY_CONFIG,Context.MODE_PRIVATE)
                        .edit().putBoolean(PREF_OVERLAY_CONFIG_CAMERA_TOOLTIP_WAS_SHOWN, true).apply()
            }
            toggleOverlayVisibility()

            return true
        }

        if (event.action == MotionEvent.ACTION_DOWN) {
            val x = event.rawX
            val y = event.rawY
            moving = false

            val location = IntArray(2)
            v.getLocationOnScreen(location)
            originalXPos = location[0]
            originalYPos = location[1]

            // Example: touch at raw (500, 800) on a view whose corner is at (100, 300) gives an
            // offset of (-400, -500).
            offsetX = originalXPos - x
            offsetY = originalYPos - y

        } else if (event.action == MotionEvent.ACTION_MOVE) {

            val topLeftLocationOnScreen = IntArray(2)
            topLeftView.getLocationOnScreen(topLeftLocationOnScreen)

            val x = event.rawX
            val y = event.rawY

            val params = v.layoutParams as WindowManager.LayoutParams

            // Continuing the example, moving to (520, 830) gives newX 120 and newY 330, the new
            // screen position of the view's corner.
            var newX = (offsetX + x).toInt()
            var newY = (offsetY + y).toInt()

            // Until a drag has started, a move that leaves the integer position unchanged is
            // ignored and not consumed.
            if (Math.abs(newX - originalXPos) < 1 && Math.abs(newY - originalYPos) < 1 && !moving) {
                return false
            }

            // Screen positions become window coordinates by subtracting the anchor's screen
            // origin; with the anchor at (0, 24), the view lands at x 120, y 306.
            params.x = newX - topLeftLocationOnScreen[0]
            params.y = newY - topLeftLocationOnScreen[1]

            wm.updateViewLayout(v, params)
            moving = true
        } else if (event.action == MotionEvent.ACTION_UP) {
            // A finished drag consumes the up event; a touch that never moved lets it pass on.
            return moving
        }
        return false
    }

    /**
     * Only a single tap up counts as a tap, so a long press or a drag falls through to the drag
     * code in onTouch.
     */
    protected inner class SingleTapConfirm : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(event: MotionEvent): Boolean {
            return true
        }
    }

    /**
     * Scales by the horizontal physical dpi over the 160 dpi baseline, e.g. 60 dp at xdpi 320
     * gives round(60 * 2) = 120 px.
     */
    fun dpToPx(dp: Int): Int {
        val displayMetrics = baseContext.resources.displayMetrics
        val xdpi = displayMetrics.xdpi
        return Math.round(dp * (xdpi / DisplayMetrics.DENSITY_DEFAULT))
    }

    /**
     * Views and the streamer exist only after init, so teardown is skipped when cameraLayout was
     * never created. The static stream flags are cleared and the bus and network receiver that
     * onCreate registered are released in every case.
     */
    override fun onDestroy() {
        super.onDestroy()
        // init may never have run, so the lateinit handler is checked first to avoid an exception
        // during teardown.
        if (::viewHideHandler.isInitialized) viewHideHandler.removeCallbacksAndMessages(null)

        Logger.e("ON DESTROY")
        hasActiveStream = false
        activeStreamChannel = ""

        EventBus.getDefault().unregister(this)
        unregisterReceiver(inetConnectionReceiver)
        if (cameraLayout != null) {
            stopAvatarRefresh()
            mStreamer.release()
            camera.releaseCamera()
            wm.removeView(topLeftView)
            wm.removeView(cameraLayout)
            if (wvWidget != null) {
                wm.removeView(wvWidget)
            }
            if (wvGoal != null) {
                wm.removeView(wvGoal)
                wvGoal = null
            }
            if (commentsView != null){
                wm.removeView(commentsView)
                commentsView = null
            }

            wm.removeView(controlView)
            // The GL view is detached from the layout and both references are cleared, so later
            // null checks on cameraLayout see the teardown.
            cameraLayout!!.removeView(cameraRender)
            cameraRender = null
            cameraLayout = null

            if (orientationEventListener != null) {
                orientationEventListener!!.disable()
            }
        }
    }

    /**
     * Only mirrors the state in the control view; subclasses may add comment handling.
     */
    open fun setCommentsEnabled(isEnabled: Boolean){
        controlView.setCommentsEnabled(isEnabled)
    }

    internal lateinit var inetConnectionReceiver: BroadcastReceiver

    /**
     * Detaching the frame listener stops camera frames from reaching the renderer; an empty shader
     * with no uniforms replaces the circular one.
     */
    protected fun setEmptyShader(){
        camera.setListener(null)

        val names = arrayOfNulls<String>(0)
        val pars = FloatArray(0)
        cameraRender!!.mGLRender.setScaleMode(Player.SCALE_OUT)
        cameraRender!!.mGLRender.setShader("", null, names, pars)
    }

    /**
     * Sets a fully transparent background and mirrors the picture. Each camera frame is pushed
     * into the GL view from the preview listener, and the fourth flag is false for one device
     * model matched by Build.MODEL.
     */
    protected fun initGLView() {
        Logger.e("INIT GL VIEW!!!")
        cameraRender!!.mGLRender.setBGColor(0f,0f,0f,0f)
        cameraRender!!.mGLRender.setMirror(true)

        setFilterDisplayOrientation()

        camera.setListener(object : CameraPreview.ICameraCallback {
            override fun onGetFrame(data: ByteArray, width: Int, height: Int) {
                cameraRender!!.addFrame(data, width, height,
                        !Build.MODEL.equals("SM-G388F", true),
                        false, true)
            }
        })

        // Shader that crops the camera frame to a circle with a white border
        val names = arrayOfNulls<String>(0)
        val pars = FloatArray(0)
        cameraRender!!.mGLRender.setScaleMode(Player.SCALE_OUT)
        cameraRender!!.mGLRender.setShader("uniform float intensity;\n" +
                "\n" +
                "void mainImage(out vec4 fragColor, in vec2 fragCoord)\n" +
                "{\n" +
                "    vec2 uv = fragCoord.xy / iResolution.xy;\n" +
                "    float d = distance(uv, vec2(0.5, 0.5));\n" +
                "    if (d < 0.47) fragColor = tex2D(varTC); else if (d > 0.5) discard; else fragColor = vec4(1.0);\n" +
                "}", null, names, pars)

    }

    /**
     * Adds the camera sensor orientation to the display rotation in degrees and passes the sum as
     * is, e.g. a sensor at 270 with ROTATION_90 gives 360.
     */
    protected fun setFilterDisplayOrientation(){
        val cameraOrientation = currentOrientation
        cameraRender!!.mGLRender.setShaderOrientation(cameraOrientation)

        val cameraRotation = camera.getCameraOrientation()

        var displayRotation = 0

        when (cameraOrientation) {
            Surface.ROTATION_0 -> displayRotation = 0
            Surface.ROTATION_90 -> displayRotation = 90
            Surface.ROTATION_180 -> displayRotation = 180
            Surface.ROTATION_270 -> displayRotation = 270
        }

        val rotation = cameraRotation + displayRotation

        cameraRender!!.mGLRender.setRotation(rotation)
    }

    protected fun registerNetworkReceiver() {
        inetConnectionReceiver = object : BroadcastReceiver() {

            override fun onReceive(context: Context, intent: Intent) {
                // Wi-Fi or mobile counts as connected; any other status except not-connected
                // changes nothing.
                val status = NetworkUtil.getConnectivityStatus(context)
                if (status == NetworkUtil.TYPE_WIFI || status == NetworkUtil.TYPE_MOBILE) {

                    if (isDisconnected) {
                        WS.isConnectedToInternet = true
                        isDisconnected = false
                    }

                } else if (status == NetworkUtil.TYPE_NOT_CONNECTED) {

                    isDisconnected = true

                    WS.isConnectedToInternet = false

                    // A disconnect during a live stream stops it and resets the control view;
                    // without a stream only the flags change.
                    if (isStarted) {
                        stopStream()
                        controlView.onStopStream()

                        Toast.makeText(baseContext, getString(R.string.lost_conn), Toast.LENGTH_LONG).show()

                    }
                }
            }
        }

        // Listens for the connectivity broadcast; the receiver is unregistered in onDestroy.
        registerReceiver(inetConnectionReceiver, IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"))
    }

    /**
     * Of the FPS values only the failure count is kept, written to the health reporter on the UI
     * thread because the streamer calls this from its own thread.
     */
    fun onFPSCallback(cameraFPS: Long, filteredFPS: Long, encodedFPS: Long, failures: Int) {
        runOnUiThread(object : Runnable {
            override fun run() {
                healthReporter.setFailuresCount(failures)
            }
        })
    }

    /**
     * Enabling always reopens the camera and rebuilds the GL setup, even when the render is
     * already visible; the view and control state change only when the visibility actually flips.
     */
    fun setCameraEnabled(isEnabled: Boolean){
        if (isEnabled){
            camera.init(cameraCallback)
            initGLView()
            if(cameraRender!!.visibility == View.GONE) {
                cameraRender!!.visibility = View.VISIBLE
                avatar.visibility = View.INVISIBLE
                controlView.setCameraEnabled(true)
                setFilterDisplayOrientation()
            }
        } else if(!isEnabled){
            if(cameraRender!!.visibility == View.VISIBLE) {
                cameraRender!!.visibility = View.GONE
                avatar.visibility = View.VISIBLE
                controlView.setCameraEnabled(false)
                camera.releaseCamera()
            }
        }
    }

    /**
     * Hides the camera, avatar, tooltip and comments and turns both controls off, but releases no
     * camera resources.
     */
    fun removeCameraAndComments(){
        controlView.setCameraEnabled(false)
        controlView.setCommentsEnabled(false)

        setShowTooltip(false)

        cameraRender?.visibility = View.GONE
        avatar.visibility = View.GONE
        commentsView?.visibility = View.GONE
    }

    /**
     * The streamer takes a mute flag, so the enabled state is inverted before it is passed;
     * setScreenEnabled inverts the same way into a pause flag.
     */
    fun setMicEnabled(isEnabled: Boolean){
        mStreamer.setMuteSound(!isEnabled)
        controlView.setMicEnabled(isEnabled)
    }

    fun setScreenEnabled(isEnabled: Boolean){
        mStreamer.setStreamPaused(!isEnabled)
        controlView.setScreenEnabled(isEnabled)
    }

    /**
     * The overlay window type of the service's other windows lets the dialog appear from a
     * service with no activity.
     */
    fun showErrorDialog(message: String){
        val alertDialog = AlertDialog.Builder(this).create()
        val window = alertDialog.window
        window!!.setType(windowType)
        alertDialog.setMessage(message)
        alertDialog.setCancelable(true)
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "ОК", ShowErrorDialogClickListener)
        alertDialog.show()
    }

    /**
     * Posts to the handler made in init, so calling this before init throws on the lateinit field.
     */
    fun runOnUiThread(action: Runnable) {
        uiHandler.post(action)
    }

    /**
     * Removing first leaves only one pending hide, e.g. a call at 3 s moves the hide to 7 s
     * instead of letting the earlier one fire at 4 s.
     */
    fun restartControlViewHideTimer(){
        viewHideHandler.removeMessages(ViewHideHandler.MSG_HIDE_OVERLAY)
        viewHideHandler.sendEmptyMessageDelayed(ViewHideHandler.MSG_HIDE_OVERLAY, 4000)
    }

    /**
     * The GL render and the avatar are kept the same pixel size, so the camera and the placeholder
     * fill the same circle; reassigning the params triggers the new layout.
     */
    fun changeAvatarSize(dpSize: Int){
        val params = cameraRender!!.layoutParams
        params.width = dpToPx(dpSize)
        params.height = dpToPx(dpSize)

        val pAvatar = avatar.layoutParams
        pAvatar.width = dpToPx(dpSize)
        pAvatar.height = dpToPx(dpSize)

        cameraRender!!.layoutParams = params
        avatar.layoutParams = pAvatar
    }

    internal lateinit var permData: Intent
    internal var permResCode = 0
    internal lateinit var deepLinkIntent: Intent

    /**
     * The subclass decides whether a comments view exists. Closing hides it and turns comments off
     * in the controls, and dragging its header moves the window through onTouchComm.
     */
    protected open fun initComments(showComments: Boolean){

        commentsView = provideCommentsView()

        commentsView?.onCloseClickListener(View.OnClickListener {
            commentsView!!.visibility = View.GONE
            setCommentsEnabled(false)
        })

        commentsView?.setHeaderTouchListener(View.OnTouchListener { _, event -> onTouchComm(commentsView, event) })

        var params = WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                windowType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT
        )

        params.gravity = Gravity.TOP or Gravity.START
        params.width = dpToPx(240)
        params.height = dpToPx(270)
        // The window's right edge meets the screen's edge: on a 1080 px screen with xdpi 320, 240
        // dp is 480 px, so x is 600.
        params.x = resources.displayMetrics.widthPixels-dpToPx(240)
        params.y = dpToPx(90)
        commentsView?.elevation = 1f
        wm.addView(commentsView, params)

        // Re-add the camera layout so it stays above the comments window
        wm.removeView(cameraLayout)
        wm.addView(cameraLayout, cameraLayout!!.layoutParams)

        // The window is added even when hidden, so it can be shown later without adding it again.
        commentsView?.visibility = if (showComments) View.VISIBLE else View.GONE
    }

    /**
     * Uses the same drag arithmetic and shared fields as onTouch, but consumes ACTION_DOWN so the
     * header keeps receiving the move events; there is no tap detection here.
     */
    fun onTouchComm(commentsContainer: View?, event: MotionEvent) : Boolean{
        if (event.action == MotionEvent.ACTION_DOWN) {
            val x = event.rawX
            val y = event.rawY
            moving = false

            val location = IntArray(2)
            commentsContainer?.getLocationOnScreen(location)
            originalXPos = location[0]
            originalYPos = location[1]

            offsetX = originalXPos - x
            offsetY = originalYPos - y

            return true

        } else if (event.action == MotionEvent.ACTION_MOVE) {

            val topLeftLocationOnScreen = IntArray(2)
            topLeftView.getLocationOnScreen(topLeftLocationOnScreen)

            val x = event.rawX
            val y = event.rawY

            val params = commentsContainer?.layoutParams as WindowManager.LayoutParams

            var newX = (offsetX + x).toInt()
            var newY = (offsetY + y).toInt()

            if (Math.abs(newX - originalXPos) < 1 && Math.abs(newY - originalYPos) < 1 && !moving) {
                return false
            }

            params.x = newX - topLeftLocationOnScreen[0]
            params.y = newY - topLeftLocationOnScreen[1]

            wm.updateViewLayout(commentsContainer, params)
            moving = true
        } else if (event.action == MotionEvent.ACTION_UP) {
            return moving
        }
        return false
    }

    /**
     * Needs cameraLayout inflated; if it is null, every view handed to HudController is null.
     */
    fun initHUD(){

        hudController = HudController(
                baseContext,
                cameraLayout?.findViewById<LinearLayout>(R.id.hud),
                cameraLayout?.findViewById<TextView>(R.id.tvHudUsername),
                cameraLayout?.findViewById<TextView>(R.id.tvHudMessage),
                cameraLayout?.findViewById<ImageView>(R.id.ivHudSticker)
        )
    }

    fun startHud(){
        hudController.start()
    }

    fun stopHud(){
        hudController.stop()
    }

    /**
     * From API 26 on, app overlays must use TYPE_APPLICATION_OVERLAY; older versions use
     * TYPE_SYSTEM_ALERT. Every window and the error dialog take this type.
     */
    val windowType: Int
        get() = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
        } else {
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        }


    /**
     * Called once in initViews; the returned view is added as the top control bar.
     */
    protected abstract fun setControlView(): AbstractControlView

    abstract fun provideCommentsView(): AbstractCommentsView?

    companion object {
        // Process-wide flags: onStartCommand sets them and onDestroy clears them, so other code
        // can see whether a stream service is running and on which channel.
        var hasActiveStream = false
        var activeStreamChannel = ""
        // The id under which the service's foreground notification is posted.
        protected var NOTIFICATION_ID = 1
    }

    /**
     * Runs on the streamer's thread: marks the start for the health report, then opens the RTMP
     * URL. The outcome arrives through StreamEventCallback.
     */
    class StartStreamRunnable(private val service: AbstractOverlayService, private val url: String) : Runnable {
        override fun run() {
            service.healthReporter.setStartStreamTime(System.currentTimeMillis())
            service.mStreamer.startPublishing(url)
        }
    }

    /**
     * Moves streamer events to the UI thread. Failures are acted on only while the stream is
     * started, so a late event after a stop does nothing.
     */
    class StreamEventCallback(service: AbstractOverlayService) : Streamer.IEventCallback {
        private val ref = WeakReference(service)

        override fun onStreamEvent(event: Int, data: Int) {
            // Once the service has been collected, events are dropped.
            val service = ref.get() ?: return
            service.runOnUiThread(Runnable {
                when (event) {
                    Streamer.EVENT_CONNECTED -> if (service.isStarted) {
                        com.zenvatix.vkkast.tracker.TrackerEventHelper.sendStartStreamTrackerEvent()
                        service.onStreamStarted()
                    }
                    Streamer.EVENT_CONNECT_FAILED -> if (service.isStarted) {
                        service.stopStream()
                        service.controlView.onStopStream()
                        Toast.makeText(service, service.getString(R.string.lost_conn), Toast.LENGTH_LONG).show()
                    }
                    Streamer.EVENT_ENCODER_ERROR -> if (service.isStarted) {
                        // Encoder failures are handled by onGetStreamExceptionEvent through the
                        // bus, which also stops the stream.
                        EventBus.getDefault().post(StreamExceptionEvent())
                    }
                    Streamer.EVENT_CAPTURE_ERROR -> if (service.isStarted) {
                        service.stopStream()
                        service.controlView.onStopStream()
                        // The stream is stopped here, and the bus event then only shows the error
                        // toast.
                        EventBus.getDefault().post(PermissionErrorEvent())
                    }
                    // Desync is reported even when the stream is not started, but only once per
                    // service.
                    Streamer.EVENT_DESYNC -> if (!service.wasDesyncAlertShown) {
                        service.wasDesyncAlertShown = true
                        service.showErrorDialog(service.getString(R.string.stream_desync))
                    }
                }
            })
        }
    }

    /**
     * A stateless singleton shared by every error dialog; its only job is to dismiss the dialog.
     */
    object ShowErrorDialogClickListener : android.content.DialogInterface.OnClickListener {
        override fun onClick(dialog: android.content.DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }
}
