/*
 * Bridges a PlayerManager into React Native as a native FrameLayout view that JavaScript drives
 * with string commands and listens to through direct events. The manager builds one player and its
 * analytics tracker when it is constructed. createViewInstance inflates the canvas layout,
 * attaches the player from a Compose tree and collects the player's event and progress flows.
 * handleEvent and handleProgress turn those values into Events names and emit them with the canvas
 * id, or 0 when no canvas is held. Playback flags such as paused, autostart and seek live on the
 * manager, so every view it creates shares one player and the last created canvas.
 */
package se.norsazo.melodifestivalen

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.common.MapBuilder
import com.facebook.react.touch.JSResponderHandler
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.StateWrapper
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.nielsen.app.sdk.AppSdk

import org.json.JSONObject

import se.norsazo.datacollector.Tracker
import se.norsazo.datacollector.TrackerConfig
import se.norsazo.datacollector.TrackerConfigBuilder
import se.norsazo.player.PlayerManager
import se.norsazo.player.common.model.analytics.Event
import se.norsazo.player.common.model.state.ProgressState
import se.norsazo.player.common.model.tracks.MediaTrack
import se.norsazo.player.settings.AnalyticsSettings
import se.norsazo.player.settings.DittoEnvironment
import se.norsazo.player.settings.LoadControlSettings
import se.norsazo.player.settings.PlaybackParameterSettings
import se.norsazo.player.settings.PlayerManagerSettings
import se.norsazo.player.ui.screen.PlayerController
import se.norsazo.player.ui.screen.ProgressIndicators
import se.norsazo.player.ui.viewmodel.VideoControllerViewModel

import unnamed.VideoScreen

class SVTVideoPlayer(callerContext:ReactApplicationContext, val app: MainApplication): SimpleViewManager<FrameLayout>() {
  /**
   * Name returned by getName; inside the class this instance property is resolved ahead of the
   * companion constant of the same name, so React registers the manager under this value.
   */
  val REACT_CLASS = "SVTVideoPlayer"
  /**
   * createPlayer also assigns this field itself, so both assignments store the same object.
   */
  var playerManager: PlayerManager = createPlayer()
  var mVideoCanvasWrapper: View? = null
  private var mVideoCanvas: FrameLayout? = null
  /**
   * Set to -1 when a video is requested, and back to 0 when the player closes or the view is
   * dropped.
   */
  private var mCurrentVideoDuration = 0L
  private var mAutostart: Boolean = false
  private var isAttached: Boolean = false
  /**
   * Set by the seek command to whether playback was paused at that moment; the IsPlaying event
   * that pauses again clears it.
   */
  private var mSeekInProgress: Boolean = false
  /**
   * Fixed at true, so only mBlurOnPause decides whether the pause overlay is shown.
   */
  private val mWindowIsOpen = true
  var mCallerContext = callerContext
  /**
   * Assigned at the end of createViewInstance. Every emit in this class dereferences it with !!,
   * so no command or player event may arrive before a view has been created.
   */
  private var mEventEmitter: RCTEventEmitter? = null
  var rCallerContext:Context? = null
  private var playerControllerViewModel: VideoControllerViewModel? = null
  private var mShowControls = false
  private var mForceLive = false
  /**
   * Set by gotoDefaultTime so that the next IsReady event also resumes playback; that event clears
   * it.
   */
  private var loadingForLive = false
  private var mBlurOnPause = false;
  /**
   * True after stop, pause or a request without autoplay, and false after play. Read together with
   * mSeekInProgress to pause again after a seek.
   */
  private var mVideoIsPaused = false
  private var mLoadMuted = false;
  private var isInitialized = false
  private var window: Window? = null
  private var tracker: Tracker? = null



  // Stretches the resumed fragment's view and its children to fill the parent, once
  private val mLifecycleCallbacks = object : FragmentManager.FragmentLifecycleCallbacks() {
    override fun onFragmentResumed(fm: FragmentManager, f: Fragment) {
      Log.d("tag", "resumed")
      // isLayoutSet limits this to the first resumed fragment; destroy resets it, so the fragment
      // of the next view is stretched again.
      if (!isLayoutSet) {
        isLayoutSet = true
        val params = FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.MATCH_PARENT,
          FrameLayout.LayoutParams.MATCH_PARENT,
          Gravity.CENTER
        )
        val v = f.view

        if (v != null) {
          // The bounds are zeroed here, and setLayoutParams then requests a layout that sizes the
          // view from the MATCH_PARENT params.
          v.setTop(0)
          v.setLeft(0)
          v.setRight(0)
          v.setBottom(0)
          v.setLayoutParams(params)
        }

        try {
          // Casting a null view, or one that is not a ViewGroup, throws; both catches below
          // swallow that and the children are left alone.
          val vg = v as ViewGroup
          val childCount = vg.childCount

          // With no children the range 0..-1 is empty. Each child gets the same params instance as
          // its parent.
          for (i in 0..childCount - 1) {
            val child = vg.getChildAt(i)

            if (child != null) {
              child.layoutParams = params
            }
          }
        } catch ( e: ClassCastException) {

        } catch (e: NullPointerException) {

        }
      }
    }
  }


  private var mHostActivity: Activity? = null
  private var isLayoutSet = false


  init {
    // Read once at construction, so it is null if no activity is current at that moment; destroy
    // clears it.
    mHostActivity = mCallerContext.currentActivity
  }

  override fun createView(reactTag: Int, reactContext: ThemedReactContext, changedKeys: ReactStylesDiffMap?, stateWrapper: StateWrapper?, touchHandler: JSResponderHandler?): FrameLayout {
    Log.d("tag", "createview")
    val view = super.createView(reactTag, reactContext, changedKeys, stateWrapper, touchHandler)
    // super.createView calls createViewInstance, so the wrapper is looked up in the inflated
    // canvas. It stays null if that layout has no such id.
    mVideoCanvasWrapper = view.findViewById<View>(R.id.videocanvaswrapper)
    return view
  }

  /**
   * toString returns the JS name, so each entry serves directly as both the emitted event key and
   * its registration name.
   */
  enum class Events(private val mName: String) {
    EVENT_LOADED("onLoaded"),
    EVENT_LOADING("onLoading"),
    EVENT_BUFFERING("onBuffering"),
    EVENT_PLAYING("onPlaying"),
    EVENT_PAUSED("onPaused"),
    EVENT_SEEK("onSeek"),
    EVENT_END("onEnd"),
    EVENT_STOPPED("onStopped"),
    EVENT_ERROR("onError"),
    EVENT_POSITION_UPDATED("onPositionUpdated"),
    GO_FULLSCREEN("onFullscreenToggle"),
    EVENT_RESUME("onPlaybackResume"),
    EVENT_READY_FOR_DISPLAY("onReadyForDisplay");

    override fun toString(): String {
      return mName
    }
  }

  override fun receiveCommand(root: FrameLayout, commandId: String, args: ReadableArray?) {
    super.receiveCommand(root, commandId, args);

    Log.wtf("incoming receiveCommand", commandId )
    
    // Arguments are positional. playVideo takes the id, autoplay and showControls at 0–2, seek
    // takes a numeric string at 0 and setMute a boolean at 0. A null array or a missing argument
    // fails at the !! or the getter, and unknown command ids are ignored.
    when (commandId) {
      "playVideo" -> {
        val videoId = args?.getString(0);
        val autoplay = args?.getBoolean(1);
        val showControls = args?.getBoolean(2);
        playVideo(videoId!!, autoplay!!, showControls!!);
      }
      "seek" -> {
        // The string must parse as a Long, or toLong throws NumberFormatException. The resume
        // after seekTo starts playback, and a view that was paused is paused again on IsPlaying.
        val seek = args!!.getString(0).toLong();
        Log.d("palm", "seeking")
        mSeekInProgress = mVideoIsPaused
        playerManager.seekTo(seek);
        playerManager.resume();
      }
      "play" -> {
        playClicked();
      }
      "stop" -> {
        // Stop counts as paused, so a seek issued afterwards sets mSeekInProgress, and the
        // playback that seek triggers is paused again on IsPlaying.
        mVideoIsPaused = true;
        playerManager.stop();
      }
      "pause" -> {
        pauseClicked();
      }
      "setMute" -> {
        val mute = args!!.getBoolean(0)
        playerManager.setPlayerSettings(mute = mute)
      }
    }
  }

  @ReactMethod
  fun isMuted (promise: Promise) {
    // Reads the current settings snapshot and resolves { muted: true or false }; it never rejects.
    val muted = playerManager.settingsState.value.isMuted()
    val map = Arguments.createMap()
    map.putBoolean("muted", muted)
    promise.resolve(map)
  }

  @ReactMethod
  fun playVideo(videoId: String, autoplay: Boolean, showControls: Boolean,  seek: String = "0") {
    mAutostart = autoplay
    mShowControls = showControls
    // The canvas id is the event target. Before a view exists, or after destroy, the event goes to
    // id 0.
    val videoViewId: Int = mVideoCanvas?.id ?: 0
    val event: WritableMap = Arguments.createMap()
    event.putBoolean("ready", true)
    // Ready-for-display is emitted before anything is loaded; on the non-autoplay path loadVideo
    // emits it a second time.
    mEventEmitter!!.receiveEvent(
      videoViewId,
      Events.EVENT_READY_FOR_DISPLAY.toString(),
      event
    )

    if (mShowControls) addButtons(ShownVideoControlStatus(false, true, true, true))

    hideVideoPauseGraphics();
    mCurrentVideoDuration = -1;

    // Without autoplay the view counts as paused, which lets a later seek pause again after its
    // resume.
    if (!mAutostart) mVideoIsPaused = true;

    if (!mVideoCanvas!!.hasOnClickListeners() && mShowControls) {
      setVideoCanvasClickListener();
    }

    // Without autoplay the item is loaded with the parsed seek value (the default "0" gives 0L)
    // and waits for IsReady handling. With autoplay it goes straight to play, and the seek
    // argument is not used.
    if(!autoplay) {
      Log.d("palm", "loadvideo")
      loadVideo(videoId, seek.toLong());
    } else {
      playerManager.play(0, listOf(MediaTrack.OnDemand(svtId = videoId)))
    }
  }

  override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any>? {
    val builder: MapBuilder.Builder<String, Any> = MapBuilder.builder()

    // Maps each of the 13 entries to itself as registration name, e.g. onLoaded to {
    // registrationName: onLoaded }, so JS props match the emitted names.
    for (event in Events.entries) {
      builder.put(event.toString(), MapBuilder.of("registrationName", event.toString()))
    }

    return builder.build()
  }

  fun createPlayer():PlayerManager {
    // The tracker is built only when none is held. Its server URL comes from the
    // ANALYTICS_URL_PROPERTY system property, and the built-in default applies when that property
    // is unset.
    if(tracker == null) {
      val trackerConfig = TrackerConfigBuilder(app)
        .setServerBaseUrl(System.getProperty(ANALYTICS_URL_PROPERTY, "https://analytics.example"))
        .setProduct("ovrigt", "mello", "0.4")
        .setLogging(true, TrackerConfig.LOG_LEVEL_DEBUG)
        .enableLifecycleEvents(false)
        .build()

      tracker = Tracker(trackerConfig)
    }

    // The init callback only logs. Statuses 2000, 2001 and 2002 get labels, and any other status
    // is logged with its message.
    val appSdk = AppSdk(app, JSONObject()
      .put("appid", "YOUR_APP_ID")
      .put("appversion", "9.8.8")
      .put("appname", "Melodifestivalen"),
    { _, status, message ->
      val statusString = when (status) {
        2000 -> "Initialized"
        2001 -> "Started"
        2002 -> "Shutdown"
        else -> "Unknown, $status $message"
      }
      Log.d("AppSdkInit", statusString)
    })

    val analyticsSettings = AnalyticsSettings(
              tracker,
              appSdk, null, tracker?.clientId)


    // All three LoadControlSettings buffer thresholds are zero. The analytics settings carry the
    // tracker and its client id, and both are null if no tracker exists.
    val playerSettings = PlayerManagerSettings.Builder()
      .setPlaybackParameters(
        PlaybackParameterSettings(
          dittoEnvironment = DittoEnvironment.production,
          videoApiUserAgent = "Melodifestivalen/android/9.8.8/60355"
        )
      )
      .setLoadControlSettings(LoadControlSettings(minBufferMs = 0, bufferForPlaybackMs = 0, bufferForPlaybackAfterRebufferMs = 0))
      .setAnalyticsSettings(analyticsSettings).build()
    // Assigns the field as well as returning it, so a second call replaces the player used by
    // every later command.
    playerManager = PlayerManager(playerSettings);
    return playerManager;
  }

  fun getVideoHeight(): Int {
    var height: Int = 0

    // Portrait derives a 16:9 height from the screen width, while landscape uses the full screen
    // height.
    if (isPortraitOrientation()) {
      height = getPortraitVideoPlayerHeight()
    } else {
      height = getLandscapeVideoPlayerHeight()
    }

    return height
  }
  private fun getPortraitVideoPlayerHeight(): Int {
    var displayMetrics = DisplayMetrics()

    // Needs a current activity; the !! throws when there is none, and the same holds for the
    // landscape case.
    mCallerContext.currentActivity!!.windowManager.defaultDisplay.getMetrics(displayMetrics);
    val screenWidth = displayMetrics.widthPixels;

    // E.g. a width of 1080 gives 1080 × 0.5625 = 607.5, which rounds to 608.
    return Math.round((screenWidth.toDouble() * 0.5625).toFloat()) // 16:9 ratio
  }

  private fun getLandscapeVideoPlayerHeight(): Int {
    var displayMetrics = DisplayMetrics()

    mCallerContext.currentActivity!!.windowManager.defaultDisplay.getMetrics(displayMetrics)
    val screenHeight = displayMetrics.heightPixels

    return screenHeight
  }

  private fun isPortraitOrientation(): Boolean {
    // Any orientation other than portrait, including undefined, counts as landscape.
    val orientation = mCallerContext.getResources().getConfiguration().orientation;

    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
      return true
    } else {
      return false
    }
  }

  /**
   * Emits onPaused at once with the canvas id; handleEvent emits onPaused again if the player then
   * reports IsPaused.
   */
  fun pauseClicked() {
    mVideoIsPaused = true;
    playerManager.pause();
    val videoViewId: Int = mVideoCanvas?.id ?: 0
    val event: WritableMap = Arguments.createMap()
    event.putBoolean("paused", true)
    mEventEmitter!!.receiveEvent(
      videoViewId,
      Events.EVENT_PAUSED.toString(),
      event
    )
   }

  fun playClicked() {
    mVideoIsPaused = false;
    Log.d("palm", "play..")
    // Play goes through gotoDefaultTime only when live is forced and the current item is live or
    // simulcast; every other case resumes directly.
    if(!mForceLive || !isLiveOrSimulcast()){
      playerManager.resume();
    } else {
      gotoDefaultTime();
    }
  }

  private fun isLiveOrSimulcast() : Boolean {
    // Reads the player state snapshot at call time.
    return playerManager.playerState.value.currentMediaItem().isSimulcast() || playerManager.playerState.value.currentMediaItem().isMediaLive()
  }

  private fun gotoDefaultTime() {
    // The flag makes the next IsReady event resume playback as well, and that event clears it.
    loadingForLive = true;
    playerManager.resume();
  }

  private fun closeVideoPlayer(byUser:Boolean, animateTransitions:Boolean) {
    // Removes the canvas click handler and resets the init and duration state.
    mVideoCanvas?.setOnClickListener(null);
    clearButtons();
    isInitialized = false;
    mCurrentVideoDuration = 0 ;

  }

  /**
   * Requires a canvas that holds blurred_view. With no canvas the !! throws, and a missing view
   * fails the cast.
   */
  private fun hideVideoPauseGraphics() {
    (mVideoCanvas!!.findViewById<View>(R.id.blurred_view) as ImageView).visibility = View.GONE;
  }

  private fun displayVideoPauseGraphics() {
    val blurredView = mVideoCanvas!!.findViewById<View>(R.id.blurred_view) as ImageView
    blurredView.visibility = View.VISIBLE;
    val params = blurredView.layoutParams;
    // The overlay height follows getVideoHeight, e.g. 608 px on a portrait screen 1080 px wide;
    // requestLayout applies the changed params.
    params.height = getVideoHeight()
    blurredView.requestLayout();
  }

  private fun loadVideo(videoId: String, seek: Long = 0L) {
      // handleEvent's IsReady branch resumes this item only when mAutostart or loadingForLive is
      // set.
      playerManager.load(0, listOf(MediaTrack.OnDemand(svtId = videoId)), seek)
      val videoViewId: Int = mVideoCanvas?.id ?: 0
      val event: WritableMap = Arguments.createMap()
      event.putBoolean("ready", true)
      mEventEmitter!!.receiveEvent(
        videoViewId,
        Events.EVENT_READY_FOR_DISPLAY.toString(),
        event
      )
  }

  private fun addButtons(shownControls:ShownVideoControlStatus) {

  }

  private fun clearButtons() {

  }

  override fun onDropViewInstance(view: FrameLayout) {
    Log.d("tag", "DROP INSTANCE");
    // Stops playback before the references are cleared. destroy nulls the canvas, so any later
    // emit targets id 0.
    playerManager.stop();
    closeVideoPlayer(false, false);
    destroy();
    mCurrentVideoDuration = 0
    super.onDropViewInstance(view)
  }

  fun destroy() {
    mHostActivity = null
    mVideoCanvas = null
    isLayoutSet = false;
    isInitialized = false;
  }

  private fun setVideoCanvasClickListener() {

  }

  public fun handleProgress(progress: ProgressState) {
    val videoViewId: Int = mVideoCanvas?.id ?: 0
    val event: WritableMap = Arguments.createMap()
    // Position is sent in milliseconds as a double, e.g. 12500 ms as 12500.0. With no media it
    // reports 0.0, and any other state emits nothing.
    if(progress is ProgressState.WithMedia) {
      event.putDouble("currentPosition", progress.progressMillis().toDouble())
      mEventEmitter!!.receiveEvent(
        videoViewId,
        Events.EVENT_POSITION_UPDATED.toString(),
        event
      )
    }
    else if(progress is ProgressState.NoMedia) {
      event.putDouble("currentPosition", 0.toDouble())
      mEventEmitter!!.receiveEvent(
        videoViewId,
        Events.EVENT_POSITION_UPDATED.toString(),
        event
      )
    }
  }

  fun handleEvent(event: Event) {
    val videoViewId: Int = mVideoCanvas?.id ?: 0
    val eventData: WritableMap = Arguments.createMap();
    when (event) {
      is Event.IsReady -> {
        Log.d("palm", "loaded")
        eventData.putBoolean("loaded", true)
        mEventEmitter!!.receiveEvent(videoViewId, Events.EVENT_LOADED.toString(), eventData)
        // Both branches resume and clear loadingForLive, so a pending live reload resumes even
        // without autostart.
        if (loadingForLive) {
          loadingForLive = false;
          playerManager.resume();
        } else if (mAutostart) {
          loadingForLive = false;
          playerManager.resume();
        }
        if (mLoadMuted) {
          playerManager.setPlayerSettings(mute = true)
        }
      }

      is Event.IsPlaying -> {
        eventData.putBoolean("playing", true)
        mEventEmitter!!.receiveEvent(videoViewId, Events.EVENT_PLAYING.toString(), eventData)

        // E.g. paused, then seek: mSeekInProgress becomes true, the resume triggers IsPlaying, and
        // this branch pauses and clears the flag. The view stays paused at the new position, and
        // the overlay is not hidden in that case.
        if (mVideoIsPaused && mSeekInProgress) {
          mSeekInProgress = false
          playerManager.pause()
        } else if (mBlurOnPause) {
          hideVideoPauseGraphics()
        }
      }

      is Event.IsPaused -> {
        eventData.putBoolean("paused", true)
        Log.d("tag", "Paused");
        mEventEmitter!!.receiveEvent(videoViewId, Events.EVENT_PAUSED.toString(), eventData)

        // The overlay appears only while mBlurOnPause is set.
        if (mBlurOnPause && mWindowIsOpen) {
          displayVideoPauseGraphics()
        }
      }

      is Event.PlaybackEnded -> {
        eventData.putBoolean("ended", true)
        mEventEmitter!!.receiveEvent(videoViewId, Events.EVENT_END.toString(), eventData)
      }

      is Event.PlayerError -> {
        // PlayerError and LoadError send the same fixed Swedish text under the key Error, so JS
        // receives identical data for both.
        eventData.putString("Error", "Fel har inträffat")
        mEventEmitter!!.receiveEvent(videoViewId, Events.EVENT_ERROR.toString(), eventData)
      }

      is Event.LoadError -> {
        eventData.putString("Error", "Fel har inträffat")
        mEventEmitter!!.receiveEvent(videoViewId, Events.EVENT_ERROR.toString(), eventData)
      }
      is Event.BufferingStopped -> {
        // BufferingStopped and MetaDataUpdated return without emitting, and any other unmatched
        // event is ignored too.
        return
      }
      is Event.MetaDataUpdated -> {
        return
        }
      else -> {}
      }
    }


  override fun getName(): String {
    return REACT_CLASS
  }
     override fun createViewInstance(reactContext: ThemedReactContext): FrameLayout {
       Log.wtf ("tag", "CREATED")
    FrameLayout(reactContext)
    // Requires a current activity, and the view model lookup below also requires it to be an
    // AppCompatActivity.
    window = reactContext.currentActivity!!.window
    rCallerContext = reactContext.baseContext

    val composeView: ComposeView

         // The view model is scoped to the activity, so every view created in it shares one
         // controller state.
         playerControllerViewModel = ViewModelProvider(reactContext.currentActivity as AppCompatActivity).get<VideoControllerViewModel>(VideoControllerViewModel::class.java)


         // Inflated without a parent. The canvas becomes mVideoCanvas and supplies both the event
         // target id and the blurred_view overlay.
         val canvas = (LayoutInflater.from(rCallerContext).inflate(R.layout.canvas, null) as FrameLayout)
         mVideoCanvas = canvas;

         composeView = canvas.findViewById(R.id.composeview)
         composeView.setContent {
           val context = LocalContext.current
           val current = LocalViewModelStoreOwner.current ?: error("not null")

           // Each LaunchedEffect(Unit) runs once each time this content enters composition and is
           // cancelled when it leaves. attach is skipped while isAttached is true, and the two
           // callbacks set and clear that flag.
           LaunchedEffect(Unit) {
             if(!isAttached) {
               playerManager.attach(context, null, {
                 isAttached = true
               }, { isAttached = false })
             }
           }
           // Player events and progress are collected for as long as the composition lives, and
           // forwarded to handleEvent and handleProgress.
           LaunchedEffect(Unit){
             playerManager.eventState.collect{event -> handleEvent(event)}
           }
           LaunchedEffect(Unit) {
             playerManager.progressState.collect{progress ->
               handleProgress(progress)
             }
           }
           // Re-provides the owner read above; composition fails with an error if there is none.
           CompositionLocalProvider(LocalViewModelStoreOwner provides current) {
             VideoScreen(
               player = playerManager,
               controller = {
                 PlayerController(
                   player = playerManager,
                   onBackButtonClick = {},
                   topBar = {
                     val alpha by animateFloatAsState(if ((playerControllerViewModel!!.state.collectAsState().value).controllerVisibility) 1F else 0F)
                     Image(
                       painter = painterResource(id = R.drawable.icon_fullscreen),
                       contentDescription = "fullscreen",
                       modifier = Modifier
                         .padding(15.dp)
                         .alpha(alpha)
                         .clickable {
                           // A tap only emits onFullscreenToggle with goFullscreen true. The
                           // icon's alpha animates between 1 and 0 with controllerVisibility.
                           val videoViewId: Int = mVideoCanvas?.id ?: 0
                           val event: WritableMap = Arguments.createMap()
                           event.putBoolean("goFullscreen", true)
                           mEventEmitter!!.receiveEvent(
                             videoViewId,
                             Events.GO_FULLSCREEN.toString(),
                             event
                           )
                         }
                     )
                   },
                   progressView = {
                     val playerState = playerManager.playerState.collectAsState().value;
                     if(playerState.hasStarted() && !playerState.hasError) {
                       // The indicators show only once playback has started and no error is set.
                       Column(
                         Modifier
                           .fillMaxWidth()
                           .align(alignment = Alignment.BottomCenter),
                         verticalArrangement = Arrangement.Top,
                         horizontalAlignment = Alignment.Start
                       ) {
                         ProgressIndicators(
                             player = playerManager,
                             videoControllerViewModel = playerControllerViewModel!!,
                           )
                       }
                     }
                   }
                 )
               }
             )
           }
         }
    mEventEmitter = reactContext.getJSModule(RCTEventEmitter::class.java);
    return mVideoCanvas as FrameLayout;
  }

  companion object {
    const val REACT_CLASS = "SVideoViewManager"
    const val REACT_COMMAND_CREATE = 1
    /** The setting that points the analytics collector's URL elsewhere. */
    const val ANALYTICS_URL_PROPERTY = "se.norsazo.melodifestivalen.analyticsUrl"
  }
}
