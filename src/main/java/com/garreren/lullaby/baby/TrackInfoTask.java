package com.garreren.lullaby.baby;

import android.os.AsyncTask;

/**
 * A track info lookup in the background (TrackLoader, AssetInfoTask, RemoteInfoTask): the
 * screens keep the running one, to cancel it.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
