/*
 * Empty class with no fields or methods, so an instance carries only its type.
 */
package com.torbevo.bl.beans.nearby;

public class NearbyGoSettlementBus {
}
