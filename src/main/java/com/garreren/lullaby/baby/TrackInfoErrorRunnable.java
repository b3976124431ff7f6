package com.garreren.lullaby.baby;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audio139295 owner;

    TrackInfoErrorRunnable(Audio139295 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
