/*
 * Holds one bitmap and its delay, and links to the next frame so frames form a singly linked list.
 */
package com.telvivia.mamiso.control.GivView;

import android.graphics.Bitmap;

/**
 * 组成GIF图像的帧对象
 */

public class GifFrame {

    public GifFrame nextFrame = null;      // 链表中的下一帧

    public Bitmap image;

    public int delay;          // 本帧的延时时间

    public GifFrame(Bitmap im, int del) {
        image = im;
        delay = del;
    }
}
