/*
 * Two playback modes, STREAM and DOWNLOAD_AND_PLAY, as a closed set of choices.
 */
package com.mivorio.dev894708.app1061107;

enum PlaybackMode
{

    STREAM, DOWNLOAD_AND_PLAY;
}
