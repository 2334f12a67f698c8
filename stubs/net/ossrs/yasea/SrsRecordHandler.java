// Stand-in for the MP4 record event handler of the camera/encoder/RTMP library, which can't be had
// here: it only holds the listener.
package net.ossrs.yasea;

import java.io.IOException;

/**
 * Never calls the listener, unlike the library's Handler subclass.
 */
public class SrsRecordHandler {

    public interface SrsRecordListener {
        void onRecordPause();

        void onRecordResume();

        void onRecordStarted(String msg);

        void onRecordFinished(String msg);

        void onRecordIOException(IOException e);

        void onRecordIllegalArgumentException(IllegalArgumentException e);
    }

    final SrsRecordListener listener;

    public SrsRecordHandler(SrsRecordListener listener) {
        this.listener = listener;
    }
}
