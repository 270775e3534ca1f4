/*
 * Assigns TransmitClientsViewHolder's vTxtClient to the TextView with id txt_client inside the row
 * view, and clears that field on unbind.
 */
package info.accessibility_service.speekie.adapter;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import info.accessibility_service.speekie.R;

public class TransmitClientsAdapter$TransmitClientsViewHolder_ViewBinding implements Unbinder {
  private TransmitClientsAdapter.TransmitClientsViewHolder target;

  @UiThread
  public TransmitClientsAdapter$TransmitClientsViewHolder_ViewBinding(TransmitClientsAdapter.TransmitClientsViewHolder target,
      View source) {
    this.target = target;

    // A missing view, or one that is not a TextView, throws instead of leaving the field null.
    target.vTxtClient = Utils.findRequiredViewAsType(source, R.id.txt_client, "field 'vTxtClient'", TextView.class);
  }

  @Override
  public void unbind() {
    TransmitClientsAdapter.TransmitClientsViewHolder target = this.target;
    // A second unbind throws, because target was set to null by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.vTxtClient = null;
  }
}
