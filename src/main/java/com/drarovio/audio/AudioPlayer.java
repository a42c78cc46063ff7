package com.drarovio.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays 16-bit PCM at 8000 Hz from 1280-byte frames on its own thread, using the same single-slot
 * handoff as AudioCapture.
 */
public class AudioPlayer implements Runnable
{
	 
	 private AudioTrack  track;
	 private byte        frame[];
	 private Thread      thread;
	 private int         state,  // 0:stop, 1:running, 2:frame ready, 4:terminated.
	 					 frameSize;
	 
	 /*=============================================================================
	  *
	  *                                INTERNAL DEFINITION
	  *
	  *=============================================================================*/
	 @Override
	 public void run() 
	 {
	     // The audio track should be started.
	     track.play();
	     
		 while( state > 0 )
		 {
		     // When state is 1, then no data to write,
			 // so wait until data prepared.
			 while( state == 1 )
			 {
		         // Get the operation lock.
				 synchronized( this )
		         {
		        	 // Woken by write() setting 2 or by stop() setting 0. The state is checked again
		        	 // under the lock, so a change made just before it was taken is not waited for.
		        	 if ( state == 1 )
		        	     try { wait(); }
		        	     catch (InterruptedException e) { }
		         }
			 } // while
			 
			 // If have data to write, then wait until all data
			 // have been put into the TRACK.
			 if ( state == 2 )
			 {
			    // The state stays 2 during this write, so write() cannot overwrite the frame while
			    // it is being copied into the track.
			    track.write( frame, 0, 1280 );
			    
			    // Get the lock to set the state to 1.
			    synchronized( this ) 
		    	{  if ( state == 2 ) state = 1; 
		    	}
			 }
			 // If here, the state is 0, so just break off and
			 // stop the thread.
		 } // while
		 
		 // Release the track resource.
		 track.release();
		 // State 4 is what stop() waits for.
		 state = 4;
	 }
	 
	 /*=============================================================================
	  *
	  *                                    API
	  *
	  *=============================================================================*/
	 public int  write( int groupid, byte[] buf )
	 {
		int  sz = 0;
		
		// The first write only starts the player; the frame passed in is dropped and 0 is
		// returned.
		if ( state == 0 ) start( groupid, frameSize );
		else
		{
			 // When one frame send, the state will be changed from 2->1, so
			 // when state is 1, it is safe to write the frame data.
	    	 synchronized( this )
	    	 {  if ( state == 1 ) 
	    	    {  System.arraycopy( buf, 0, frame, 0, 1280 );
		    	   // A frame is accepted only when the slot is empty (state 1). Otherwise it is
		    	   // dropped and 0 is returned.
		    	   state = 2; 
		           notify();
		           sz = 1280;
	    	    }
	    	 }
		}
		
		return( sz );
	 }
	 
	 //------------------------------------------------------------------------------
	 public int  start( int groupid, int framesize )
	 {
		 int  ret = -1;

		 frameSize = framesize;
		 // The 3840-byte buffer holds three 1280-byte frames.
		 track  = new AudioTrack( AudioManager.STREAM_MUSIC,
		                       8000, AudioFormat.CHANNEL_OUT_DEFAULT,
		                       AudioFormat.ENCODING_PCM_16BIT,
		                       3840, AudioTrack.MODE_STREAM );
	     // No thread starts on failure, so state stays 0 and the next write() tries again.
	     if ( track.getState() != AudioTrack.STATE_INITIALIZED )
	     {
	         // Initialization failed, so release the track and stay stopped.
	    	 track.release();
	    	 track = null;
	    	 state   = 0;
	     }
	     else
	     {
	     	 frame = new byte[1280];

		     state  = 1; // Running.
			 
		     // Create play thread.
		     thread = new Thread( this );
		     thread.start( );
	    	 ret = 0;
	    }
		return( ret );
	 }
	 
	 //------------------------------------------------------------------------------
	 public void  stop( int groupid )
	 {
		 // If the track is running, ask the thread to stop.
		 if ( state > 0 )
	     {
	         // Repeat until the thread reports it has terminated (state 4).
	    	 while( state < 4 )
	    	 {
	    		 // Force the thread to be stopped
	    		 synchronized( this ) 
	    		 {  state = 0; 
	    		    // Wakes the thread if it is waiting for data, so it can see state 0 and exit.
	    		    notify();   // Force the signal.
	    		 }

	    		 // Wait until thread terminated.
	    		 try { thread.join(); }
	    		 catch( Exception e ) { }
	    	 }

	    	 // Clearing these lets the next start() build a new track and frame.
	    	 thread = null;
	    	 track = null;
	    	 frame = null;
	    	 state = 0;
	     }
	 }
}
