/*
 * Timer task whose every run posts a step to the activity's UI thread that sets the shared matrix
 * to the current angle and then advances it.
 */
package com.callenor.live;

import android.graphics.Matrix;

import java.util.TimerTask;

class RotateTask extends TimerTask {
    final Matrix matrix;
    /**
     * Angle in degrees, read and incremented only inside the posted Runnable, so one degree per
     * run.
     */
    float angle = 0;
    final StreamActivity activity;

    RotateTask( StreamActivity activity, Matrix matrix ) {
        this.activity = activity;
        this.matrix = matrix;
    }

    @Override
    public void run() {
        App.log("rotate");
        activity.runOnUiThread(
            new Runnable() {
                @Override
                public void run() {
                    matrix.setRotate( angle );
                    angle++;
                }
            }
        );

    }
}
