/*
 * Shows discovered network services as checkable rows, one row for each BonjourService in the
 * list. Each row shows the service name, or a fallback string when the name is empty, and is
 * checked when ConnectionRegistry.isSameService returns true for that service. Clicks are handled
 * by the base adapter.
 */
package info.accessibility_service.speekie.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import butterknife.BindView;

import com.github.druk.rx2dnssd.BonjourService;

import info.accessibility_service.speekie.R;
import info.accessibility_service.speekie.common.ConnectionRegistry;

import java.util.List;

public class ReceiveServersAdapter extends BaseItemAdapter<BonjourService> {

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Delegates to createItemViewHolder, as the base adapter already does.
        return createItemViewHolder(parent, viewType);
    }

    public ReceiveServersAdapter(Context context, List<BonjourService> items) {
        super(context, R.layout.item_server, items);
    }

    @Override
    @NonNull
    public ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // Inflates item_server directly, the same layout that the constructor passes to the base
        // class.
        return new ReceiveServersViewHolder(
                inflateView(parent, R.layout.item_server)
        );
    }

    class ReceiveServersViewHolder extends ItemViewHolder<BonjourService> {

        @BindView(R.id.check_server_name)
        CheckedTextView vCheckServerName;

        ReceiveServersViewHolder(View view) {
            super(view);
        }

        @Override
        protected void bindItem(BonjourService item) {
            super.bindItem(item);

            if(item != null) {
                // An empty service name shows the receive_unknown_server text; the code relies on
                // getServiceName returning a non-null string.
                if (!item.getServiceName().isEmpty()) {
                    vCheckServerName.setText(item.getServiceName());
                } else {
                    vCheckServerName.setText(context.getString(R.string.receive_unknown_server));
                }
                // The checked state is worked out again on every bind, so a reused row does not
                // keep the state of an earlier service.
                vCheckServerName.setChecked(ConnectionRegistry.getInstance().isSameService(item));
            }
        }
    }
}
