/*
 * Callback that receives the aspect ratios of the remote and local video views.
 */
package com.belrito.android.common.calls;

public interface VideoViewsAspectRatioListener {
	
	void setRemoteVideoViewAspectRatio(float aspectRatio);

	void setLocalVideoViewAspectRatio(float aspectRatio);
}
