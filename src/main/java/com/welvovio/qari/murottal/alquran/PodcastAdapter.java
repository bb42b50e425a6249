/*
 * Each row first gets the track binding of the base adapter, and then three more views filled from
 * the AudioItem at that position. A view whose text is null or empty is hidden. The download state
 * comes from the cache controller, so swapping it through setCacheController redraws every row.
 */
package com.welvovio.qari.murottal.alquran;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import java.util.Date;

/**
 * The episodes of a podcast: the track rows of AudioListAdapter with each episode's date and
 * length, and the state of its download while a cache service is bound.
 */
public class PodcastAdapter extends AudioListAdapter {

	private final Context context;
	private CacheController cacheController;

	public PodcastAdapter(Context context, OnItemClickListener clickListener, OnCreateContextMenuListener menuListener,
			Playlist playlist, CacheController cacheController) {
		super(context, clickListener, menuListener, playlist, R.layout.podcast_list_row);
		this.context = context;
		this.cacheController = cacheController;
	}

	/** Null when the cache service is gone: the rows then show no download state. */
	public void setCacheController(CacheController cacheController) {
		this.cacheController = cacheController;
		// Any row's download state may change, so the whole list is rebound.
		notifyDataSetChanged();
	}

	@Override
	public void onBindViewHolder(AudioViewHolder holder, int position) {
		super.onBindViewHolder(holder, position);
		AudioItem item = getItem(position);
		Date date = DateParser.parse(item.date);
		// a date DateParser can't read is shown as the feed gives it
		setText(holder, R.id.track_row_date, date != null ? DateUtils.formatDateTime(context, date.getTime(),
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) : item.date);
		// The duration is multiplied by 1000 before formatting; a duration of zero or less hides
		// the view.
		setText(holder, R.id.track_row_duration, item.duration > 0 ? TimeFormatter.format(item.duration * 1000) : null);
		// With no controller, the display text of NONE is shown, and setText hides it if it is
		// empty.
		CacheItem.CacheState state = cacheController != null ? cacheController.getStatus(item.uri) : CacheItem.CacheState.NONE;
		setText(holder, R.id.track_row_status, state.getDisplayText(context));
	}

	private static void setText(AudioViewHolder holder, int viewId, String text) {
		TextView view = holder.itemView.findViewById(viewId);
		view.setText(text);
		// GONE rather than INVISIBLE lets the row close up around a missing field.
		view.setVisibility(text != null && text.length() > 0 ? View.VISIBLE : View.GONE);
	}
}
