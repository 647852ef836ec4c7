package com.ralrolin.schoolyardmatching;

import com.google.android.gms.analytics.Tracker;

/**
 * Implemented by the activities that host GameSizeFragment, which sends its analytics event
 * through the host's tracker.
 */
public interface ITrackerProvider {
    Tracker getTracker();
}
