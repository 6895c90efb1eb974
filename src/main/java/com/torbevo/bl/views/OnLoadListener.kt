package com.torbevo.bl.views

/** SwipeRecyclerView's callbacks: pull to refresh, load the next page, retry, and end of a load. */
interface OnLoadListener {
    /**
     * Only these three have empty defaults; every implementer must provide onRequestFinish and
     * onRequestLoadMore.
     */
    fun onRefresh() {}
    fun onLoadMore() {}
    fun onReRequest() {}
    fun onRequestFinish()
    /**
     * SwipeRecyclerView calls this right after onLoadMore, at the same scroll event.
     */
    fun onRequestLoadMore()
}
