/*
 * Lets RoomActivity size a subclass's video view; getVideoCoef is width divided by height.
 */
package com.callenor.live;

import android.view.View;

interface RoomInterface {
    float getVideoCoef();

    View getVideoView();
}
