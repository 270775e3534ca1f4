/*
 * Assigns ReceiveFragment's three view fields from the inflated layout and sets them to null in
 * unbind. Unlike AboutFragment_ViewBinding it registers no click listeners, because server taps go
 * through the adapter's item click listener.
 */
package info.accessibility_service.speekie.fragment;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import info.accessibility_service.speekie.R;
import info.accessibility_service.speekie.view.EmptyRecyclerView;

public class ReceiveFragment_ViewBinding implements Unbinder {
  private ReceiveFragment target;

  public ReceiveFragment_ViewBinding(ReceiveFragment target, View source) {
    this.target = target;

    target.vTxtUserName = Utils.findRequiredViewAsType(source, R.id.txt_user_name, "field 'vTxtUserName'", EditText.class);
    target.vTxtRecyclerEmpty = Utils.findRequiredViewAsType(source, R.id.txt_rv_empty, "field 'vTxtRecyclerEmpty'", TextView.class);
    target.vRecyclerServers = Utils.findRequiredViewAsType(source, R.id.rv_receive_servers, "field 'vRecyclerServers'", EmptyRecyclerView.class);
  }

  @Override
  public void unbind() {
    ReceiveFragment target = this.target;
    // target is cleared first, so calling unbind a second time throws instead of clearing fields
    // again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.vTxtUserName = null;
    target.vTxtRecyclerEmpty = null;
    target.vRecyclerServers = null;
  }
}
