package com.mivorio.dev894708.app1061107;

/**
 * What a feed says about itself (its channel), as a PlaylistParser reads it.
 */
public class PlaylistInfo {
	public String title;
	public String author;
}
