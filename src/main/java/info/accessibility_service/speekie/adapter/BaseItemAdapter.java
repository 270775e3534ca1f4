/*
 * Provides a RecyclerView adapter base that holds a list of items and a row layout, and leaves
 * creating view holders to subclasses. onBindViewHolder passes the item at each position to the
 * holder's bindItem, which stores it and makes the row clickable. setItems and appendItems both
 * end in insertItems, which adds to the list and then notifies either the inserted range or a full
 * refresh. A row click is reported to a single ItemClickListener with the item and its adapter
 * position.
 */
package info.accessibility_service.speekie.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseItemAdapter<T> extends RecyclerView.Adapter {
    protected Context context;
    /**
     * The list passed to the constructor is stored as it is and changed in place by clear and
     * addAll, so it must be mutable and is shared with the caller.
     */
    protected List<T> items;
    protected int layoutResId;
    private BaseItemAdapter.ItemClickListener<T> itemClickListener;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast relies on createItemViewHolder always returning an ItemViewHolder.
        bindViewHolder((ItemViewHolder)holder, position);
    }

    public BaseItemAdapter(Context context, int layoutResId, List<T> items) {
        this.items = items;
        this.layoutResId = layoutResId;
        this.context = context;
    }

    protected View inflateLayout(ViewGroup parent) {
        return inflateView(parent, layoutResId);
    }

    protected View inflateView(ViewGroup parent, int layoutResId) {
        return LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
    }

    private T getItem(int position) {
        return items.get(position);
    }

    public void bindViewHolder(ItemViewHolder holder, int position) {
        holder.bindItem(getItem(position));
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        if(items != null) return items.size();
        return 0;
    }

    public void setItems(List<? extends T> items) {
        setItems(items, false);
    }

    /**
     * Example: replacing 3 items with 2 without animation notifies removal of positions 0 to 2,
     * adds the 2 items at index 0, and then calls notifyDataSetChanged.
     */
    public void setItems(List<? extends T> items, boolean animate) {
        if(this.items != null) {
            int count = this.items.size();
            this.items.clear();
            notifyItemRangeRemoved(0, count);
        } else {
            // A fresh list replaces null so that appendItems has a list to add to.
            this.items = new ArrayList<>();
        }

        this.appendItems(items, animate);
    }

    public void appendItems(List<? extends T> items, boolean animate) {
        int index;
        if(this.items != null) {
            index = this.items.size();
        } else {
            index = 0;
        }

        this.insertItems(items, index, animate);
    }

    public void insertItems(List<? extends T> items, int index, boolean animate) {
        if(this.items != null) {
            // index must lie between 0 and the current size, or addAll throws
            // IndexOutOfBoundsException; items after index shift down.
            this.items.addAll(index, items);
            if(animate) {
                // With animate, inserting 2 items at index 3 notifies positions 3 and 4; without
                // it the whole list is redrawn.
                notifyItemRangeInserted(index, items.size());
            } else {
                notifyDataSetChanged();
            }
        } else {
            // With no list yet, setItems creates one and comes back here through appendItems with
            // index 0.
            this.setItems(items, animate);
        }
    }

    public void clearItems() {
        // No notification is sent when there is nothing to clear.
        if(this.items != null && !this.items.isEmpty()) {
            this.items.clear();
            notifyDataSetChanged();
        }
    }

    public void setItemClickListener(ItemClickListener<T> itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public abstract BaseItemAdapter.ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType);

    public class ItemViewHolder<D> extends RecyclerView.ViewHolder implements View.OnClickListener {
        protected View itemView;
        private D item;

        public ItemViewHolder(View view) {
            super(view);

            this.itemView = view;
            // Binding here fills the subclass @BindView fields before bindItem is first called.
            ButterKnife.bind(this, view);
        }

        protected void bindItem(D item) {
            this.item = item;

            this.itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition returns -1 while the holder has no current position, so the range
            // check drops such clicks and any click past the end of the list.
            int position = this.getAdapterPosition();
            if(position >= 0 && position < BaseItemAdapter.this.items.size()) {
                if(BaseItemAdapter.this.itemClickListener != null) {
                    BaseItemAdapter.this.itemClickListener.onItemClick(BaseItemAdapter.this.getItem(position), position);
                }
            }
        }
    }

    public interface ItemClickListener<T> {
        void onItemClick(T item, int position);
    }
}
