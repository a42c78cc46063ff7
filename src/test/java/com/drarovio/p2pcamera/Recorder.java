/*
 * Turns the session's outgoing commands, data and surface rotations into short strings in one
 * ordered list that tests compare with literals. It can also hand out queued channel reports.
 * Tests install it with spy once a session exists, so only calls made after that point are
 * recorded. Every other MonitorAPI method passes straight through to the wrapped instance.
 */
package com.drarovio.p2pcamera;

import android.view.Surface;

import com.drarovio.MonitorAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Put in place of a session's MonitorAPI, this passes every call on to the real one (the camera
 * stand-in) and records the commands, rotations and data that the app sends; reports added to it come
 * before the camera's own.
 */
class Recorder extends MonitorAPI
{
    /**
     * Every override forwards to this instance, so the session keeps talking to the same camera it
     * used before spy.
     */
    final MonitorAPI real;
    /**
     * Copy-on-write, so a test can iterate or stream the list, as matching does, while calls are
     * still being appended, without a ConcurrentModificationException.
     */
    final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * Each get_channel_report call takes one queued report, oldest first, and asks the real API
     * only once the queue is empty.
     */
    final Queue<byte[]> reports = new ConcurrentLinkedQueue<>();

    Recorder(MonitorAPI real)
    {
        this.real = real;
    }

    /** The recorded calls that start with the given text, in order. */
    List<String> matching(String prefix)
    {
        // Returns an empty list when nothing matches, which callers such as SettingsTest.startSent
        // check for.
        List<String> found = new ArrayList<>();
        for (String call : calls)
        {
            if (call.startsWith(prefix))
            {
                found.add(call);
            }
        }
        return found;
    }

    /** Puts a recorder in place of the session's native API. */
    static Recorder spy(CameraSession session)
    {
        // Wraps whatever api the session holds at that moment. Spying twice wraps the earlier
        // recorder, so both of them record.
        Recorder r = new Recorder(session.api);
        session.api = r;
        return r;
    }

    @Override
    public void start(String config)
    {
        real.start(config);
    }

    @Override
    public void stop()
    {
        real.stop();
    }

    @Override
    public void post_notify(int msg)
    {
        real.post_notify(msg);
    }

    @Override
    public int check_notify()
    {
        return real.check_notify();
    }

    @Override
    public void channel_connect(int ch, String account, String password, int streamlevel)
    {
        real.channel_connect(ch, account, password, streamlevel);
    }

    @Override
    public void channel_disconn(int ch)
    {
        real.channel_disconn(ch);
    }

    @Override
    public int get_channel_ip(int ch, byte[] ip)
    {
        return real.get_channel_ip(ch, ip);
    }

    @Override
    public void channel_send_data(int ch, byte[] buf, int len)
    {
        // Keeps only the first len bytes, decoded with the platform charset, and drops NUL
        // characters so that padded buffers compare as plain text such as "data playback start
        // ...".
        calls.add("data " + new String(buf, 0, len).replace("\0", ""));
        real.channel_send_data(ch, buf, len);
    }

    @Override
    public int get_channel_data(int ch, byte[] buf, int len)
    {
        return real.get_channel_data(ch, buf, len);
    }

    @Override
    public int get_channel_report(int ch, byte[] report, int maxlen)
    {
        // A queued report is copied whole and its own length is returned, without regard to
        // maxlen. A queued report must therefore be no longer than the caller's buffer.
        byte[] extra = reports.poll();
        if (extra == null)
        {
            return real.get_channel_report(ch, report, maxlen);
        }
        System.arraycopy(extra, 0, report, 0, extra.length);
        return extra.length;
    }

    @Override
    public void channel_command(int ch, byte[] cmd, int len)
    {
        StringBuilder s = new StringBuilder("command");
        for (int i = 0; i < len; i++)
        {
            // Masking with 0xff prints each byte as two lowercase hex digits, so bytes 0x80 and
            // 0x01 give "command 80 01" rather than ffffff80 for the first byte.
            s.append(String.format(" %02x", cmd[i] & 0xff));
        }
        calls.add(s.toString());
        real.channel_command(ch, cmd, len);
    }

    @Override
    public void channel_send_audio(int ch, byte[] buf, int len)
    {
        real.channel_send_audio(ch, buf, len);
    }

    @Override
    public int get_channel_audio(int ch, byte[] buf, int len)
    {
        return real.get_channel_audio(ch, buf, len);
    }

    @Override
    public int get_audio_codec(int ch, byte[] codec)
    {
        return real.get_audio_codec(ch, codec);
    }

    @Override
    public int get_media_flags(int ch)
    {
        return real.get_media_flags(ch);
    }

    @Override
    public int get_stop_reason(int ch)
    {
        return real.get_stop_reason(ch);
    }

    @Override
    public void make_snapshot(int ch, String filename)
    {
        real.make_snapshot(ch, filename);
    }

    @Override
    public int surface(int ch, Surface surface)
    {
        return real.surface(ch, surface);
    }

    @Override
    public int surface_rotate(int ch, int angle)
    {
        // The angle is recorded in decimal before forwarding, so 90 is stored as "rotate 90".
        calls.add("rotate " + angle);
        return real.surface_rotate(ch, angle);
    }

    @Override
    public int get_video_size(int ch)
    {
        return real.get_video_size(ch);
    }

    @Override
    public int get_lookup_report(byte[] report, int maxlen)
    {
        return real.get_lookup_report(report, maxlen);
    }

    @Override
    public void audio_agc_create(int groupid, int param)
    {
        real.audio_agc_create(groupid, param);
    }

    @Override
    public void audio_agc_process(int groupid, byte[] buf, int len)
    {
        real.audio_agc_process(groupid, buf, len);
    }

    @Override
    public void audio_agc_destroy(int groupid)
    {
        real.audio_agc_destroy(groupid);
    }

    @Override
    public void audio_encode_create(int groupid, byte[] param)
    {
        real.audio_encode_create(groupid, param);
    }

    @Override
    public int audio_encode_process(int groupid, byte[] in_buf, int in_len, byte[] out_buf)
    {
        return real.audio_encode_process(groupid, in_buf, in_len, out_buf);
    }

    @Override
    public void audio_encode_destroy(int groupid)
    {
        real.audio_encode_destroy(groupid);
    }

    @Override
    public void audio_decode_create(int groupid, byte[] param)
    {
        real.audio_decode_create(groupid, param);
    }

    @Override
    public int audio_decode_process(int groupid, byte[] in_buf, int in_len, byte[] out_buf)
    {
        return real.audio_decode_process(groupid, in_buf, in_len, out_buf);
    }

    @Override
    public void audio_decode_destroy(int groupid)
    {
        real.audio_decode_destroy(groupid);
    }
}
