package com.drarovio.p2pcamera;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.LanCameras;

import java.io.IOException;

/**
 * The app's start. Robolectric is the host, so this runs the launcher activity in it, lets the
 * splash move on, and prints the rows that the camera list shows, with the cameras that the LAN
 * stand-in (stubs/java/stubs/LanCameras.java) answers for. README names its command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    @Test
    public void run() throws IOException
    {
        LanCameras lan = LanCameras.start();
        ActivityController<face> splash = Ui.start(Ui.launcher());
        Ui.pass(2500);
        cam_list list = Ui.<cam_list>next(splash).get();
        Ui.pass(2500);
        lan.close();
        System.out.println("Camera list:");
        for (View row : Ui.rows(list))
        {
            System.out.println("  " + Ui.text(row, R.id.name) + " " + Ui.text(row, R.id.camid));
        }
    }
}
