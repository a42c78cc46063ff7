package com.drarovio.p2pcamera;

import android.content.Context;
import android.os.Environment;
import android.view.SurfaceHolder;

import com.drarovio.MonitorAPI;
import com.drarovio.audio.AudioCapture;
import com.drarovio.audio.AudioPlayer;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.LinkedList;
import java.util.Timer;

/**
 * A single work thread owns the native API. Public methods queue command frames and wake it with
 * notify 528, and results go to eventQueue with one handler message 768 each.
 */
public class CameraSession implements Runnable
{
	// Camera.
	String     domain;
	MonitorAPI api;
	private Timer      timer;
	
	// Surface and audio, and other mechanism.
	private SurfaceHolder  surfaceHolder;
	
	public AudioPlayer    audioPlayer;
	private AudioCapture   audioCapture;
	
	// State.
	private Thread thread;
	/**
	 * Set to 1 when the channel connects and back to 0 by release().
	 */
	private int    state; // 0:idle, 1:running.
	private SessionState session;
	
	// The listener and handler.
	FrameListener  listener;
	private FrameHandler  handler;
	
	// The queues.
	private LinkedList  commandQueue;
	LinkedList          eventQueue;
	
	/*======================================================================
	 *                                INNER OPERATION
	 *======================================================================*/
	// Takes the next frame from the queue, or null when it is empty.
	Frame takeFrame( LinkedList q )
	{   Frame f;
	
	    f = null;
		// Locks on this, like enqueue(), so poll and offer never run on the list at the same time.
		synchronized( this )
		{
			try{ f = (Frame)q.poll(); }
			catch( Exception e )
			{}
		}

	    return( f );
	}
	
	//---------------------------------------------------------------------------
	// Called by thread to handle the upper commands.
	private void dispatchCommand( Frame f )
	{   byte cmd[];
	
	    // Commands are dropped, not deferred, while state is 0.
	    if ( this.state == 0 ) return;
	    
		switch( f.kind )
		{
		case 1: // Connect.
			// The account is saved and restored around reset().
			String account = session.account;
			// Disconnect the old channel first.
			if ( session.phase > 1 )
				 api.channel_disconn( 0 );
			
		    session.reset();
		    session.account = account;
		    // Any phase above 1 means a channel exists and must be disconnected first.
		    session.phase = 2;
		    session.channel = 1;
		    session.streamBits = 4;
			api.channel_connect( 0, f.text, f.extra, session.channel );
			
			break;
			
		case 2: // Disconnect.
			// When connected, the native layer reports the disconnect itself.
			if ( session.phase > 1 )
				 api.channel_disconn( 0 );
			
			else this.enqueue( eventQueue,
				               new Frame( this, 18, 200, 0 ) );
			break;
			
		case 16: // Surface.
			// The surface is applied only once a media session has started; case 17 of
			// handleNotify applies it again then.
			if ( session.phase < 3 ) break;
			
			// When surface is NULL, the surface has been removed, or set
			// a new surface.
			if ( surfaceHolder != null )
				 api.surface( 0, surfaceHolder.getSurface() );
			
			else api.surface( 0, null );
			
			break;

		case 17: // Surface rotation.
			api.surface_rotate( 0, f.index );
			break;
			
		case 18: // Stream flags.
			if ( session.phase < 3 ) break;

			// In playback mode only the speaker flag applies.
			if ( session.playback > 0 )
			{   int before, in;
			
				in = f.index & 0x01; 
				// Playback mode uses only bit 0: a request of 0x05 gives 1.
				if ( session.streamBits != in )
				{  	before = session.streamBits; 
					session.streamBits = in;
					// XOR keeps only the bits that changed. For example, 4 ^ 1 = 5 means the
					// speaker went on and video went off.
					before ^= session.streamBits;
					
					// If audio is enable, create codec.
					if ( (before & 0x01) != 0 )
					{
					    if ( (session.streamBits & 0x01) != 0 )
					    {
					        cmd = new byte[16];
					    	api.get_audio_codec( 0, cmd );
					        // Decoder 4000 and player 5000 are created and destroyed as a pair;
					        // the ids must match their destroy calls.
					        api.audio_decode_create( 4000, cmd );
					        audioPlayer.start(  5000, 1280 );
					    }
					    else{
					    	 api.audio_decode_destroy( 4000 );
					    	 audioPlayer.stop( 5000 );
					    	}
					}
				}

				break;
			}
			
			// Channel is running.
			// Here, only care about the VIDEO/AUDIO is supported.
			int n = f.index & session.mediaFlags & 0xf;			
			// Requests are limited to what the device offers. For example, a request of 0x07 with
			// mediaFlags 0x35 gives 0x05.
			if ( session.streamBits != n )
			{   	  
				int before;
				
				before = session.streamBits; 
				session.streamBits = n;
				before ^= session.streamBits; 
				
				// Send the new stream flags to the device.
				cmd = new byte[8];
				// Command 15 carries the new stream bits in cmd[1], truncated to a byte.
				cmd[0] = 15;
				cmd[1] = (byte)session.streamBits;
				api.channel_command( 0, cmd, 2 );
				
				// If video updated.
				if ( (before & 0x04) != 0 )
				{
					// Video enabled.
				    if ( (session.streamBits & 0x04) != 0 )
				    {
				        // Both branches leave phase 3; the next video report in handleNotify moves
				        // it back to 4.
				        session.phase = 3;
				    }
				    
				    // Video disabled.
				    else
				    {
				      this.session.phase = 3;
				    }
				}
				
				// If microphone updated.
				if ( (before & 0x02) != 0 )
				{
				    if ( (session.streamBits & 0x02) != 0 )
				    {
				        cmd = new byte[16];
				    	api.get_audio_codec( 0, cmd );
					    // Capture starts before AGC and the encoder exist, but no frame is read
					    // until the next tick on this same thread.
					    audioCapture.start(  1000, 1280 );
					
					    api.audio_agc_create(  2000, 12288 );
					    api.audio_encode_create(   3000, cmd );
				    }
				    else{
				    	 audioCapture.stop( 1000 );
				    	 api.audio_agc_destroy( 2000 );
				    	 api.audio_encode_destroy( 3000 );
				    	}
				}
				
				// If speaker updated.
				if ( (before & 0x01) != 0 )
				{
				    if ( (session.streamBits & 0x01) != 0 )
				    {
				        cmd = new byte[16];
				    	api.get_audio_codec( 0, cmd );
					    api.audio_decode_create( 4000, cmd );
					    audioPlayer.start(  5000, 1280 );
				    }
				    else{
				    	 api.audio_decode_destroy( 4000 );
				    	 audioPlayer.stop( 5000 );
				    	}
				}
			}
			break;
			
		case 19: // Channel select.
			// A channel select is sent only during a live session, and only when the channel
			// actually changes.
			if ( session.phase < 3 )
				 break;
			
			// If now, play a file, then the channel's select will be ignored.
			if ( session.playback > 0 ) break;
			
			// If channel will be changed.
			if ( session.channel == f.index )
				break;
			
			session.channel = f.index;
			cmd = new byte[8];
			cmd[0] = 5;
			cmd[1] = (byte)session.channel;
						
			api.channel_command(  0,  cmd, 2 );
			
			break;
			
		case 20: // Snapshot.
			// Needs phase 4, meaning video has been reported; event 22 then carries the requested
			// path.
			if ( session.phase != 4 )
			{
				 break;
			}

			api.make_snapshot( 0, f.text );
			this.enqueue( this.eventQueue,
					      new Frame( this, 22, 0, 0, f.text, null ) );			
			break;
			
		case 21: // Camera motion.
			if ( session.playback > 0 ) break;
			if ( session.phase < 4 ) break;
			// Motion is sent only when the device offers move or zoom, one of the bits 0x30.
			if ( (session.mediaFlags & 0x30) == 0 ) break;
			
			cmd    = new byte[8];
	    	cmd[0] = -16;
  	   	    cmd[1] = (byte)f.index;
  	   	    // The third byte is 64 / speed in integer division: 16 gives 4 and 25 gives 2.
  	   	    // Action 1 or speed 0 sends only two bytes.
  	   	    if ( f.index != 1 && f.size != 0 )
		    {   cmd[2] = (byte)(64/f.size);
  	   	        api.channel_command( 0, cmd, 3 );
		    }
		    else{
		    	 api.channel_command( 0, cmd, 2 );
		    	}

			break;
			
		case 22: // Raw channel command.
			// The payload is the caller's array itself, so the caller must not change it before
			// this runs.
			api.channel_command(  0,  f.payload, f.index );
			
			break;
			
		case 23: // Playback request.
			if ( session.phase < 3 )
				 break;

			byte[] buf;
			
			try {
				// "playback start..." and "playback alarm..." match as prefixes and are also sent
				// to the device. Only the exact text "playback_stop" ends playback locally without
				// sending.
				buf=f.text.getBytes( "UTF-8" );
				
				if ( ByteTimeUtil.compareBytesAt( buf, 0, "playback start" ) == 0 )
				{   session.phase = 3;
					session.alarm = 0;
					session.playback = 1;
				}
				else if ( ByteTimeUtil.compareBytesAt( buf, 0, "playback alarm" ) == 0 )
				{
					session.phase = 3;
				}	
				else if ( f.text.equals( "playback_stop" ) )
				{   session.phase = 3;
					session.alarm = 0;
					session.playback = 0;
					break;
				}
				api.channel_send_data( 0, buf, buf.length );
			} 
			catch (UnsupportedEncodingException e) {}
									
			break;
		}
	}

	//---------------------------------------------------------------------------
	private void enqueue( LinkedList q, Frame f )
	{
		synchronized( this )
		{
			try { q.offer( f ); 
			      // Before api exists, commands stay queued; the work thread's own
			      // post_notify(528) at start-up drains them.
			      if ( q == commandQueue && api != null )
			    	   api.post_notify( 528 );
			      if ( q == eventQueue )
			    	   handler.sendMessage( handler.obtainMessage( 768 ) ); 
			}
			catch( Exception e ) {}
		}
	}

	//---------------------------------------------------------------------------
	private void handleNotify( int msg )
	{
		int     val;
		byte[]  buf, out, cmd;
		String  str;

	    // Only the low 16 bits select the event.
	    switch( msg & 0xffff )
		{
		case 2: // Channel connected.
			state = 1;
			enqueue( eventQueue, new Frame( this, 1, 0, 0 ) );
			break;
			
		case 18: // Media session ended.
			// streamBits is checked before reset(), so each running audio path is torn down with
			// the ids it was created with.
			if ( (session.streamBits & 0x02) != 0 )
			{   
				audioCapture.stop( 1000 );
			    api.audio_agc_destroy( 2000 );
			    api.audio_encode_destroy( 3000 );
			}
			if ( (session.streamBits & 0x01) != 0 )
			{   
			    api.audio_decode_destroy( 4000 );
			    audioPlayer.stop( 5000 );
			}
			session.reset();
			val = api.get_stop_reason( 0 );
			enqueue( eventQueue,
				       new Frame( this, 18, val, 0 ) );
				
			break;
			
		case 4: // Lookup report.
			byte report[];
			
			// Drains every pending lookup report into the 256-byte buffer until 0 is returned.
			for( report = new byte[256]; ; )
			{
				// Retrieve until no more information exists.
				val = api.get_lookup_report( report, report.length );
				if ( val == 0 ) break;
			
				try { str = new String( report, 0, val, "UTF-8" );

					  enqueue( eventQueue,
							      new Frame( this, 3, 0, 0,
										 str, null ) );
				} 
				catch (UnsupportedEncodingException e) {}
			}
			break;
			
		case 3: // Channel disconnected.
			enqueue( eventQueue, 
				     new Frame( this, 2, 0, 0 ) );
			break;
			
		case 17: // Media session started.
			session.phase  = 3;
			session.alarm  = 0;
			session.playback = 0;
			session.mediaFlags = api.get_media_flags( 0 );
	    	// A new session asks for video only (4). Without a surface, nothing is requested.
	    	session.streamBits = 4;
	    	
			// If the surface not ready, force streamBits to 0.
			if ( surfaceHolder != null )
			     api.surface( 0, surfaceHolder.getSurface() );
			else{ 
				  api.surface( 0, null );
				  session.streamBits = 0;
				}
			
			// If the flags differ from what the device offers, send the
			// wanted stream flags.
			if ( session.streamBits != (session.mediaFlags & 0xf) )
			{
				// For example, with mediaFlags 0x37 and streamBits 4, 0x7 differs from 4, so the
				// wanted flags are sent.
				cmd = new byte[8];
				cmd[0] = 15;
				cmd[1] = (byte)session.streamBits;
				api.channel_command(  0,  cmd, 2 );
			}

			try
			{
				cmd = new byte[128];  // Buffer for the channel IP.
				int len = api.get_channel_ip( 0, cmd );
				String ip = null;
				if ( len > 0 )
					 ip = new String( cmd, 0, len, "UTF-8" );
				    
				enqueue( eventQueue, 
					     new Frame( this, 17, session.mediaFlags,
					    	        0, ip, null ) );
			
			} 
			catch (UnsupportedEncodingException e) {}
	
			// Send the start-up commands.
			cmd = new byte[8];
			cmd[0] = -128;
			cmd[1] = 50;
			api.channel_command(  0,  cmd, 2 );
						
			// The same buffer is reused, so cmd[0] stays -128 for the second command.
			cmd[1] = -16;
			api.channel_command(  0,  cmd, 2 );
			
			break;
			
		case 33: // Video report.
			// Video size is read only while video is on or a file is playing; the first report
			// also raises phase 3 to 4.
			if ( session.playback > 0 || (session.streamBits & 0x04) != 0 )
			{
				val = api.get_video_size( 0 );
				if ( session.videoSize != val && val > 0 )
				{
					session.videoSize = val;
					enqueue( eventQueue, new Frame( this, 19, val, 0 ) );
				}
				
				// The first video report moves the session to phase 4.
				if ( session.phase == 3 )
				{
					session.phase = 4;
					enqueue( eventQueue, new Frame( this, 20, 0, 0 ) );
				}
			}
			
			// While an alarm is active, save a snapshot under the account's folder.
			if ( session.playback == 0 && session.alarm > 0 )
			{
				String root = Environment.getExternalStorageDirectory().getPath() + "/cam9007";
				File rootDir = new File( root );
				if ( !rootDir.exists() )
				{
					try { rootDir.mkdirs(); }
					catch( Exception e ) {}
				}
				
				// If the account is null, string concatenation names the folder "null".
				String path = root + "/" + session.account;
				File accountDir = new File( path );
				if ( !accountDir.exists() )
				{
					try { accountDir.mkdirs(); }
					catch( Exception e ) {}
				}
				
				String filename = path + "/" + ByteTimeUtil.formatStamp( new Date().getTime() ) + " alarm.jpg";
				File file = new File( filename );
				// A file that already exists under the same time-based name is not snapshotted
				// again.
				if ( !file.exists() )
				{
					api.make_snapshot( 0, filename );
					// Event 23 is sent only if the snapshot file actually appeared.
					if ( file.exists() )
						 enqueue( eventQueue, 
							      new Frame( this, 23, 0, 0, filename, null ) );
				}
			}
			break;
			
		case 36: // Channel data.
			for( ; ; )
			{
				// Try to read the data length at first.
			    buf = new byte[1];
			    // A zero-length read asks only for the pending size.
			    val = api.get_channel_data( 0, buf, 0 );
			    if ( val == 0 ) break;
			
			    // Get the data.
			    buf = new byte[val+32];
			    val = api.get_channel_data( 0, buf, buf.length );
			    if ( val == 0 ) break;
			    
			    // If the data is not started with "playback ", ignore it.
			    if ( ByteTimeUtil.compareBytesAt( buf, 0, "playback " ) != 0 )
			    	 continue;
	
			    try { // Send the data to upper user to process it.
			    	  str = new String( buf, 0, val, "UTF-8" );
			    	
					  enqueue( eventQueue, 
						 	   new Frame( this, 48, 0, 0, str, null ) );
					} 
					catch (UnsupportedEncodingException e) {}
			}
			break;
			
		case 35: // Channel report.
			for( ; ; )
			{
			    buf = new byte[1280];
			    // Each report is read into its own 1280-byte buffer, because a queued frame keeps
			    // a reference to it.
			    val = api.get_channel_report( 0, buf, buf.length );
			    if ( val == 0 ) break;
			
			    // Pass the packet data to the upper user.
				if ( buf[0] == -128 )
				{
					 Frame f = new Frame( this, 24, val, 0 );
					 f.payload = buf;
			    	 enqueue( eventQueue, f );
				}
				else if ( session.playback == 0 && buf[0] == -127 )
				{
					// The alarm value is sent little-endian, one byte or four.
					session.alarm  = buf[1] & 0xff;
					// With val 5 and buf[1..4] = 0x10, 0x27, 0, 0, alarm = 0x2710 = 10000.
					if ( val == 5 )
					{
						session.alarm += (buf[2] & 0xff) << 8;
						session.alarm += (buf[3] & 0xff) << 16;
						session.alarm += (buf[4] & 0xff) << 24;
					}
				
					enqueue( eventQueue, new Frame( this, 
							                        21,
							                        session.alarm, 0 ) );
				}
			}
			break;
			
		// The captured audio is processed, encoded and sent on the channel;
		// the received audio is decoded and given to the player.
		case 1: // Audio capture tick.
			if ( state == 0 || (session.streamBits & 0x02) == 0 )
				 break;
			
			byte frame[] = new byte[1280];
			int  datalen;
				 
			// Returns 1280 only when a full frame is ready; the first call starts capture and
			// returns 0.
			datalen = audioCapture.read( 1000, frame );
			if ( datalen == 1280 )
			{
				// First, process the voice for AGC.
				api.audio_agc_process(  2000, frame, datalen );
			
				// Then, encode the sound data.
				out = new byte[1280];
				val = api.audio_encode_process( 3000, frame, 1280, out );

				api.channel_send_audio( 0, out, val );
			}
		
			break;
			
		case 34: // Channel audio.
			// Pending audio is drained even when the speaker is off, so nothing stays queued.
			for( ; ; )
			{
				// Retrieve from system;
				buf = new byte[1280];
				val = api.get_channel_audio( 0,  buf, buf.length );
				if ( val == 0 ) break;
				
				// If audio player is not enable, ignore.
			    if ( (session.streamBits & 0x01) == 0 )
				     continue;
			    
				// First decode the audio for the streaming coming.
				out = new byte[4096];
				// Only output of exactly 1280 bytes is played, matching the player's frame size.
				val = api.audio_decode_process( 4000, buf, val, out );

				// Only whole frames are played.
				if ( val != 1280 )
					 continue;

				// Then, just play the audio stream.
				audioPlayer.write( 5000, out );
			}
			
			break; 
		}
	}
	
	/*======================================================================
	 *
	 *                             USER INTERFACE
	 *
	 *======================================================================*/

	public void disconnect()
	{
		this.enqueue( commandQueue,
			          new Frame( this, 2, 0, 0 ) );
	}

	//---------------------------------------------------------------------------
	public void rotateSurface( int angle )
	{
		this.enqueue( commandQueue,
			          new Frame( this, 17, angle, 0 ) );
	}

	//---------------------------------------------------------------------------
	public void moveCamera( int action,  int speed )
	{
		this.enqueue( commandQueue,
			          new Frame( this, 21, action, speed ) );
	}

	//---------------------------------------------------------------------------
	public void init( Context ctxt, FrameListener l )
	{
		// Blocks until the work thread has created api.
		this.domain   = ctxt.getString( R.string.default_nsm_domain );
		this.listener = l;
		this.surfaceHolder   = null;
		this.state    = 0;
		this.audioCapture = new AudioCapture();
		this.audioPlayer = new AudioPlayer();
		this.session = new SessionState( this );
		this.session.reset();
		this.handler  = new FrameHandler( this );
		this.commandQueue = new LinkedList();
		this.eventQueue = new LinkedList();
		
        // Create working thread ready for action.
		this.api = null;  
		this.thread = new Thread( this );
		this.thread.start();
	        
        // Wait for it's ready.
        while( this.api == null )
        {
        	// The loop rechecks api after each wake; run() notifies once api is set. api is checked
        	// again under the lock, so a notify sent just before it was taken is not waited for.
        	synchronized( this )
        	{
        	    if ( this.api == null )
        	        try { wait(); }
        	        catch (InterruptedException e) { }
        	}
        }
	}
	
    //---------------------------------------------------------------------------
	public void setSurface( SurfaceHolder h )
	{
		// The holder is set on the caller's thread; the work thread reads it when command 16 runs.
		this.surfaceHolder = h;
		this.enqueue( commandQueue,
			          new Frame( this, 16, 0, 0 ) );
	}

	//---------------------------------------------------------------------------
	public void takeSnapshot( String path )
	{
		this.enqueue( commandQueue, 
				      new Frame( this, 20, 0, 0, path, null ) );
	}
	
	//---------------------------------------------------------------------------
	public void connect( String n, String acc, String pass )
	{    
		// The account is written on the caller's thread, before the connect command is queued.
		this.session.account = n;
		this.enqueue( commandQueue, 
				      new Frame( this, 1, 0, 0, acc, pass ) );
	}
			
	//---------------------------------------------------------------------------
	public void sendData( byte[] data, int len )
	{
		Frame f = new Frame( this, 22, len, 0 );
		f.payload = data;
		
		this.enqueue( this.commandQueue, f );
	}
	
	//---------------------------------------------------------------------------
	public void release()
	{   
	    // Stop the channel if running.
		this.state = 0;
        if ( this.thread != null )
		{
            // Notify 512 makes the work thread call stop(); its loop ends once check_notify
            // returns 0, and then join returns.
            synchronized( this )
            {	if ( this.api != null )
            		 this.api.post_notify( 512 );
            }
            
		    // Wait for it's quit.
            try { this.thread.join(); } catch( Exception e ) { }
            this.thread = null;
		}
        // These are cleared only after the work thread has exited.
        this.session = null;
        this.audioCapture = null;
        this.audioPlayer = null;
    } 
	
    //---------------------------------------------------------------------------
	public void setStreamFlags( int flags )
	{
		this.enqueue( this.commandQueue,
		              new Frame( this, 18, flags, 0 ) );
	}

	//---------------------------------------------------------------------------
	public void startPlayback( String filename )
	{
		this.enqueue( this.commandQueue,
		              new Frame( this, 23, 0, 0, filename, null ) );
	}
		
	//---------------------------------------------------------------------------
	public void selectChannel( int n )
	{
		this.enqueue( this.commandQueue, 
				      new Frame( this, 19, n, 0 ) );
	}
	
	/*======================================================================
	 *
	 *                                WORK THREAD
	 *
	 *======================================================================*/
    @Override
	public void run()
	{   
	    int     val;
	    String  str;
	    Frame   f;
	    HeartbeatTask t;
	
		// Create the core instance.
        synchronized( this )
        {
	        // api is created on this thread, and the notify releases init().
	        this.api = new MonitorAPI();
    	    notify();
        }
        
        // Start up the service.
        str  = "";
		str += "[monitor]\n";
        str += "linesmax=1\n"; 
        str += "encrypt=1\n";
	    str += "default_nsm_domain=@" + this.domain + "\n";      
	        
	    // The config passed is "[monitor]" followed by three key=value lines, with the domain
	    // prefixed by "@".
	    this.api.start( str );
	    
	    // Inform that the command queue need to be processed.
	    api.post_notify( 528 );
	    
		// The thread will terminated when the release is called.  
		t = new HeartbeatTask( this );
		timer = new Timer();
		// The first heartbeat comes after 1 s, then one every 40 ms, which is 25 per second.
		timer.schedule( t, 1000, 40 );
		
		for( ; (val = this.api.check_notify()) != 0; )
		{
			// Process command which maybe generated by User thread.
			if ( val == 528 )
			{
			     // Each 528 drains every queued command, so one wake covers any number of
			     // enqueues.
			     while( (f = takeFrame(commandQueue)) != null )
			            dispatchCommand( f );

				 continue;
			}
			else if ( val == 512 )
			{   // Stop the native service; the loop ends once it reports 0.
				api.stop();
				continue;
			}
			
			// A native event is waiting to be processed.
			handleNotify( val ); 
		}
		
		// Delete the Timer, so the TIMER will be stop.
		timer.cancel();
		// The timer is cancelled before api is cleared below, so no new heartbeat is scheduled
		// against a null api.
		timer = null;

		// Signal that the native instance is gone.
        synchronized( this )
        {
	        this.api = null;
    	    notify();
        }
	}
}
