/*
 * Each time the timer fires, this task posts code 256 to the owning session's native API, waking
 * its work thread. CameraSession schedules it after 1000 ms, every 40 ms.
 */
package com.drarovio.p2pcamera;

import java.util.TimerTask;

class HeartbeatTask extends TimerTask
{
	final CameraSession  owner;

	//---------------------------------------------------------------------------
	HeartbeatTask( CameraSession session )
	{
		this.owner = session;
	}
	
	//---------------------------------------------------------------------------
	@Override
	public void run()
	{
		// Wake the work thread periodically.
		this.owner.api.post_notify( 256 );
	}
}
