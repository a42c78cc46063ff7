/*
 * Callback through which FrameHandler passes each drained frame on the main thread.
 */
package com.drarovio.p2pcamera;

public interface FrameListener
{
    void onFrame(Frame frame);
}
