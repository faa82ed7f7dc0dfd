package org.brivetia.api;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.util.Collection;

import org.json.JSONObject;

/**
 * A music player that Tunes Director controls. getPlayerState gives a JSON object with artist,
 * title, playerState (1 playing, 0 not), duration and position (seconds), volume (0 to 100),
 * repeat and shuffle, and error where the player can't be reached.
 */
public interface MusicPlayerRemote
{
    public void play();

    public void pause();

    public void next();

    public void previous();

    /**
     * The keys are those listed for the interface above.
     */
    public JSONObject getPlayerState();

    /**
     * On the same 0 to 100 scale as the state's volume.
     */
    public void setVolume(int volume);

    /**
     * parent is the component to place any settings dialog over.
     */
    public void configure(Component parent);

    public void setRepeat(boolean value);

    public void setShuffle(boolean value);

    /**
     * LibrarySearch treats a null result as no results.
     */
    public Collection<MusicPlayerTrack> searchLibrary(String text);

    public Collection<MusicPlayerTrack> getPlaylist();

    public void enqueue(MusicPlayerTrack track);

    public void jump(MusicPlayerTrack track);

    public BufferedImage getArtwork();

    /**
     * No remote of this version edits a playlist; these do nothing unless a remote overrides them.
     */
    public default void removeFromPlaylist(int index)
    {
    }

    public default void movePlaylistTrack(int fromIndex, int toIndex)
    {
    }

    public default void jumpToPlaylistIndex(int index)
    {
    }
}
