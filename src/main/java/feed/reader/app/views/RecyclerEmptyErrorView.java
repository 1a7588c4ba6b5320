/*
 * RecyclerView that shows or hides an empty view and holds back scrolls while the list is empty.
 * An adapter observer calls updateEmptyView on full changes, inserts and removes. updateEmptyView
 * shows the empty view at zero items and, once items exist, performs a scroll position that was
 * asked for earlier. setAdapter moves the observer from the old adapter to the new one.
 */
package feed.reader.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView that shows its empty view while its adapter holds no items.
 */
public class RecyclerEmptyErrorView extends RecyclerView {
    public View emptyView;
    /**
     * NO_POSITION means no scroll is waiting.
     */
    public int pendingPosition = NO_POSITION;

    /**
     * Only full changes and count-changing events are watched, since moves and item updates leave
     * the item count as it was.
     */
    public final AdapterDataObserver observer = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyView();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyView();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyView();
        }
    };

    public RecyclerEmptyErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // Unregistering first keeps a replaced adapter from calling back into this view.
        if (getAdapter() != null) {
            getAdapter().unregisterAdapterDataObserver(observer);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer);
        }
        // With a null adapter this does nothing, and the empty view keeps its last visibility.
        updateEmptyView();
    }

    // A position asked for while the list is still empty is kept until its items arrive
    @Override
    public void scrollToPosition(int position) {
        // With no adapter at all, the scroll goes straight through. For example,
        // scrollToPosition(0) on an empty list is stored and performed when the first items are
        // inserted.
        if (getAdapter() != null && getAdapter().getItemCount() == 0) {
            pendingPosition = position;
        } else {
            super.scrollToPosition(position);
        }
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        updateEmptyView();
    }

    public void updateEmptyView() {
        if (emptyView != null && getAdapter() != null) {
            emptyView.setVisibility(getAdapter().getItemCount() == 0 ? VISIBLE : GONE);
        }
        if (pendingPosition != NO_POSITION && getAdapter() != null && getAdapter().getItemCount() > 0) {
            super.scrollToPosition(pendingPosition);
            // Cleared so that later inserts do not scroll back to the same position again.
            pendingPosition = NO_POSITION;
        }
    }
}
