// Stand-in for the crlayout library's SwipeRefreshAdapterView: holds the load-more listener type.
package com.mylhyl.crlayout;

public class SwipeRefreshAdapterView {
    public interface OnListLoadListener {
        void onListLoad();
    }
}
