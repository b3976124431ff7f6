package com.garreren.lullaby.baby;

final class TrackLoadAdapter implements TrackLoader.TrackLoadListener {

    final Audio139295 owner;
    final AudioItem item;

    TrackLoadAdapter(Audio139295 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(LoadedTrack lt) {
        owner.showTrackInfo(item, lt);
    }

    @Override
    public final void onLoadError(String body, int status) {
        // Only statuses -3 and -1 keep the response body in lastBadHtml; other errors are ignored.
        switch (status) {
            case -3:
            case -1: owner.lastBadHtml = body; break;
        }
    }
}
