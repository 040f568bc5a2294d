package com.mivorio.dev894708.app1061107;

/**
 * What the screens hold of the bound AudioCacheService.
 */
public interface AudioCacheListener {
}
