package com.torbevo.bl.views

/** An OnLoadListener for callers that only refresh, load more and retry. */
abstract class OnSimpleLoadListener : OnLoadListener {
    /**
     * Empty bodies so subclasses need to override only onRefresh, onLoadMore and onReRequest.
     */
    override fun onRequestFinish() {}
    override fun onRequestLoadMore() {}
}
