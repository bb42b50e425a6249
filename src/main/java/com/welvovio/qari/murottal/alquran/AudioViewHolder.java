/*
 * Binds one audio track to a list row and forwards the row's taps and long presses to the
 * listeners given at construction. The adapter creates a holder once per row view and calls bind
 * for each track the row shows. onClick and onCreateContextMenu report the holder's adapter
 * position at the moment of the gesture, not a position fixed when bind ran.
 */
package com.welvovio.qari.murottal.alquran;

import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

/**
 * One row of a track list: the track's title and description, and a marker on the playlist's
 * current track. A tap selects the track; a long press builds the track's context menu.
 */
public class AudioViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

	public interface OnAdapterItemClickListener {
		void onTrackSelected(int position);
	}

	public interface OnAdapterItemLongClickListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	private final TextView titleView;
	private final TextView descriptionView;
	private final View currentView;
	private final OnAdapterItemClickListener clickListener;
	private final OnAdapterItemLongClickListener menuListener;

	/**
	 * Either listener may be null, and the matching gesture then does nothing; registering this
	 * holder on the row is what routes its clicks and context menu here.
	 */
	public AudioViewHolder(View row, OnAdapterItemClickListener clickListener, OnAdapterItemLongClickListener menuListener) {
		super(row);
		titleView = row.findViewById(R.id.track_row_title);
		descriptionView = row.findViewById(R.id.track_row_description);
		currentView = row.findViewById(R.id.track_current);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		row.setOnClickListener(this);
		row.setOnCreateContextMenuListener(this);
	}

	/** Shows the item; the title falls back to the uri, an empty description is hidden. */
	void bind(AudioItem item, boolean current) {
		titleView.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
		descriptionView.setText(item.description);
		descriptionView.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
		// INVISIBLE rather than GONE keeps the marker's space, so titles line up whether a row is
		// current or not.
		currentView.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public void onClick(View view) {
		if (clickListener != null) {
			// getAdapterPosition can be RecyclerView.NO_POSITION (-1), e.g. for a row whose item
			// was just removed, so the listener must check the position before using it.
			clickListener.onTrackSelected(getAdapterPosition());
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		if (menuListener != null) {
			menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
		}
	}
}
