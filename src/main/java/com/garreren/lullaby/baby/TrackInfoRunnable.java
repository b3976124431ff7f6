/*
 * Fills the owning Audio139295's track-info fields from one AudioItem, with artist, album, year
 * and shoutcast left empty. It then marks showingTrackInfo and shows dialog id 2, after removing
 * dialog id 3 and stopping the spinner.
 */
package com.garreren.lullaby.baby;

final class TrackInfoRunnable implements Runnable {

    final Audio139295 owner;
    final AudioItem item;

    TrackInfoRunnable(Audio139295 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.stopRefreshSpinner();
        owner.updateTrackInfoViews();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshList();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
