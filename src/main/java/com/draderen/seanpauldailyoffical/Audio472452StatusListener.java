/*
 * Listener that createResultListener makes per item. It sends final results to the screen's static
 * handler together with that item, and stores the text of two status codes in errorMessage.
 */
package com.draderen.seanpauldailyoffical;

/**
 * Forwards results to handleLoadResult together with the item this listener was created for.
 */
final class Audio472452StatusListener implements ResultLoader.ResultListener {
    final Audio472452 activity;
    final AudioItem item;

    Audio472452StatusListener(Audio472452 audio472452, AudioItem audio472452Item) {
        this.activity = audio472452;
        this.item = audio472452Item;
    }

    @Override
    public final void onResult(LoadResult result) {
        Audio472452.handleLoadResult(this.activity, this.item, result);
    }

    @Override
    public final void onStatus(String data, int type) {
        // Types -3 and -1 store the message text in errorMessage. Every other type is ignored.
        switch (type) {
            case ResultLoader.NOT_AUDIO:
            case ResultLoader.CANNOT_OPEN:
                // Each such status replaces the previous message; this class never clears it.
                activity.errorMessage = data;

                return;
            default:
                return;
        }
    }
}
