/*
 * Routes messages to cam_list on the thread that built this handler, which is the main thread when
 * created in onCreate: what 1 steps animations, and what 2 delivers the text line carried in obj.
 */
package com.drarovio.p2pcamera;

import android.os.Handler;
import android.os.Message;

class CamListHandler extends Handler
{
    final cam_list owner;

    CamListHandler(cam_list owner)
    {
        super();
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message message)
    {
        if (message.what == 1)
        {
            owner.animateItems();
        }
        else if (message.what == 2)
        {
            String scanLine = (String)(message.obj);
            cam_list.deliverScanLine(owner, scanLine);
        }
        super.handleMessage(message);
    }
}
