/*
 * An immutable value built through its nested Builder: each setter stores one tag and returns the
 * builder for chaining, and build copies the six strings into final fields. Tags stay as the
 * strings the reader gave, so year and duration are text, not numbers. empty() always returns one
 * shared instance with no tags set.
 */
package com.mivorio.dev624199.app677722;

/**
 * The tags read from a track. A tag the track does not have is null.
 */
public final class TrackInfo {
    /**
     * Built once when the class loads; every call to empty() returns this same object.
     */
    private static final TrackInfo EMPTY = new Builder().build();

    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    /**
     * The duration is text; MediaMetadataRetriever gives it in milliseconds.
     */
    public final String duration;
    public final String genre;

    private TrackInfo(Builder builder) {
        title = builder.title;
        artist = builder.artist;
        album = builder.album;
        year = builder.year;
        duration = builder.duration;
        genre = builder.genre;
    }

    /** The info of a track whose tags could not be read: every tag is null. */
    public static TrackInfo empty() {
        return EMPTY;
    }

    /**
     * Reusable: build does not reset the fields, so later setter calls change only the instances
     * built after them.
     */
    public static final class Builder {
        private String title;
        private String artist;
        private String album;
        private String year;
        private String duration;
        private String genre;

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder artist(String artist) {
            this.artist = artist;
            return this;
        }

        public Builder album(String album) {
            this.album = album;
            return this;
        }

        public Builder year(String year) {
            this.year = year;
            return this;
        }

        public Builder duration(String duration) {
            this.duration = duration;
            return this;
        }

        public Builder genre(String genre) {
            this.genre = genre;
            return this;
        }

        public TrackInfo build() {
            return new TrackInfo(this);
        }
    }
}
