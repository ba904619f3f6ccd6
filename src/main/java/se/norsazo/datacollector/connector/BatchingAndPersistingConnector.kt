/*
 * Each event is encoded and written to its own file in a cache folder under cacheRoot by a
 * background IO coroutine, and then an upload job is scheduled with WorkManager. The first event
 * after a reset schedules a job delayed by intervalInSecs. Reaching batchSize events, or a later
 * event arriving more than that interval after the first one, resets the count and replaces that
 * job with an immediate one. init creates the folder that sendEvent writes into and cancels upload
 * jobs left from earlier runs.
 */
package se.norsazo.datacollector.connector

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.io.File
import java.util.Random
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import se.norsazo.data.model.Event
import se.norsazo.datacollector.utils.Logger

/**
 * Batches events, persist them if offline, tries to upload by schedules background upload jobs (5
 * events or after 30 seconds, whatever comes first)
 */
class BatchingAndPersistingConnector
constructor(
    baseUrl: String,
    private val batchSize: Int = 5,
    private val intervalInSecs: Int = 30,
    val cacheRoot: File,
    val productName: String,
    logger: Logger,
    private val context: Context
) : Connector(baseUrl, logger) {

  // Counts events since the last reset to 0, which happens only when an immediate job is queued; a
  // value of 1 means a delayed job was just queued.
  private var counter = 0
  // Time of the event that queued the delayed job, used to measure the timeout.
  private var lastScheduledTimestamp = 0L
  private val timeoutInMillis = intervalInSecs * 1000
  // Appended to each file name so that two events written in the same millisecond are unlikely to
  // share a name.
  private val suffix = Random()
  // A fair lock, so waiting coroutines take it roughly in arrival order; it guards the counter,
  // the timestamp and the file write together.
  private val lock = ReentrantLock(true)

  // Upload jobs run only while a network connection is available.
  private val constraints =
      Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

  private val cache = File(cacheRoot, FILES_ROOT_FOLDER_NAME)

  // Returns false instead of throwing if creating the folder or the WorkManager call fails.
  fun init(): Boolean {
    return try {
      if (!cache.exists()) {
        cache.mkdir()
      }
      // Cancel any pending upload work
      WorkManager.getInstance(context).cancelAllWorkByTag(EventsUploaderWorker.TAG)
      true
    } catch (e: Exception) {
      log.error(TAG, "failed to init", e)
      false
    }
  }

  // Returns at once; the write and the scheduling run on the IO dispatcher.
  override fun sendEvent(event: Event) {
    GlobalScope.launch(Dispatchers.IO) {
      try {
        lock.lock()
        val timeSent = System.currentTimeMillis()
        File(cache, "$timeSent-${suffix.nextInt()}").writeBytes(Event.ADAPTER.encode(event))
        counter += 1

        // With the defaults, event 1 at t=0 queues a job 30 s out and events 2–4 inside 30 s only
        // add files. Event 5 reaches batchSize, resets the counter and queues an immediate job. An
        // event at t=31 s with the counter at 2 triggers it too.
        if (counter == 1) {
          scheduleWork(intervalInSecs.toLong(), TimeUnit.SECONDS)
          lastScheduledTimestamp = timeSent
        } else if (counter >= batchSize ||
            counter > 1 && timeSent - lastScheduledTimestamp > timeoutInMillis) {
          counter = 0
          scheduleWork()
        }
      } finally {
        lock.unlock()
      }
    }
  }

  // The worker receives the events URL, the cache path and the product name, and on retry backs
  // off exponentially starting from 10 s.
  private fun scheduleWork(delay: Long = 0L, timeUnit: TimeUnit = TimeUnit.SECONDS) {
    val uploadWork =
        OneTimeWorkRequest.Builder(EventsUploaderWorker::class.java)
            .setInputData(
                Data.Builder()
                    .putString(EventsUploaderWorker.URL, url)
                    .putString(EventsUploaderWorker.CACHE_ABSOLUTE_PATH_KEY, cache.absolutePath)
                    .putString(EventsUploaderWorker.PRODUCT_NAME, productName)
                    .build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10L, TimeUnit.SECONDS)
            .setConstraints(constraints)
            .addTag(EventsUploaderWorker.TAG)

    if (delay > 0L) {
      uploadWork.setInitialDelay(delay, timeUnit)
    }

    // REPLACE cancels any pending job under the same unique name, so only the latest request stays
    // queued.
    WorkManager.getInstance(context)
        .beginUniqueWork(EventsUploaderWorker.TAG, ExistingWorkPolicy.REPLACE, uploadWork.build())
        .enqueue()
  }

  companion object {
    private const val TAG = "BatchingAndPersistingConnector"
    /**
     * Subfolder under cacheRoot holding one file per event; the worker reads every file in it.
     */
    const val FILES_ROOT_FOLDER_NAME = "e0cfb5df"
  }
}
