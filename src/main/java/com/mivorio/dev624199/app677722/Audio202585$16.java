package com.mivorio.dev624199.app677722;

/**
 * Forwards a stream lookup result for one item back to the outer activity.
 */
final class Audio202585$16 implements StreamInfoTask.ResultListener {
    final Audio202585 outer;
    final AudioItem item;

    Audio202585$16(Audio202585 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void onResult(AudioResult audioResult) {
        Audio202585.access$3000(outer, item, audioResult);
    }

    @Override
    public final void onError(String msg, int errorCode) {
        // Only codes -3 and -1 keep the message. Every other error is ignored.
        switch (errorCode) {
            // These error codes carry the page content in msg
            case -3:
            case -1:
                outer.lastBadHtml = msg;
                break;

            default:
                break;
        }
    }
}
