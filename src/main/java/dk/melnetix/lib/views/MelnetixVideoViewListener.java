package dk.melnetix.lib.views;

import android.view.animation.Animation;

/**
 * 
 * Listener to events from the MelnetixVideoView class.
 *
 */

public interface MelnetixVideoViewListener {
	
	/**
	 * Called when UI fade-in starts.
	 * @param animation The animation used.
	 */
	public void uiFadeInStarted(Animation animation);
	
	/**
	 * Called when ui fade-out starts.
	 * @param animation The animation used.
	 */
	public void uiFadeOutStarted(Animation animation);
	
	/**
	 * Called when playback of media has finished
	 */
	
	public void playbackFinished();
	
	/**
	 * Called whenever playback is started through start().
	 */
	
	public void playbackStarted();
}
