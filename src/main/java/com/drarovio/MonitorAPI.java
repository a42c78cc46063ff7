/*
 * Declares the Java entry points of the native MonitorAPI library: service start and stop, a
 * notification queue, one connection channel with its data, reports, commands and audio, media
 * session queries, lookup reports, and audio gain, encode and decode. CameraSession drives it from
 * one work thread. That thread calls start with a text configuration, then loops on check_notify
 * until it returns 0. Other threads wake the loop with post_notify: 528 means queued commands, 512
 * means stop and 256 is the heartbeat.
 */
package com.drarovio;

import android.view.Surface;

public class MonitorAPI {

	// Native library.
	static {
		// The library loads in the static initializer, so it is loaded once, before any native
		// method of the class can run.
		System.loadLibrary("MonitorAPI");
	}

	/*======================================================================
	 *
	 *									LOW LAYER API
	 *
     *======================================================================*/

    //----------------------------------------------------------------------
    // BASIC
    //----------------------------------------------------------------------
    public native void   start( String config );
    /**
     * CameraSession calls this when it takes code 512, then keeps polling check_notify until it
     * returns 0.
     */
    public native void   stop(  );

    //----------------------------------------------------------------------
    // NOTIFY
    //----------------------------------------------------------------------
    public native void   post_notify( int msg );
    /**
     * The caller acts on the low 16 bits of the returned code, and 0 ends its loop.
     */
    public native int    check_notify(  );

    //----------------------------------------------------------------------
    // CHANNEL API
    //----------------------------------------------------------------------
    public native void   channel_connect( int ch, String account, String password,
                                          int streamlevel );
    public native void   channel_disconn( int ch );
    /**
     * Fills ip and returns the length; the caller decodes it as UTF-8 only when the length is
     * above 0.
     */
    public native int    get_channel_ip(  int ch, byte[] ip );
    
    public native void   channel_send_data( int ch, byte[] buf, int len );
    /**
     * The caller first passes length 0 to learn the size, then reads again into a buffer 32 bytes
     * larger.
     */
    public native int    get_channel_data( int ch, byte[] buf, int len );
    /**
     * Returns 0 when no report is left; the caller loops until then.
     */
    public native int    get_channel_report( int ch, byte[] report, int maxlen );
    /**
     * Only the first len bytes of cmd are sent; the caller sends 2- or 3-byte commands.
     */
    public native void   channel_command( int ch, byte[] cmd, int len );
    
    public native void   channel_send_audio( int ch, byte[] buf, int len );
    public native int    get_channel_audio( int ch, byte[] buf, int len );
   
    //----------------------------------------------------------------------
    // MEDIA SESSION
    //----------------------------------------------------------------------
    public native int    get_audio_codec( int ch, byte[] codec );
    public native int    get_media_flags( int ch );
    public native int    get_stop_reason( int ch );
    public native void   make_snapshot( int ch, String filename );
    public native int    surface(  int ch, Surface surface );
    public native int    surface_rotate( int ch, int angle );
    public native int    get_video_size( int ch );

    //----------------------------------------------------------------------
    // LOOKUP
    //----------------------------------------------------------------------
    public native int    get_lookup_report( byte[] report, int maxlen );
    
    //----------------------------------------------------------------------
    // AUDIO
    //----------------------------------------------------------------------
    public native void   audio_agc_create(  int groupid, int param );
    /**
     * Each groupid names one instance; CameraSession uses 2000 for gain, 3000 for encode and 4000
     * for decode, created before processing and destroyed after.
     */
    public native void   audio_agc_process( int groupid, byte[] buf, int len );
    public native void   audio_agc_destroy( int groupid );
    
    public native void   audio_encode_create(  int groupid, byte[] param );
    /**
     * Returns the number of encoded bytes written to out_buf, which the caller sends as is.
     */
    public native int    audio_encode_process( int groupid, byte[] in_buf, int in_len,
    									       byte[] out_buf );
    public native void   audio_encode_destroy( int groupid );
    
    public native void   audio_decode_create(  int groupid, byte[] param );
    /**
     * The caller plays the output only when this returns exactly 1280.
     */
    public native int    audio_decode_process( int groupid, byte[] in_buf, int in_len,
    									       byte[] out_buf );
    public native void   audio_decode_destroy( int groupid );

}
