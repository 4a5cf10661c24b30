/*
 * Stand-in for the ad network SDK that MainActivity imports. It serves no ad: nothing is
 * fetched or shown, and no listener is ever called.
 */
package com.google.ads;

public interface Ad {
}
