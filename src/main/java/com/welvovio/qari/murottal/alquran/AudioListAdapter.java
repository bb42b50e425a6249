/*
 * RecyclerView adapter that reads a Playlist and never changes it. The item count and the rows
 * come straight from the playlist, and only the row at its current index is bound with true.
 * Clicks and long clicks reach the listeners given at construction through each view holder.
 */
package com.welvovio.qari.murottal.alquran;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

/**
 * Lists the tracks of a playlist, one row (of the screen's row layout) per track.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioViewHolder> {

	public interface OnItemClickListener extends AudioViewHolder.OnAdapterItemClickListener {
	}

	public interface OnCreateContextMenuListener extends AudioViewHolder.OnAdapterItemLongClickListener {
	}

	private final LayoutInflater inflater;
	private final OnItemClickListener clickListener;
	private final OnCreateContextMenuListener menuListener;
	private final int rowLayoutRes;
	private Playlist playlist;

	public AudioListAdapter(Context context, OnItemClickListener clickListener, OnCreateContextMenuListener menuListener, Playlist playlist, int rowLayoutRes) {
		inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Whole-list refresh with no diff: every visible row is bound again.
		notifyDataSetChanged();
	}

	/** The row's item, or null for a row the playlist doesn't have. */
	public AudioItem getItem(int position) {
		return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public AudioViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView adds the row itself.
		return new AudioViewHolder(inflater.inflate(rowLayoutRes, parent, false), clickListener, menuListener);
	}

	@Override
	public void onBindViewHolder(AudioViewHolder holder, int position) {
		// The second argument is true only for the row at the playlist's current index.
		holder.bind(getItem(position), position == playlist.getCurrentIndex());
	}
}
