package com.drarovio.p2pcamera;

/**
 * The channel state that CameraSession's work thread keeps for its one camera.
 */
class SessionState
{
	final CameraSession owner;

	String account;
	int    phase;      // 0,1: no channel, 2: connecting, 3: media session, 4: video shown.
	int    channel;
	int    streamBits;
	int    mediaFlags;
	int    playback;
	int    alarm;
	int    videoSize;

	//---------------------------------------------------------------------------
	SessionState( CameraSession owner )
	{
		this.owner = owner;
	}

	//---------------------------------------------------------------------------
	void reset()
	{
		account    = null;
		phase      = 0;
		channel    = 0;
		streamBits = 0;
		mediaFlags = 0;
		playback   = 0;
		alarm      = 0;
		videoSize  = 0;
	}
}
