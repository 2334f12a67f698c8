// Stand-in for the encoder event handler of the camera/encoder/RTMP library, which can't be had
// here: it only holds the listener.
package net.ossrs.yasea;

/**
 * Never calls the listener, unlike the library's Handler subclass.
 */
public class SrsEncodeHandler {

    public interface SrsEncodeListener {
        void onNetworkWeak();

        void onNetworkResume();

        void onEncodeIllegalArgumentException(IllegalArgumentException e);
    }

    final SrsEncodeListener listener;

    public SrsEncodeHandler(SrsEncodeListener listener) {
        this.listener = listener;
    }
}
