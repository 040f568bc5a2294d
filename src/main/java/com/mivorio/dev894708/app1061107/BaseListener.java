package com.mivorio.dev894708.app1061107;

/**
 * Marker for the app's listener interfaces.
 */
public interface BaseListener {
}
