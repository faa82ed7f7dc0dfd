/*
 * Adapts a Spotify Track to the player's track interface, exposing its first artist, name,
 * whole-second duration and the URI that enqueue needs.
 */
package org.brivetia.api.spotify;

import org.brivetia.api.MusicPlayerTrack;

import se.michaelthelin.spotify.model_objects.specification.Track;

public class SpotifyTrack implements MusicPlayerTrack
{
    private Track spotTrack;

    public SpotifyTrack(Track spotTrack)
    {
        this.spotTrack = spotTrack;
    }

    @Override
    public String getArtist()
    {
        return spotTrack.getArtists()[0].getName();
    }

    @Override
    public String getTitle()
    {
        return spotTrack.getName();
    }

    @Override
    public int getDuration()
    {
       // Truncates: 215999 ms gives 215 seconds.
       return (int) (spotTrack.getDurationMs() / 1000.0f);
    }

    public String getTrackUri()
    {
        return this.spotTrack.getUri();
    }
}
