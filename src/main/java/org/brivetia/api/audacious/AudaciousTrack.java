/*
 * Holds one immutable track reported by audtool and turns batched audtool output into a list of
 * such tracks. parseBatch reads four lines per track and numbers each one as startPosition plus
 * its order in the batch. It uses safeInt to clean the duration line and blankToNull to clean the
 * URI line.
 */
package org.brivetia.api.audacious;

import java.util.ArrayList;
import java.util.List;

import org.brivetia.api.MusicPlayerTrack;

public class AudaciousTrack implements MusicPlayerTrack
{
    private final String artist;
    private final String title;
    private final int duration;
    private final String identifier;
    private final int playlistPosition;

    public AudaciousTrack(String artist, String title, int duration, String identifier, int playlistPosition)
    {
        // Artist and title are never null after construction; the identifier may be.
        this.artist = artist == null ? "" : artist;
        this.title = title == null ? "" : title;
        this.duration = duration;
        this.identifier = identifier;
        this.playlistPosition = playlistPosition;
    }

    @Override
    public String getArtist()
    {
        return this.artist;
    }

    @Override
    public String getTitle()
    {
        return this.title;
    }

    @Override
    public int getDuration()
    {
        return this.duration;
    }

    @Override
    public String getIdentifier()
    {
        return this.identifier;
    }

    public int getPlaylistPosition()
    {
        return this.playlistPosition;
    }

    /**
     * Parse a batched audtool response with four lines per track
     * (artist, title, duration, file URI) into AudaciousTrack instances.
     *
     * Unparseable durations become 0, an empty URI becomes null, and parsing
     * stops early if the output has fewer lines than expected.
     */
    public static List<MusicPlayerTrack> parseBatch(String audtoolOutput, int startPosition, int expectedTracks)
    {
        List<MusicPlayerTrack> out = new ArrayList<MusicPlayerTrack>();
        if (audtoolOutput == null || expectedTracks <= 0)
            return out;

        // The -1 limit keeps trailing empty strings, so a last track whose URI line is empty still
        // has four lines.
        String[] lines = audtoolOutput.split("\\r?\\n", -1);
        int cursor = 0;
        // Each track needs four unread lines; e.g. 7 lines with 2 expected yields one track, since
        // the cursor is then 4 and 4 + 3 is not below 7.
        for (int i = 0; i < expectedTracks && cursor + 3 < lines.length; i++)
        {
            String artist = lines[cursor++];
            String title = lines[cursor++];
            int duration = safeInt(lines[cursor++]);
            String uri = lines[cursor++];
            out.add(new AudaciousTrack(artist, title, duration, blankToNull(uri), startPosition + i));
        }
        return out;
    }

    static int safeInt(String s)
    {
        if (s == null)
            return 0;
        // Parsed as a float and truncated toward zero, so "215.9" gives 215, while "abc" or ""
        // gives 0.
        try { return (int) Float.parseFloat(s.trim()); }
        catch (NumberFormatException e) { return 0; }
    }

    private static String blankToNull(String s)
    {
        // Only the empty string is mapped to null; a URI made only of spaces is kept as is.
        return (s == null || s.isEmpty()) ? null : s;
    }
}
