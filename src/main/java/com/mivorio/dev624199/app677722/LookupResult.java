/*
 * Parses one status-page line into immutable fields and keeps a shared instance for "no details".
 * parse answers null for anything it cannot read, so each caller decides between null and empty.
 */
package com.mivorio.dev624199.app677722;

/**
 * What a stream server's status page (7.html) tells: listeners, whether the stream is up, its
 * bitrate and the song playing. The page's body is one comma-separated line, for example
 * "2,1,10,100,2,128,Artist - Song": current listeners, stream status (0 is offline), peak
 * listeners, max listeners, unique listeners, bitrate, then the song title, which may itself
 * hold commas.
 */
public final class LookupResult {
    private static final LookupResult EMPTY = new LookupResult(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    LookupResult(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The result that stands for "no stream details"; callers compare it by identity. */
    public static LookupResult empty() {
        return EMPTY;
    }

    /** Never null; "" when the server names no song. */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a status page. The tags are stripped, leaving the comma-separated line. Returns null
     * when the page does not hold six numbers and a title.
     */
    static LookupResult parse(String page) {
        // The regex removes every tag, such as html and body wrappers. The limit of 7 keeps any
        // commas after the sixth field inside the title: "2,1,10,100,2,128,Artist - Song, Live"
        // gives seven fields, the last being "Artist - Song, Live".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // A body with fewer than six commas, an empty one included, is not a status line.
        if (fields.length < 7) {
            return null;
        }
        try {
            // Spaces around each number are trimmed away. A non-integer, or a number beyond int
            // range, throws NumberFormatException and gives null.
            return new LookupResult(Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[5].trim()),
                    fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
