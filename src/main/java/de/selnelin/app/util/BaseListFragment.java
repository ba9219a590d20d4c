/*
 * Base for fragments that show a list of T in a RecyclerView, with an optional pull-to-refresh
 * wrapper. Subclasses supply the row layout, layout manager, view holders and loadData, and loaded
 * results come back through ListLoadCallback, which stops the refresh spinner and replaces the
 * items via setItems. The items list is shared by the fragment, the inner ListAdapter and the
 * click listener, and while it is null or empty the adapter shows a single placeholder row from
 * item_empty instead of data. onResume starts the first load and starts another whenever the list
 * is empty again.
 */
package de.selnelin.app.util;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.selnelin.app.App;
import de.selnelin.app.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The view must contain a RecyclerView with id Rv; a SwipeRefreshLayout with id Srl is optional,
 * and every use of refreshLayout checks it for null.
 */
public abstract class BaseListFragment<T> extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private RecyclerClickListener itemTouchListener;
    private SwipeRefreshLayout refreshLayout;

    private List<T> items;
    /**
     * Stays true until the first onResume, so the first resume loads even when items is already
     * non-empty.
     */
    private boolean firstLoad = true;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
    }

    private void initViews() {
        View view = getView();

        // May be null when the layout has no Srl; pull-to-refresh and the spinner are then skipped
        // everywhere.
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.Srl);
        if (refreshLayout != null) {
            refreshLayout.setOnRefreshListener(this);
            refreshLayout.setColorSchemeResources(
                    R.color.accent,
                    R.color.accentDark,
                    R.color.accentLight);
            applyRefreshOffset();
        }

        recyclerView = (RecyclerView) view.findViewById(R.id.Rv);
        if (refreshLayout != null) {
            // pull to refresh only when the list is scrolled to the top
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView list, int dx, int dy) {
                    // With no children there is nothing to scroll, so refresh stays enabled; a
                    // first child whose top is negative means the list is scrolled down.
                    refreshLayout.setEnabled(list.getChildCount() == 0 || list.getChildAt(0).getTop() >= 0);
                }
            });
        }

        recyclerView.setLayoutManager(createLayoutManager());
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Positions come from touches on the RecyclerView; with an empty list the only row is the
        // placeholder at position 0, so the isEmpty guards keep get(0) from being called on an
        // empty list.
        itemTouchListener = new RecyclerClickListener(recyclerView, getActivity()) {
            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean intercept) {
                // ignore
            }

            @Override
            protected void onItemClick(View view, int position) {
                if (!getItems().isEmpty()) {
                    BaseListFragment.this.onItemClick(view, position, getItems().get(position));
                }
            }

            @Override
            protected void onItemLongClick(View view, int position) {
                if (!getItems().isEmpty()) {
                    BaseListFragment.this.onItemLongClick(view, position, getItems().get(position));
                }
            }
        };
        recyclerView.addOnItemTouchListener(itemTouchListener);

        // adapter is null on first creation and again after onDestroyView, so each new view starts
        // with a fresh empty items list, which makes the next onResume see an empty list and load
        // again.
        if (adapter == null) {
            setItems(new ArrayList<T>());
            adapter = new ListAdapter();
        }
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onDestroyView() {
        // Detaches the listeners and adapter from the view being destroyed; initViews builds new
        // ones for the next view.
        recyclerView.clearOnScrollListeners();
        recyclerView.removeOnItemTouchListener(itemTouchListener);
        itemTouchListener = null;
        recyclerView.setAdapter(null);
        adapter = null;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Example: first resume loads; a later resume with 3 items does nothing; a resume after
        // the list became empty loads again, or, when shouldRefreshOnResume returns false, just
        // sets createEmptyList again.
        if (firstLoad || isListEmpty()) {
            firstLoad = false;
            if (shouldRefreshOnResume()) {
                onRefresh();
            } else {
                setItems(createEmptyList());
            }
        }
    }

    @Override
    public final void onRefresh() {
        if (refreshLayout != null) {
            refreshLayout.setEnabled(false);
            refreshLayout.setRefreshing(true);
        }
        loadData();
    }

    protected boolean isListEmpty() {
        return getItems().isEmpty();
    }

    private void applyRefreshOffset() {
        TypedValue value = new TypedValue();
        // Resolves the theme's actionBarSize attribute to a dimension resource and converts it to
        // pixels, so the spinner comes to rest that far below the top.
        getActivity().getTheme().resolveAttribute(R.attr.actionBarSize, value, true);
        int progressOffset = getResources().getDimensionPixelSize(value.resourceId);
        refreshLayout.setProgressViewOffset(false, 0, progressOffset);
    }

    protected final RecyclerView getRecyclerView() {
        return recyclerView;
    }

    protected final RecyclerView.Adapter getAdapter() {
        return adapter;
    }

    protected final List<T> getItems() {
        return items;
    }

    /**
     * Stores the given list itself, so later changes to it show up in the adapter; notifications
     * are sent only while isActive() is true and an adapter exists.
     */
    protected void setItems(List<T> items) {
        this.items = items;
        if (isActive() && adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    protected boolean shouldRefreshOnResume() {
        return true;
    }

    protected List<T> createEmptyList() {
        return new ArrayList<T>();
    }

    protected void onItemClick(View view, int position, T item) {
        // to be overridden
    }

    protected void onItemLongClick(View view, int position, T item) {
        // to be overridden
    }

    /**
     * Inserts at the top and skips an item already contained (by equals). Example: an empty list
     * shows 1 placeholder row; after the add it still has 1 row, so a full refresh is used instead
     * of notifyItemInserted, which would expect 2.
     */
    protected final void addItem(List<T> list, T item, boolean notifyOnChange) {
        if (list.contains(item)) {
            return;
        }
        list.add(0, item);
        if (notifyOnChange) {
            if (list.size() > 1) {
                getAdapter().notifyItemInserted(0);
            } else {
                getAdapter().notifyDataSetChanged();
            }
        }
    }

    protected final void removeItem(int index) {
        removeItemAt(getItems(), index, true);
    }

    /**
     * Mirrors addItem: removing the last item brings back the placeholder, keeping the count at 1,
     * so a full refresh is sent. An index out of range throws from List.remove before any
     * notification.
     */
    protected final void removeItemAt(List<T> list, int index, boolean notifyOnChange) {
        list.remove(index);
        if (notifyOnChange) {
            if (list.size() > 0) {
                getAdapter().notifyItemRemoved(index);
            } else {
                getAdapter().notifyDataSetChanged();
            }
        }
    }

    protected abstract int getLayoutId();

    /**
     * The layout of one row.
     */
    protected abstract int getItemLayoutId();

    protected abstract RecyclerView.LayoutManager createLayoutManager();

    protected abstract ItemViewHolder createViewHolder(View itemView);

    protected abstract void loadData();

    /**
     * emptyState can only be set through the private constructor, used by the adapter's
     * placeholder; subclass holders always report false and are always bound.
     */
    public abstract class ItemViewHolder extends RecyclerView.ViewHolder {

        private boolean emptyState;

        protected ItemViewHolder(View view) {
            this(view, false);
        }

        private ItemViewHolder(View view, boolean emptyState) {
            super(view);
            this.emptyState = emptyState;
        }

        protected final Context getContext() {
            return App.context;
        }

        protected abstract void bindItem(int position, T item);

        public boolean isEmptyState() {
            return emptyState;
        }
    }

    /**
     * Null items on success become an empty list, which shows the placeholder.
     */
    public class ListLoadCallback extends ActivityCallback<T[]> {
        public ListLoadCallback() {
            super();
        }

        public ListLoadCallback(boolean useDialog) {
            super(useDialog);
        }

        @Override
        public void success(T[] items, Response response) {
            handleResponse(items, response);
        }

        public void handleResponse(T[] items, Response response) {
            if (refreshLayout != null) {
                refreshLayout.setEnabled(true);
                refreshLayout.setRefreshing(false);
            }
            // When the fragment is no longer active the results are dropped, though the spinner is
            // still stopped.
            if (BaseListFragment.this.isActive()) {
                List<T> itemList = new ArrayList<>();
                if (items != null) {
                    itemList.addAll(Arrays.asList(items));
                }
                applyItems(itemList);
            }
        }

        @Override
        public void failure(RetrofitError error) {
            if (refreshLayout != null) {
                refreshLayout.setEnabled(true);
                refreshLayout.setRefreshing(false);
            }
            super.failure(error);
            if (BaseListFragment.this.isActive()) {
                // A failed load replaces the items with createEmptyList, so stale rows are not
                // left on screen.
                applyItems(BaseListFragment.this.createEmptyList());
            }
        }

        // hook for subclasses to handle the loaded items differently
        protected void applyItems(List<T> items) {
            BaseListFragment.this.setItems(items);
        }
    }

    /**
     * Switches between one placeholder row and real rows based on whether the shared items list is
     * null or empty.
     */
    private class ListAdapter extends RecyclerView.Adapter {

        // view type of the placeholder shown while the list is empty
        private final int emptyViewType = 10;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((ItemViewHolder) holder, position);
        }

        public ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            View itemView;
            ItemViewHolder itemViewHolder;

            // The placeholder uses the shared item_empty layout and an anonymous holder whose
            // bindItem does nothing.
            if (viewType == emptyViewType) {
                itemView = LayoutInflater.from(BaseListFragment.this.getActivity()).inflate(R.layout.item_empty, parent, false);
                itemViewHolder = new ItemViewHolder(itemView, true) {
                    @Override
                    protected void bindItem(int position, T item) {
                        // empty
                    }
                };
            } else {
                itemView = LayoutInflater.from(BaseListFragment.this.getActivity()).inflate(BaseListFragment.this.getItemLayoutId(), parent, false);
                itemViewHolder = BaseListFragment.this.createViewHolder(itemView);
            }
            return itemViewHolder;
        }

        public void bindHolder(ItemViewHolder holder, int position) {
            // Skips the placeholder, whose position 0 has no matching item.
            if (!holder.isEmptyState()) {
                holder.bindItem(position, BaseListFragment.this.getItems().get(position));
            }
        }

        @Override
        public int getItemCount() {
            if (BaseListFragment.this.getItems() == null || BaseListFragment.this.getItems().isEmpty()) {
                return 1;
            } else {
                return BaseListFragment.this.getItems().size();
            }
        }

        @Override
        public int getItemViewType(int position) {
            if (BaseListFragment.this.getItems() == null || BaseListFragment.this.getItems().isEmpty()) {
                return emptyViewType;
            } else {
                // For a non-empty list every row gets the default type 0, so all rows use
                // getItemLayoutId and createViewHolder.
                return super.getItemViewType(position);
            }
        }
    }
}
