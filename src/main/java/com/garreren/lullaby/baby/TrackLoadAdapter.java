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
    public final void onLoadError(String uri, int status) {
        // Only an unreadable server or a page that is no status keeps the address in
        // lastBadStreamUri; other errors are ignored.
        switch (status) {
            case TrackLoader.UNREADABLE:
            case TrackLoader.NOT_STATUS: owner.lastBadStreamUri = uri; break;
        }
    }
}
