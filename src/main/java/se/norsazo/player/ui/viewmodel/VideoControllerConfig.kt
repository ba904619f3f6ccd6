/*
 * Holds the video controller's auto-hide timeout and whether the controller is shown at start, and
 * lets the pair be saved to and restored from an Android Parcel. writeToParcel writes the Long and
 * then an Int flag, and CREATOR reads them back in that same order, so the two must be changed
 * together.
 */
package se.norsazo.player.ui.viewmodel

import android.os.Parcel
import android.os.Parcelable

data class VideoControllerConfig(
    val controllerVisibilityTimeout: Long = DEFAULT_CONTROLLER_TIMEOUT,
    val controllerVisibilityOnStart: Boolean = false
) : Parcelable {
    companion object {
        private const val DEFAULT_CONTROLLER_TIMEOUT = 3_000L
        private const val SCREEN_READER_CONTROLLER_TIMEOUT = 30_000L

        const val SAVED_STATE_KEY: String = "controllerConfiguration"
        const val SAVED_STATE_KEY_PIP: String = "isInPictureInPictureMode"

        @JvmField
        val CREATOR: Parcelable.Creator<VideoControllerConfig> =
            object : Parcelable.Creator<VideoControllerConfig> {
                override fun createFromParcel(parcel: Parcel): VideoControllerConfig {
                    return VideoControllerConfig(
                        controllerVisibilityTimeout = parcel.readLong(),
                        controllerVisibilityOnStart = parcel.readInt() != 0
                    )
                }

                override fun newArray(size: Int): Array<VideoControllerConfig?> {
                    return arrayOfNulls(size)
                }

            }
    }

    /**
     * Zero means the parcel holds no special objects such as file descriptors.
     */
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(controllerVisibilityTimeout)
        parcel.writeInt(if (controllerVisibilityOnStart) 1 else 0)
    }
}
