/*
 * Assigns ReceiveServersViewHolder's vCheckServerName to the CheckedTextView with id
 * check_server_name inside the row view, and clears that field on unbind.
 */
package info.accessibility_service.speekie.adapter;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.CheckedTextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import info.accessibility_service.speekie.R;

public class ReceiveServersAdapter$ReceiveServersViewHolder_ViewBinding implements Unbinder {
  private ReceiveServersAdapter.ReceiveServersViewHolder target;

  @UiThread
  public ReceiveServersAdapter$ReceiveServersViewHolder_ViewBinding(ReceiveServersAdapter.ReceiveServersViewHolder target,
      View source) {
    this.target = target;

    // A missing view, or one that is not a CheckedTextView, throws instead of leaving the field
    // null.
    target.vCheckServerName = Utils.findRequiredViewAsType(source, R.id.check_server_name, "field 'vCheckServerName'", CheckedTextView.class);
  }

  @Override
  public void unbind() {
    ReceiveServersAdapter.ReceiveServersViewHolder target = this.target;
    // A second unbind throws, because target was set to null by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.vCheckServerName = null;
  }
}
