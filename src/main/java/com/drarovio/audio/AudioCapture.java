package com.drarovio.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Captures 16-bit PCM from the microphone at 8000 Hz on its own thread and hands out 1280-byte
 * frames through a single slot. For one channel, 1280 bytes is 640 samples, or 80 ms.
 */
public class AudioCapture implements Runnable
{
	 
	 private AudioRecord recorder;    
	 private byte  frame[];
	 private Thread thread;
	 private int    state,  // 0:stop, 1:running, 2:frame ready, 4:terminated.
	 		        frameSize;
	 
	 /*=============================================================================
	  *
	  *                                INTERNAL DEFINITION
	  *
	  *=============================================================================*/
	 @Override
	 public void run() 
	 {
	     int n = 0, offset = 0;
 
	     recorder.startRecording();
	     
		 // Frames are fixed at 1280 bytes.
		 while( state > 0 )
		 {
			 // The read continues at offset and asks for at most 1280 - offset bytes. Short reads
			 // therefore fill the rest of the same frame and never overrun it.
			 n = recorder.read( frame, offset,  1280 - offset );
		 
		 	 // If state reset, then stop the recorder.
		 	 if ( state == 0 ) break;
			
			 if ( n > 0 ) 
			 {
			    offset += n;

			    // If one frame is ready.
			    if ( offset == 1280 )
			    {
			    	// Moves 1 to 2 only under the lock, so a stop() that has just set 0 is not
			    	// overwritten.
			    	synchronized( this )
			    	{  if ( state == 1 ) { state = 2; }
			    	}
			    	
			    	// Block while state is not 1, because currently have a
			    	// frame to be read.
			        while( state == 2 )
			        {
			           // Woken by read() setting 1 or by stop() setting 0. The loop rechecks state
			           // after every wake, and checks it again under the lock, so a change made just
			           // before the lock was taken is not waited for.
			           synchronized( this )
			           {
			              if ( state == 2 )
			                  try { wait( ); }
			                  catch (InterruptedException e) { }
			           }
			        } // while

			        // The frame is reused only after read() has copied it out.
			        offset = 0;
			    }
			 }
		 } // while 

		 // Stop the recorder.
		 recorder.release( );
		 // State 4 is what stop() waits for before it clears the fields.
		 state = 4;
	 }

	 /*=============================================================================
	  *
	  *                                    API
	  *
	  *=============================================================================*/
	 public int read( int groupid, byte[] buf )
	 {
		 int     readsz = 0;
		 
		 // The first read only starts capture and returns 0; frames arrive on later calls.
		 if ( state == 0 ) start( groupid, frameSize );
		 else
		 {
		      // When one frame read, the state will be changed from 2->1, so
		 	  // when state is 2, it is safe to read the frame data.
	    	  synchronized( this )
	    	  {  if ( state == 2 ) 
	    	     {	System.arraycopy( frame, 0, buf, 0, 1280 );
		        	// Returning to 1 and notifying releases the capture thread to fill the next
		        	// frame.
		        	state = 1; 
		        	notify( );
		        	readsz = 1280;
	    	     }
           	  }
		 }
		 return( readsz );
	 }
	 
	 //------------------------------------------------------------------------------
	 public int  start( int groupid, int framesize )
	 {
		 int  ret = -1;

		 frameSize = framesize;
		 // The 3840-byte buffer holds three 1280-byte frames.
		 recorder  = new AudioRecord( MediaRecorder.AudioSource.MIC, 8000,
		    					   AudioFormat.CHANNEL_IN_DEFAULT,
		    				       AudioFormat.ENCODING_PCM_16BIT,
		    				       3840 );
	     // No thread starts on failure, so state stays 0 and the next read() tries again.
	     if ( recorder.getState() != AudioRecord.STATE_INITIALIZED )
	     {
	         // Initialization failed, so release the recorder and stay stopped.
	    	 recorder.release();
	    	 recorder = null;
	    	 state    = 0;
	     }
	     else
	     {
	     	 frame = new byte[1280];

		     state  = 1; // Running.
			 
		     // Create read thread.
		     thread = new Thread( this );
		     thread.start( );
	    	 ret = 0;
	    }

		return( ret );
	 }
	 
	 //------------------------------------------------------------------------------
	 public void  stop( int groupid )
	 {
		 // If the recorder is running, ask the thread to stop.
		 if ( state > 0 )
	     {
	         // Repeat until the thread reports it has terminated (state 4).
	    	 while( state < 4 )
	    	 {
	    		 // Ask the thread to be terminated.
	    		 synchronized( this ) 
	    		 {  state = 0; 
	    		    // Wakes the thread if it is blocked waiting for its frame to be taken.
	    		    notify( ); 
	    		 }

	    		 // Wait until thread terminated.
	    		 try { thread.join(); }
	    		 catch( Exception e ) { }
	    	 }

	    	 // Clearing these lets the next start() build a new recorder and frame.
	    	 thread = null;
	    	 recorder = null;
	    	 frame = null;
	    	 state = 0;
	     }
	
	 }
}
