package analytics

/** The analytics events under the name the inference code uses. */
typealias EventTracker = Analytics
