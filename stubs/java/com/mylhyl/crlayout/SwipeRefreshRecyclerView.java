// Stand-in for the crlayout library's SwipeRefreshRecyclerView: pull to refresh around a RecyclerView, load more at the end.
package com.mylhyl.crlayout;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Wraps a RecyclerView it creates itself; scrolling down to the last item with a
 * LinearLayoutManager, while not refreshing, calls the load listener once until setLoading(false),
 * and autoRefresh shows the spinner and calls the refresh listener directly.
 */
public class SwipeRefreshRecyclerView extends SwipeRefreshLayout {
    private final RecyclerView recyclerView;
    private OnRefreshListener refreshListener;
    private SwipeRefreshAdapterView.OnListLoadListener loadListener;
    private boolean loading;

    public SwipeRefreshRecyclerView(Context context) {
        this(context, null);
    }

    public SwipeRefreshRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        recyclerView = new RecyclerView(context);
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                RecyclerView.LayoutManager lm = rv.getLayoutManager();
                if (dy > 0 && !loading && !isRefreshing() && loadListener != null && lm instanceof LinearLayoutManager
                        && ((LinearLayoutManager) lm).findLastVisibleItemPosition() == lm.getItemCount() - 1) {
                    loading = true;
                    loadListener.onListLoad();
                }
            }
        });
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        recyclerView.setLayoutManager(layoutManager);
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
        super.setOnRefreshListener(listener);
    }

    public void setOnListLoadListener(SwipeRefreshAdapterView.OnListLoadListener listener) {
        loadListener = listener;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void autoRefresh() {
        setRefreshing(true);
        if (refreshListener != null) {
            refreshListener.onRefresh();
        }
    }
}
