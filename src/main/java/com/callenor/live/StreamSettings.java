/*
 * Holds the stream preferences: resolution, per-camera focus and white balance, brightness, the
 * fast-connection flag and the camera id. The constructor passes the "stream" key to BaseSettings
 * and then calls loadSettings. The options dialog writes the public fields directly. An empty
 * string stands for the automatic or unset choice.
 */
package com.callenor.live;

class StreamSettings extends BaseSettings {

  public String resolution = "";
  public String cameraFocusFront = "";
  public String cameraFocusBack = "";
  public String whiteBalanceFront = "";
  public String whiteBalanceBack = "";
  public int brightness;
  public boolean connectionFast = false;
  public int cameraId = 0;

  StreamSettings() {
    super("stream");
    this.loadSettings();
  }

  /**
   * Parses "WxH" text, for example "1280x720" gives {1280, 720}; text that is empty or has no "x"
   * leaves width 0 and falls back to {300, 300}.
   */
  private int[] getPreviewResolution() {
    int[] res = new int[] { 0, 0 };
    if (!this.resolution.isEmpty()) {
      try {
        String[] arr = this.resolution.split("x");
        if (arr.length > 1) {
          res[0] = Integer.parseInt(arr[0]);
          res[1] = Integer.parseInt(arr[1]);
        }
      } catch (Exception e) {
        App.error(e);
      }
    }
    if (res[0] == 0) {
      res = new int[]{300, 300};
    }
    return res;
  }

  int getWidthPreview() {
    return this.getPreviewResolution()[0];
  }

  int getHeightPreview() {
    return this.getPreviewResolution()[1];
  }

  /**
   * Camera id 1 selects the front value and any other id selects the back value; the white balance
   * methods below use the same rule.
   */
  String getCameraFocus(int cameraId) {
    return (cameraId == 1) ? this.cameraFocusFront : this.cameraFocusBack;
  }

  void setCameraFocus(String value, int cameraId) {
    if (cameraId == 1) {
      this.cameraFocusFront = value;
    } else {
      this.cameraFocusBack = value;
    }
  }

  String getCameraWhiteBalance(int cameraId) {
    return (cameraId == 1) ? this.whiteBalanceFront : this.whiteBalanceBack;
  }

  void setCameraWhiteBalance(String value, int cameraId) {
    if (cameraId == 1) {
      this.whiteBalanceFront = value;
    } else {
      this.whiteBalanceBack = value;
    }
  }

  int getCameraBrightness(int cameraId) {
    return this.brightness;
  }

  void setCameraBrightness(int value, int cameraId) {
    this.brightness = value;
  }

  int getCameraId() {
    return this.cameraId;
  }
}
