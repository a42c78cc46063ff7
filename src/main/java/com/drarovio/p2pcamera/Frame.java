/*
 * Plain record of one item taken from a CameraSession's event queue and handed to FrameListener.
 * Every field is public and mutable, and both constructors leave payload null.
 */
package com.drarovio.p2pcamera;

class Frame
{
    public int kind;
    public int index;
    public int size;
    public byte[] payload;
    public String text;
    public String extra;
    final CameraSession owner;

    public Frame(CameraSession owner, int kind, int index, int size)
    {
        this.owner = owner;
        this.kind = kind;
        this.index = index;
        this.size = size;
        text = null;
        extra = null;
    }

    public Frame(CameraSession owner, int kind, int index, int size, String text, String extra)
    {
        this.owner = owner;
        this.kind = kind;
        this.index = index;
        this.size = size;
        this.text = text;
        this.extra = extra;
    }
}
