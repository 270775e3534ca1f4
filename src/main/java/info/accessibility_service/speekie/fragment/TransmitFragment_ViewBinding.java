/*
 * Connects TransmitFragment's annotated fields to views in its layout and wires the start/stop
 * button's click to onStartStopTransmitClicked; unbind reverses all of it. The constructor fails
 * if any required id is absent from the layout, and the description string names the field in that
 * error.
 */
package info.accessibility_service.speekie.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import info.accessibility_service.speekie.R;
import info.accessibility_service.speekie.view.EmptyRecyclerView;
import info.accessibility_service.speekie.view.VUMeterView;

public class TransmitFragment_ViewBinding implements Unbinder {
  private TransmitFragment target;

  /**
   * Keeps the start/stop button so unbind can detach its listener.
   */
  private View view2131296295;

  @UiThread
  public TransmitFragment_ViewBinding(final TransmitFragment target, View source) {
    this.target = target;

    View view;
    target.vTxtServerName = Utils.findRequiredViewAsType(source, R.id.txt_server_name, "field 'vTxtServerName'", EditText.class);
    // One lookup serves both the field and the click handler, which is why the description names
    // both.
    view = Utils.findRequiredView(source, R.id.btn_transmit_start_stop, "field 'vBtnStartStop' and method 'onStartStopTransmitClicked'");
    target.vBtnStartStop = Utils.castView(view, R.id.btn_transmit_start_stop, "field 'vBtnStartStop'", Button.class);
    view2131296295 = view;
    // DebouncingOnClickListener drops clicks that arrive before the previous one is handled, so a
    // double tap calls onStartStopTransmitClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onStartStopTransmitClicked();
      }
    });
    target.vTxtConnectedClients = Utils.findRequiredViewAsType(source, R.id.txt_connected_clients, "field 'vTxtConnectedClients'", TextView.class);
    target.vTxtRecyclerEmpty = Utils.findRequiredViewAsType(source, R.id.txt_rv_empty, "field 'vTxtRecyclerEmpty'", TextView.class);
    target.vRecyclerClients = Utils.findRequiredViewAsType(source, R.id.rv_transmit_clients, "field 'vRecyclerClients'", EmptyRecyclerView.class);
    target.vLayoutMute = Utils.findRequiredViewAsType(source, R.id.layout_mute, "field 'vLayoutMute'", VUMeterView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TransmitFragment target = this.target;
    // Target is cleared first, so a second unbind throws instead of running twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.vTxtServerName = null;
    target.vBtnStartStop = null;
    target.vTxtConnectedClients = null;
    target.vTxtRecyclerEmpty = null;
    target.vRecyclerClients = null;
    target.vLayoutMute = null;

    // Removing the listener stops the button from referring to the fragment.
    view2131296295.setOnClickListener(null);
    view2131296295 = null;
  }
}
