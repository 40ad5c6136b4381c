/*
 * Per-item listener from createResultListener. Final results go to handleResult with the captured
 * item, while two status codes copy their message into statusMessage.
 */
package com.draderen.seanpauldailyoffical;

final class Audio472461StatusListener implements ResultLoader.ResultListener {
    final Audio472461 outer;
    final AudioItem item;

    Audio472461StatusListener(Audio472461 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(LoadResult result) {
        Audio472461.handleResult(outer, item, result);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only codes -3 and -1 fall through to update the status message. Every other code is
        // ignored.
        switch (code) {
            default:
                return;
            case ResultLoader.NOT_AUDIO:
            case ResultLoader.CANNOT_OPEN:
        }
        // Reached only when the switch did not return, that is, for the two listed codes.
        outer.statusMessage = message;
    }
}
