/*
 * Feeds app events and video events to a connector, with session state kept by a SessionHandler
 * that reports back through a Dispatcher into onSessionEvent on the calling thread. The product,
 * client and referrer models sit in volatile fields that are replaced whole. trackView swaps the
 * product, session events and setActiveUserToken swap the client, and activity creation swaps the
 * referrer. Every track call first updates the session, then builds the event from the current
 * models, and then either logs it in dry-run mode or passes it on. With lifecycle events enabled,
 * a count of started activities drives the foreground and background updates.
 */
package se.norsazo.datacollector

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.time.Instant
import se.norsazo.data.model.Content
import se.norsazo.data.model.VideoEvent
import se.norsazo.datacollector.connector.BatchingAndPersistingConnector
import se.norsazo.datacollector.connector.Connector
import se.norsazo.datacollector.connector.OkHttp
import se.norsazo.datacollector.connector.SimpleConnector
import se.norsazo.datacollector.events.Dispatcher
import se.norsazo.datacollector.events.NewSessionEvent
import se.norsazo.datacollector.events.SessionEndedEvent
import se.norsazo.datacollector.events.SessionRestoredEvent
import se.norsazo.datacollector.model.Client
import se.norsazo.datacollector.model.Device
import se.norsazo.datacollector.model.Preferences
import se.norsazo.datacollector.model.Product
import se.norsazo.datacollector.session.SessionHandler
import se.norsazo.datacollector.utils.Logger
import se.norsazo.datacollector.utils.ReferrerHandler
import se.norsazo.datacollector.utils.SystemTime
import se.norsazo.datacollector.utils.TimeSource

/**
 * Builds events from the config's product, this install's client and the current session, and hands
 * them to the connector: sent at once when batching is disabled, else persisted and uploaded by
 * WorkManager. Video events are always sent at once.
 */
class Tracker internal constructor(val config: TrackerConfig, private val timeSource: TimeSource) {

    /**
     * Uses the system clock; the internal constructor takes any TimeSource, so event times and
     * session timing can run on a controlled clock.
     */
    constructor(config: TrackerConfig) : this(config, SystemTime())

    /**
     * Public, so other parts can log with the same level, remote logger and debug flag as the
     * tracker.
     */
    val log = Logger(config.logLevel, config.remoteLogger, config.debug)
    private val preferences = Preferences(config.context)
    private val device = Device(config, preferences)
    private val product = Product(config, log)
    private val client = Client(preferences)
    private val referrerHandler = ReferrerHandler()

    /**
     * Volatile because track calls and activity callbacks may run on different threads; each
     * change assigns a new model, so a reader sees either the old one or the new one whole.
     */
    @Volatile
    private var productModel = product.getModel()
    @Volatile
    private var clientModel = client.getModel(device.model, userId = config.activeUserToken)
    @Volatile
    private var referrer: se.norsazo.data.model.Referrer? = null

    /**
     * The Dispatcher calls onSessionEvent synchronously, so session events are handled before
     * sessionUpdate returns to its caller.
     */
    private val sessionHandler = SessionHandler(preferences, Dispatcher(::onSessionEvent), log, config.sessionLength, timeSource)
    private val connector: Connector

    /**
     * Read from preferences on each access, not cached.
     */
    val clientId: String?
        get() = preferences.getClientId()

    init {
        // Set before the connector is built, because the batching connector is given this name and
        // OkHttp.client puts it in the headers of every client it builds from then on. A missing
        // product model gives an empty name.
        OkHttp.productName = productModel?.name ?: ""
        connector = if (config.disableBatching) {
            SimpleConnector(config.serverBaseUrl, log)
        } else {
            // Given the app cache directory as cacheRoot; init runs at once, so the connector is
            // ready before the session update below can send anything.
            BatchingAndPersistingConnector(
                config.serverBaseUrl, cacheRoot = config.context.cacheDir, productName = OkHttp.productName,
                logger = log, context = config.context
            ).also { it.init() }
        }
        log.debug(TAG, "created with $config")
        // Registration needs the Application. If applicationContext is not one, no callbacks run,
        // so neither foreground/background updates nor referrers from intents reach the tracker.
        if (config.enableLifecycleEvents) {
            (config.context.applicationContext as? Application)?.registerActivityLifecycleCallbacks(LifecycleCallbacks())
        }
        // Issued last, once the connector and models are set, because the session events it may
        // post lead into send and updateSession.
        sessionHandler.sessionUpdate(InternalConstants.Event.Init)
    }

    fun setActiveUserToken(token: String) {
        config.activeUserToken = token
        // Both copies are kept in step: config.activeUserToken feeds video events and later
        // session rebuilds, and clientModel feeds the next app events.
        clientModel = client.updateUserId(clientModel, token)
    }

    fun trackClick(name: String, contentId: String?, contentType: String?, vararg eventValues: CustomEventValue) =
        send("click", name, contentId, contentType, eventValues, InternalConstants.Event.Track)

    fun trackNonInteractive(name: String, vararg eventValues: CustomEventValue) =
        send("non-interactive", name, null, null, eventValues, InternalConstants.Event.NonInteractive)

    /**
     * Moves the product to the new view; without prevViewId/prevViewType the view it was on becomes the previous one.
     */
    fun trackView(
        name: String,
        contentId: String?,
        contentType: String?,
        viewId: String,
        viewType: String,
        prevViewId: String? = null,
        prevViewType: String? = null,
        vararg eventValues: CustomEventValue
    ) {
        // Replaced before send, so this view event already carries the new view.
        productModel = product.getModel(productModel, viewId, viewType, prevViewId, prevViewType)
        send("view", name, contentId, contentType, eventValues, InternalConstants.Event.Track)
    }

    fun track(type: String, name: String, contentId: String?, contentType: String?, vararg eventValues: CustomEventValue) =
        send(type, name, contentId, contentType, eventValues, InternalConstants.Event.Track)

    fun trackVideoStartOrCompletion(name: String, contentId: String, contentType: String?, vararg eventValues: CustomEventValue) =
        send("video", name, contentId, contentType, eventValues, InternalConstants.Event.Track)

    /**
     * Keeps the session alive; a heartbeat event goes out only when none was sent for a while.
     */
    fun heartbeat() {
        sessionHandler.sessionUpdate(InternalConstants.Event.KeepAlive)
        // A null session counts as no pending heartbeat, so nothing is sent.
        if (sessionHandler.session?.pendingHeartbeat() == true) {
            send("heartbeat", "heartbeat", null, null, emptyArray(), InternalConstants.Event.Track)
        }
    }

    fun trackVideo(
        type: VideoEventType,
        subtype: VideoEventSubType?,
        currentPosition: Long,
        playbackId: String,
        contentId: String,
        isLive: Boolean,
        vararg eventValues: CustomEventValue
    ) {
        // Video events use a KeepAlive update rather than Track. They carry only the product name,
        // platform, user token and client id, not the client, product or referrer models, and a
        // null subtype is sent as an empty string.
        sessionHandler.sessionUpdate(InternalConstants.Event.KeepAlive)
        val event = VideoEvent.Builder()
            .time(Instant.ofEpochMilli(timeSource.currentTimeMillis()))
            .type(type.value)
            .subtype(subtype?.value ?: "")
            .productName(productModel?.name ?: "")
            .productPlatform(config.productPlatform)
            .userId(config.activeUserToken)
            .clientId(preferences.getClientId())
            .playbackId(playbackId)
            .contentId(contentId)
            .currentPosition(currentPosition)
            .isLive(isLive)
            .eventValues(eventValues.map { it.toProto() })
            .build()
        if (config.dryRun) log.debug(TAG, "dry run: $event") else connector.sendVideoEvent(event)
    }

    private fun send(
        type: String,
        name: String,
        contentId: String?,
        contentType: String?,
        eventValues: Array<out CustomEventValue>,
        sessionEvent: InternalConstants.Event?
    ) {
        // Evaluated first, so an event that starts a new session already carries its count. Null
        // for what the session handler posts itself while it updates.
        sessionEvent?.let { sessionHandler.sessionUpdate(it) }
        // Reads the models as they stand after the session update above; referrer stays null until
        // an activity with a referrer extra is created.
        val builder = se.norsazo.data.model.Event.Builder()
            .time(Instant.ofEpochMilli(timeSource.currentTimeMillis()))
            .type(type)
            .name(name)
            .client(clientModel)
            .product(productModel)
            .eventValues(eventValues.map { it.toProto() })
            .referrer(referrer)
        // Content is attached only if either part is known, and the missing part is sent empty:
        // contentId "42" with no type gives Content(id "42", type "").
        if (contentId != null || contentType != null) {
            builder.content(Content.Builder().id(contentId ?: "").type(contentType ?: "").build())
        }
        val event = builder.build()
        // In dry-run mode the event is only logged at debug level and never reaches the connector.
        if (config.dryRun) log.debug(TAG, "dry run: $event") else connector.sendEvent(event)
    }

    private fun onSessionEvent(event: se.norsazo.datacollector.events.Event) {
        log.debug(TAG, "session event $event")
        // Only new and restored sessions change the client model. An ended session goes out as an
        // event named by its typeName, with s_t, the session length, and s_bg_t, its time in
        // background, as numeric values. in_background, in_foreground and snapshot requests are
        // only logged here.
        when (event) {
            is NewSessionEvent -> updateSession(event.sessionNumber, event.minutesSinceLastSession)
            is SessionRestoredEvent -> updateSession(event.sessionNumber, event.minutesSinceLastSession)
            is SessionEndedEvent -> send(
                event.typeName, event.typeName, null, null,
                arrayOf(
                    CustomEventValue("s_t", numericValue = event.session.sessionLength().toDouble()),
                    CustomEventValue("s_bg_t", numericValue = event.timeInBackground.toDouble())
                ),
                null
            )
            else -> {}
        }
    }

    private fun updateSession(sessionNumber: Int, minutesSinceLastSession: Long) {
        // Rebuilds the client model from the device, the reported session number and gap, and the
        // current user token, so a token set earlier survives the session change.
        clientModel = client.getModel(device.model, sessionNumber, minutesSinceLastSession, userId = config.activeUserToken)
    }

    private inner class LifecycleCallbacks : Application.ActivityLifecycleCallbacks {
        /**
         * Counts activities between onStart and onStop, and only the 0-to-1 and 1-to-0 steps
         * update the session. Moving from activity A to B starts B (count 2) before A stops (count
         * 1), so switching screens sends no background update.
         */
        private var started = 0

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            // Only an intent that carries a referrer replaces it; other activities leave the last
            // one in place.
            referrerHandler.getReferrer(activity)?.let { referrer = referrerHandler.convertTo(it) }
        }

        override fun onActivityStarted(activity: Activity) {
            if (started++ == 0) sessionHandler.sessionUpdate(InternalConstants.Event.InForeground)
        }

        override fun onActivityStopped(activity: Activity) {
            if (--started == 0) sessionHandler.sessionUpdate(InternalConstants.Event.InBackground)
        }

        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    companion object {
        private const val TAG = "Tracker"
    }
}
