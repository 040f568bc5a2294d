/*
 * Contract for a parser that turns raw playlist bytes into a ParseResult with playlist info, its
 * tracks and a completion flag, plus calls for readiness, names and reset.
 */
package com.mivorio.dev894708.app1061107;

import java.io.ByteArrayInputStream;
import java.util.List;

public interface PlaylistParser
{
    final class ParseResult
    {
        public boolean complete;
        public PlaylistInfo playlist;
        public List<AudioItem> tracks;
    }


    ParseResult parse(ByteArrayInputStream input, String first, String second, String third, AudioItem.SourceType sourceType, String fourth);
    List<String> listNames();
    boolean isReady();
    void reset();

}
