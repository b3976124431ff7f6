/*
 * Copies one AudioItem's title and description and the loaded artist, album and year into the
 * owning Audio139295. It then sets showingTrackInfo, refreshes the views and shows dialog id 2,
 * after removing dialog id 3 and stopping the spinner.
 */
package com.garreren.lullaby.baby;

final class TrackInfoAdapter implements TrackInfoListener {

    final Audio139295 owner;
    final AudioItem item;

    TrackInfoAdapter(Audio139295 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo result) {
        owner.removeDialog(3);
        owner.stopRefreshSpinner();
        owner.trackInfoTitle = item.title;
        // A null result still shows the dialog, with empty strings for artist, album and year.
        if (result != null) {
            owner.trackInfoArtist = result.artist;
            owner.trackInfoAlbum = result.album;
            owner.trackInfoYear = result.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshList();
        owner.showingTrackInfo = true;
        owner.updateTrackInfoViews();
        owner.showDialog(2);
    }
}
