/*
 * Presents a bottom-anchored dialog where the user tunes a running stream: preview size, color
 * filter, focus mode, exposure compensation, white balance, a fast-connection flag and the server.
 * The host must inject the settings, camera view, publisher, server list and callbacks through the
 * setters before the dialog is built, because initView reads them at once. Each control writes its
 * change into the shared StreamSettings and, for the camera ones, applies it to the camera or
 * publisher right away and fires its Event. Only the positive button persists the settings and
 * fires onSave.
 */
package com.callenor.live;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.seu.magicfilter.utils.MagicFilterType;

import java.util.ArrayList;
import java.util.List;

import net.ossrs.yasea.SrsPublisher;

import org.json.JSONArray;
import org.json.JSONObject;

public class StreamOptionsFragment extends DialogFragment {

  /**
   * Shared with the host and changed in place by every control listener; it must be set before
   * onCreateDialog, since initView reads connectionFast and resolution from it.
   */
  StreamSettings settings;

  private AppCameraView videoView;

  private SrsPublisher publisher;

  /**
   * Set in onAttach and cleared in onDetach; used as the context for each spinner adapter.
   */
  private StreamActivity activity;

  Spinner mCameraSizes;

  Spinner mCameraFocus;

  Spinner mServers;

  CheckBox mConnectionFast;

  /**
   * Each entry is a JSON object whose "name" labels a spinner row; the row index is the entry
   * index plus one.
   */
  JSONArray servers = null;

  private NegativeSeekBar mBrightness;

  /**
   * Each callback is optional and is null-checked before it runs.
   */
  private Event onSave;
  private Event onIso;
  private Event onDimensions;
  private Event onFilter;
  private Event onCameraFocus;
  private Event onServer;

  View view;
  View mServersWrap;

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialog_NoOverlay);

    // initView fills this.view, which setView below needs, so it must run first.
    this.initView();

    builder
            .setPositiveButton("Сохранить", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Persists first, then hands the same settings object to the host.
                settings.save();

                if (onSave != null) {
                  onSave.run(settings);
                }
              }
            })
            .setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
              }
            });
    builder.setView(this.view);
    AlertDialog dialog = builder.create();
    Window window = dialog.getWindow();
    if (window != null) {
      // Anchors the dialog to the bottom of the screen; the check covers a dialog that has no
      // window.
      window.setGravity(Gravity.BOTTOM);
    }
    return dialog;
  }

  void initView() {
    // Inflated with no parent; builder.setView attaches it to the dialog.
    this.view = getActivity().getLayoutInflater().inflate(R.layout.fragment_stream_options, null);
    this.mCameraSizes = view.findViewById(R.id.cameraSizes);
    this.mCameraFocus = view.findViewById(R.id.cameraFocus);
    this.mServers = view.findViewById(R.id.servers);
    this.mServersWrap = view.findViewById(R.id.serversWrap);
    this.mBrightness = view.findViewById(R.id.brightness);
    this.mConnectionFast = view.findViewById(R.id.connectionFast);
    // The stored value is applied before the listener is attached, so restoring it fires no
    // callback.
    this.mConnectionFast.setChecked(this.settings.connectionFast);
    this.mConnectionFast.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        settings.connectionFast = isChecked;
      }
    });
    // Each of these reads the live camera from videoView; the ones that find no camera return
    // early and leave their control empty.
    this.setCameraSizes();
    this.setFilters();
    this.setCameraFocuses();
    this.setBrightness();
    this.setWhiteBalance();
    this.showServers();
  }

  public void setSettings(StreamSettings settings) {
    this.settings = settings;
  }

  public void setVideoView(AppCameraView videoView) {
    this.videoView = videoView;
  }

  public void setPublisher(SrsPublisher publisher) {
    this.publisher = publisher;
  }

  public void setServers(JSONArray servers) {
    this.servers = servers;
  }

  public void setOnSave(Event onSave) {
    this.onSave = onSave;
  }

  public void setOnIso(Event onIso) {
    this.onIso = onIso;
  }

  public void setOnDimensions(Event onDimensions) {
    this.onDimensions = onDimensions;
  }

  public void setOnFilter(Event onFilter) {
    this.onFilter = onFilter;
  }

  public void setOnCameraFocus(Event onCameraFocus) {
    this.onCameraFocus = onCameraFocus;
  }

  public void setOnServer(Event onServer) {
    this.onServer = onServer;
  }

  private void showServers() {
    // With no servers the whole server row is hidden and no listener is attached.
    if (this.servers == null || this.servers.length() <= 0) {
      this.mServersWrap.setVisibility(View.GONE);
      return;
    }

    List<String> spinnerArray =  new ArrayList<String>();

    // "Авто" takes position 0, so each server sits one position after its array index.
    spinnerArray.add("Авто");

    try {
      for (int i = 0; i < this.servers.length(); i++) {
        spinnerArray.add(this.servers.optJSONObject(i).optString("name"));
      }
    } catch (Exception e) {
      // A failure is logged, and the entries added before it stay in the list.
      App.error(e);
    }

    if (spinnerArray.size() <= 0) {
      return;
    }

    ArrayAdapter<String> adapter =
            new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, spinnerArray);

    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

    this.mServers.setAdapter(adapter);

    this.mServers.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // position 0 is the automatic choice
        JSONObject server = null;
        // Position 0 leaves server null to mean automatic; for example, position 2 maps to
        // servers[1].
        if (position > 0) {
          server = servers.optJSONObject(position - 1);
        }

        if (onServer != null) {
          onServer.run(server);
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });

    // The row becomes visible only after its adapter and listener are in place.
    this.mServersWrap.setVisibility(View.VISIBLE);
  }

  private void setCameraSizes() {
    Camera camera = this.videoView.getCamera();

    if (camera == null) {
      return;
    }

    List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();

    if (sizes.size() <= 0) {
      return;
    }

    List<String> spinnerArray =  new ArrayList<String>();
    int currentSize = -1;

    for (int i = 0; i < sizes.size(); i++) {
      Camera.Size size = sizes.get(i);
      // Builds labels such as "1280x720", the same form StreamSettings parses back into width and
      // height.
      String sizeStr = String.format("%sx%s", size.width, size.height);
      spinnerArray.add(sizeStr);
      // Finds the saved resolution among the supported sizes; if none matches, currentSize stays
      // -1 and the spinner keeps its default row.
      if (!this.settings.resolution.isEmpty() && this.settings.resolution.equals(sizeStr)) {
        currentSize = i;
      }
    }

    ArrayAdapter<String> adapter =
      new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, spinnerArray);

    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

    this.mCameraSizes.setAdapter(adapter);
    if (currentSize >= 0) {
      this.mCameraSizes.setSelection(currentSize);
    }

    this.mCameraSizes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      // Flag kept per listener instance: false until the spinner's own first selection event has
      // been swallowed.
      private boolean firstClick = false;

      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The spinner reports its initial selection by itself: that first event is skipped.
        if (this.firstClick) {
          // Spinner positions match the sizes list one to one, so the label at the position is the
          // chosen size.
          settings.resolution = spinnerArray.get(position);
          App.log("change resolution: " + settings.resolution);
          if (onDimensions != null) {
            onDimensions.run(settings.resolution);
          }
        } else {
          this.firstClick = true;
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
  }

  private void setFilters() {
    ButtonsGroup group = view.findViewById(R.id.filtersWrap);

    if (group == null) {
      return;
    }

    final MagicFilterType[] filters = MagicFilterType.values();

    // The order here sets the button order; a name with no matching MagicFilterType constant gets
    // no button.
    String[] filtersNames = new String[] {
            "SKETCH",
            "AMARO",
            "BRANNAN",
            "INKWELL",
            "KEVIN",
            "PIXAR",
            "SUTRO",
            "EARLYBIRD",
            "FREUD",
            "SUNRISE",
            "SUNSET",
            "WHITECAT",
            "BLACKCAT",
            "SKINWHITEN",
            "BEAUTY",
            "HEALTHY",
            "ROMANCE",
            "SAKURA",
            "WARM",
            "ANTIQUE",
            "NOSTALGIA",
            "CALM",
            "LATTE",
            "TENDER",
            "COOL",
    };

    // The group's "none" action switches the publisher back to the plain NONE filter.
    group.setOnNone(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        publisher.switchCameraFilter(MagicFilterType.NONE);
        if (onFilter != null) {
          onFilter.run(MagicFilterType.NONE);
        }
      }
    });

    // For each wanted name, searches the enum and stops at the first match, so each name yields at
    // most one button.
    for (String filtersName : filtersNames) {
      for (MagicFilterType filter : filters) {
        if (filter.name().equals(filtersName)) {
          String name = filter.name().toLowerCase();
          // Turns the enum name into a title-cased label, for example "EARLYBIRD" becomes
          // "Earlybird".
          name = name.substring(0, 1).toUpperCase() + name.substring(1);
          Button button = group.addButton(name);
          button.addOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              if (publisher != null) {

                App.log("set filter: " + filter.name());

                try {
                  // A failing filter switch is logged, and onFilter still runs below.
                  publisher.switchCameraFilter(filter);
                } catch (Exception e) {
                  App.error(e);
                }
              }
              if (onFilter != null) {
                onFilter.run(filter);
              }
            }
          });
          break;
        }
      }
    }
  }

  private void setCameraFocuses() {
    Camera camera = this.videoView.getCamera();
    if (camera == null) {
      return;
    }

    // Lists the camera's supported focus modes, which fill the rest of the spinner after the entry
    // added below.
    List<String> spinnerArray =  camera.getParameters().getSupportedFocusModes();

    // Putting "Авто" at index 0 shifts every real mode one position down.
    spinnerArray.add(0, "Авто");

    String currentFocus = camera.getParameters().getFocusMode();

    App.log("currentFocus: " + currentFocus);

    ArrayAdapter<String> adapter =
            new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, spinnerArray);

    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

    mCameraFocus.setAdapter(adapter);

    if (currentFocus != null) {
      try {
        App.log("currentFocus position: " + adapter.getPosition(currentFocus));
        // The current mode is found by its text; any error from the lookup or selection is logged,
        // not thrown.
        this.mCameraFocus.setSelection(adapter.getPosition(currentFocus));
      } catch (Exception e) {
        App.error(e);
      }
    }

    mCameraFocus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      private boolean firstClick = false;

      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The spinner reports its initial selection by itself: that first event is skipped.
        if (this.firstClick) {
          // Position 0 stores an empty string, which stands for automatic focus.
          String mode = "";
          if (position > 0) {
            mode = spinnerArray.get(position);
          }
          // Stored per camera: id 1 goes to the front slot, any other id to the back slot.
          settings.setCameraFocus(mode, videoView.getCameraId());
          if (onCameraFocus != null) {
            onCameraFocus.run(mode);
          }
        } else {
          this.firstClick = true;
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
  }

  private void setWhiteBalance() {
    final ButtonsGroup group = view.findViewById(R.id.whiteBalance);
    final Camera camera = videoView.getCamera();

    if (group == null || camera == null) {
      return;
    }

    // Read once, to highlight the matching button while the buttons are built.
    String wb = camera.getParameters().getWhiteBalance();

    // The "none" action sets the camera to automatic white balance and stores an empty string for
    // the current camera.
    group.setOnNone(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Camera camera = videoView.getCamera();

        if (camera == null) {
          return;
        }

        try {
          Camera.Parameters params = camera.getParameters();

          params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);

          settings.setCameraWhiteBalance("", videoView.getCameraId());

          camera.setParameters(params);
        } catch (Exception e) {
          App.error(e);
        }
      }
    });

    // A camera without white balance settings lists none.
    List<String> balances = camera.getParameters().getSupportedWhiteBalance();
    // When the camera lists no modes, only the "none" action is available.
    if (balances == null) {
      return;
    }

    for (final String balanceName : balances) {

      final Button button = group.addButton(balanceName);

      // Marks the button that matches the camera's current mode as active.
      if (wb != null && wb.equals(balanceName)) {
        group.setActive(button);
      }

      button.addOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {

          Camera camera = videoView.getCamera();

          if (camera == null) {
            return;
          }

          // Reads fresh parameters from the camera, applies the chosen mode, then stores it for
          // the current camera id.
          Camera.Parameters params = camera.getParameters();

          params.setWhiteBalance(balanceName);

          camera.setParameters(params);

          settings.setCameraWhiteBalance(balanceName, videoView.getCameraId());
        }
      });
    }
  }

  private void setBrightness() {
    Camera camera = this.videoView.getCamera();

    if (camera != null) {
      Camera.Parameters params = camera.getParameters();

      // The bar takes the camera's own compensation range, so a progress value is the compensation
      // step itself; for example, min -3 and max 3 give seven positions.
      int current = params.getExposureCompensation();
      int min = params.getMinExposureCompensation();
      int max = params.getMaxExposureCompensation();

      App.log("Brightness min: %s, max: %s, current: %s", min, max, current);

      this.mBrightness.setMin(min);
      this.mBrightness.setMax(max);
      this.mBrightness.setProgress(current);
    }

    // Attached after setProgress, so the initial value sets nothing on the camera.
    this.mBrightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        App.log("Brightness: " + progress);

        Camera camera = videoView.getCamera();

        if (camera == null) {
          return;
        }

        Camera.Parameters params = camera.getParameters();

        // Each change is stored and then pushed to the camera at once.
        settings.setCameraBrightness(progress, videoView.getCameraId());

        params.setExposureCompensation(progress);

        camera.setParameters(params);
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {

      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {

      }
    });
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The host must be a StreamActivity; any other context makes this cast throw.
    this.activity = (StreamActivity) context;
  }

  @Override
  public void onDetach() {
    super.onDetach();
    this.activity = null;
  }
}
