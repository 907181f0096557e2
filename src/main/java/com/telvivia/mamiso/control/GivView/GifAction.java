/*
 * Callback with one method taking a boolean parse status and a frame index.
 */
package com.telvivia.mamiso.control.GivView;

public interface GifAction {

    public void parseOk(boolean parseStatus, int frameIndex);
}
