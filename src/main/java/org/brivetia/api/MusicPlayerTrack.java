package org.brivetia.api;

/**
 * A track of a player's library or playlist.
 */
public interface MusicPlayerTrack
{
    public String getArtist();

    public String getTitle();

    /**
     * The length in seconds.
     */
    public int getDuration();

    /**
     * null means the track has no identifier of its own.
     */
    public default String getIdentifier()
    {
        return null;
    }
}
