/*
 * A RecyclerView that lets go of its adapter each time the view leaves its window. The three
 * constructors only forward to RecyclerView, so layouts inflate it like the base class.
 */
package com.welvovio.qari.murottal.alquran;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
	public DetachingRecyclerView(Context context) {
		super(context); }

	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs); }

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle); }

	@Override
	public void onDetachedFromWindow() {
		// The base detach runs first, and only then is the adapter swapped out.
		super.onDetachedFromWindow();
	// Drop the adapter and recycle the existing views once detached
		swapAdapter(null, true);
	}
}
