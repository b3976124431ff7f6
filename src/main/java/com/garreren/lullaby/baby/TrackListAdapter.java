/*
 * Each row is made fresh from the Playlist at bind time, so this adapter keeps no copy of titles
 * or of the current index. setPlaylist swaps the list and redraws all rows, and a null list gives
 * zero rows. Click and menu events report the position the row holds when the event happens, not
 * when it was created.
 */
package com.garreren.lullaby.baby;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: one per track from the row layout (its row_title shows the track's
 * title, its row_current marks the current track). A tap tells the TrackClickListener, a long
 * press opens the row's context menu, which the TrackMenuListener fills.
 */
class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.RowHolder> {

	/**
	 * Gets the position from getAdapterPosition at tap time, which RecyclerView can report as
	 * NO_POSITION (-1) while the row's place is in flux; it is passed on as is.
	 */
	interface TrackClickListener {
		void onTrackClicked(int position);
	}

	interface TrackMenuListener {
		void onCreateTrackMenu(ContextMenu menu, int position);
	}

	/**
	 * Looks up the row's two child views once per inflated row, so rebinding a reused row does not
	 * search its views again.
	 */
	static final class RowHolder extends RecyclerView.ViewHolder {

		final TextView title;
		final View current;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			current = row.findViewById(R.id.row_current);
		}
	}

	private final LayoutInflater inflater;
	private final TrackClickListener clickListener;
	private final TrackMenuListener menuListener;
	/**
	 * The layout inflated for every row; it must contain views with the ids row_title and
	 * row_current.
	 */
	private final int rowLayout;
	/**
	 * Not final: setPlaylist replaces it, and null counts as an empty list.
	 */
	private Playlist playlist;

	TrackListAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener,
			Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// The new list may differ anywhere, so every row is rebound rather than only changed ones.
		notifyDataSetChanged();
	}

	AudioItem getItem(int position) {
		// Positions outside the list give null, e.g. 3 on a three-track list, instead of an
		// exception.
		return playlist != null && position >= 0 && position < playlist.size() ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView adds the row itself; parent is passed only
		// for its layout params.
		final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is read here, on each tap, because a holder is reused for other
				// positions as the list scrolls or changes.
				clickListener.onTrackClicked(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
				menuListener.onCreateTrackMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = getItem(position);
		holder.title.setText(item != null ? item.title : "");
		// playlist is not null here: with a null list getItemCount is 0, so no row is bound.
		boolean current = playlist.getCurrentIndex() == position;
		holder.current.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
		// The current row is also set activated, so the row layout can style it by state as well
		// as by the marker.
		holder.itemView.setActivated(current);
	}
}
