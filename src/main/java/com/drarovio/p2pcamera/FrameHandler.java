/*
 * Empties a CameraSession's event queue on the main thread whenever message 768 arrives, and hands
 * each frame to the session's listener.
 */
package com.drarovio.p2pcamera;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class FrameHandler extends Handler
{
    final CameraSession client;

    public FrameHandler(CameraSession client)
    {
        super(Looper.getMainLooper());
        this.client = client;
    }

    @Override
    public void handleMessage(Message message)
    {
        if (message.what == 768)
        {
            // Loops until takeFrame returns null, so one message drains the whole queue. Frames
            // taken while no listener is set are dropped.
            while (true)
            {
                Frame frame = client.takeFrame(client.eventQueue);
                if (frame == null)
                {
                    break;
                }
                if (client.listener != null)
                {
                    client.listener.onFrame(frame);
                }
            }
        }
    }
}
