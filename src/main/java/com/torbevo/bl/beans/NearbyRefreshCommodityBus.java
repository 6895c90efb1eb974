package com.torbevo.bl.beans;

/** EventBus event: the shop's goods and cart should be loaded again. */
public class NearbyRefreshCommodityBus {
}
