package com.mivorio.dev894708.app1061107;

/**
 * Whether AudioService holds audio focus.
 */
public enum AudioFocusState {
	NoFocus, Focused
}
