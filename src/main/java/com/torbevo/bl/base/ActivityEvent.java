package com.torbevo.bl.base;

/**
 * EventBus events between the activity screens.
 */
public class ActivityEvent {
    /** Asks the activity page to load its data again. */
    public static class RefreshData {
    }
}
