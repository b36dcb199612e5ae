package com.jwenfeng.library.pulltorefresh;

/**
 * Stand-in for the pull-to-refresh library (com.jwenfeng.library.pulltorefresh), which no
 * registry serves: what a pull down (refresh) or up (loadMore) asks for.
 */
public interface BaseRefreshListener {
    void refresh();

    void loadMore();
}
