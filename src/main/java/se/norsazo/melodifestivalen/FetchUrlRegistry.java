/*
 * Declares a callback-style lookup that resolves a video id to a URL, reporting either the URL or
 * a VideoLookupException that keeps the id that failed.
 */
package se.norsazo.melodifestivalen;

public interface FetchUrlRegistry {

    void lookup(final String videoId, final Result result);

    interface Result {
        void onResult(String videoUrl);

        void onError(VideoLookupException exception);
    }


    class VideoLookupException extends RuntimeException {
        String videoId;

        /**
         * Set only by the id-only constructor. Otherwise it stays null and getMessage falls back
         * to the superclass message, which the cause-wrapping constructor derives from the cause.
         */
        String message = null;

        public VideoLookupException(String message, String videoId) {
            super(message);
            this.videoId = videoId;
        }

        public VideoLookupException(Exception exception, String videoId) {
            super(exception);
            this.videoId = videoId;
        }

        public VideoLookupException(String videoId) {
            this.videoId = videoId;
            this.message = "No supported video format found for: " + this.videoId;
        }

        @Override
        public String getMessage() {
            return message == null ? super.getMessage() : message;
        }

        public String getVideoId() {
            return videoId;
        }
    }
}
