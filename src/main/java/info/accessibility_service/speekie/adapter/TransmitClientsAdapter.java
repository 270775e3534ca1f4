/*
 * Lists clients as plain text rows, each showing the client's address string, on top of the base
 * adapter's list handling and click reporting.
 */
package info.accessibility_service.speekie.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;

import info.accessibility_service.speekie.R;
import info.accessibility_service.speekie.model.Client;

import java.util.List;

public class TransmitClientsAdapter extends BaseItemAdapter<Client> {

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    public TransmitClientsAdapter(Context context, List<Client> items) {
        super(context, R.layout.item_client, items);
    }

    @Override
    public ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // inflateLayout uses the item_client layout that the constructor passed to the base class.
        return new TransmitClientsViewHolder(
            inflateLayout(parent)
        );
    }

    class TransmitClientsViewHolder extends ItemViewHolder<Client> {
        @BindView(R.id.txt_client)
        TextView vTxtClient;

        TransmitClientsViewHolder(View view) {
            super(view);
        }

        @Override
        protected void bindItem(Client item) {
            // The base bindItem runs first, storing the item and making the row clickable.
            super.bindItem(item);
            // A null item leaves the text the reused row showed before.
            if (item != null) {
                vTxtClient.setText(item.getAddressString());
            }
        }
    }
}
