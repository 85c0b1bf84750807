package com.mivorio.dev624199.app677722;

/**
 * Passes a metadata result for one AudioItem to the outer object.
 */
final class MetadataResultListener implements MetadataFetchTask.ResultListener {
    final Audio202576 outer;
    final AudioItem audioItem;

    MetadataResultListener(Audio202576 outer, AudioItem a) {
        this.outer = outer;
        audioItem = a;
    }

    @Override
    public final void onResult(AudioResult result) {
        Audio202576.access$3000(outer, audioItem, result);
    }

    @Override
    public final void onError(String text, int i) {
        // Only codes -1 and -3 store the text in errorMessage. Every other code is ignored.
        switch (i) {
            default:
                return;

            case -1: 
            case -3: 
                outer.errorMessage = text;
                break;
        }
    }
}
