/*
 * Removes dialog id 3 from the owning Audio139295 and shows the unable_to_get_track_info string as
 * a long toast.
 */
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
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
