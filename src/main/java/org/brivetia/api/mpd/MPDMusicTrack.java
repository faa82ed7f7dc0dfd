/*
 * Holds one MPD song as an immutable value: artist, title and duration for the shared track
 * interface, plus the file path that MPDRemote later sends back to MPD to enqueue it.
 */
package org.brivetia.api.mpd;

import org.brivetia.api.MusicPlayerTrack;

public class MPDMusicTrack implements MusicPlayerTrack
{
    private final String artist;
    private final String title;
    private final int duration;
    private final String file;

    /**
     * Null strings are stored as empty, so getters never return null; duration is kept exactly as
     * given.
     */
    public MPDMusicTrack(String artist, String title, int duration, String file)
    {
        this.artist = artist == null ? "" : artist;
        this.title = title == null ? "" : title;
        this.duration = duration;
        this.file = file == null ? "" : file;
    }

    @Override
    public String getArtist() { return this.artist; }

    @Override
    public String getTitle() { return this.title; }

    @Override
    public int getDuration() { return this.duration; }

    public String getFile() { return this.file; }
}
