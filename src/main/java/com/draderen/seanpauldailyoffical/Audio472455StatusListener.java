/*
 * Connects ResultLoader results to Audio472455 for a single item: a finished load goes to
 * handleLoadResult. Status text is kept only for the NOT_AUDIO and CANNOT_OPEN codes.
 */
package com.draderen.seanpauldailyoffical;

final class Audio472455StatusListener implements ResultLoader.ResultListener {

    final Audio472455 outer;
    final AudioItem item;

    Audio472455StatusListener(Audio472455 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult trackresult)
    {
        Audio472455.handleLoadResult(outer, item, trackresult);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Other status codes are ignored, so statusMessage keeps its last failure text.
        if(i == ResultLoader.NOT_AUDIO || i == ResultLoader.CANNOT_OPEN)
            outer.statusMessage = s;
    }
}
