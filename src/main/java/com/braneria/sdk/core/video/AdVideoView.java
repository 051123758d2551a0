/*
 * Relays playback and touch events from a VideoView to any number of VideoPlaybackListener
 * objects. The constructor registers the view as its own completion and prepared listener, so
 * MediaPlayer callbacks arrive at onCompletion and onPrepared and are passed on. The start, pause
 * and seekTo overrides do the real work in the superclass first and then notify, so listeners see
 * the state after the call. Touch events are relayed before the superclass handles them.
 */
package com.braneria.sdk.core.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A VideoView that forwards playback and touch events to registered listeners.
 */
public class AdVideoView extends VideoView implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

	/**
	 * Raw list of VideoPlaybackListener. It stays null until the first addListener call, which is
	 * why every notifier checks for null before iterating.
	 */
	private ArrayList listeners;

	public AdVideoView(Context context) {
		super(context);
		// VideoView keeps a single completion listener and a single prepared listener, so a later
		// caller setting either one replaces this view and stops the relay.
		setOnCompletionListener(this);
		setOnPreparedListener(this);
	}
	
	/**
	 * Duplicates are kept, so a listener added twice is notified twice for each event.
	 */
	public final void addListener(VideoPlaybackListener videoPlaybackListener) {
		if(listeners == null) {
			listeners = new ArrayList();
		}
		listeners.add(videoPlaybackListener);
	}

	/**
	 * ArrayList.remove drops only the first matching entry; a listener never added, or a list not
	 * yet created, is ignored.
	 */
	public final void removeListener(VideoPlaybackListener videoPlaybackListener) {
		if(listeners != null) {
			listeners.remove(videoPlaybackListener);
		}
	}

	public void onCompletion(MediaPlayer arg0) {
		if(listeners != null) {
			Iterator i = listeners.iterator();
			while( i.hasNext()) {
				((VideoPlaybackListener)i.next()).onCompletion();
			}
		}
	}
	
	public void onPrepared(MediaPlayer arg0) {
		if(listeners != null) {
			Iterator i = listeners.iterator();
			while( i.hasNext()) {
				((VideoPlaybackListener)i.next()).onPrepared();
			}
		}
	}

	/**
	 * Only cancel, down, move and up are relayed; any other action reaches the superclass alone,
	 * whose result is returned unchanged.
	 */
	public boolean onTouchEvent(MotionEvent event) {
	    switch(event.getAction())
	    {
	        case MotionEvent.ACTION_CANCEL:
	        	if(listeners != null) {
	        		Iterator i = listeners.iterator();
	        		while( i.hasNext()) {
	        			((VideoPlaybackListener)i.next()).onTouchCancel();
	        		}
	        	}
	            break;
	        case MotionEvent.ACTION_DOWN:
	        	if(listeners != null) {
	        		Iterator i = listeners.iterator();
	        		while( i.hasNext()) {
	        			((VideoPlaybackListener)i.next()).onTouchDown();
	        		}
	        	}
	            break;
	        case MotionEvent.ACTION_MOVE:
	        	if(listeners != null) {
	        		Iterator i = listeners.iterator();
	        		while( i.hasNext()) {
	        			((VideoPlaybackListener)i.next()).onTouchMove();
	        		}
	        	}
	            break;
	        case MotionEvent.ACTION_UP:
	        	if(listeners != null) {
	        		Iterator i = listeners.iterator();
	        		while( i.hasNext()) {
	        			((VideoPlaybackListener)i.next()).onTouchUp();
	        		}
	        	}
	            break;
	    } 

	    return super.onTouchEvent(event); 
	}

	@Override
	public void pause() {
		super.pause();
		if(listeners != null) {
			Iterator i = listeners.iterator();
			while( i.hasNext()) {
				((VideoPlaybackListener)i.next()).onPause();
			}
		}
	}

	@Override
	public void seekTo(int msec) {
		super.seekTo(msec);
		if(listeners != null) {
			Iterator i = listeners.iterator();
			while( i.hasNext()) {
				((VideoPlaybackListener)i.next()).onSeek();
			}
		}
	}

	@Override
	public void start() {
		super.start();
		if(listeners != null) {
			Iterator i = listeners.iterator();
			while( i.hasNext()) {
				((VideoPlaybackListener)i.next()).onStart();
			}
		}
	}
	
}
