/*
 * Turns each MusicPlayerTrack value into artist, title and duration text and lets
 * DefaultListCellRenderer draw it as a label; other values pass through unchanged.
 */
package org.brivetia;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import org.brivetia.api.MusicPlayerTrack;

/**
 * Draws a track as "Artist - Title (mm:ss)".
 */
@SuppressWarnings("serial")
public class MusicPlayerTrackCellRenderer extends DefaultListCellRenderer
{
    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
        Object text = value;
        if (value instanceof MusicPlayerTrack)
        {
            MusicPlayerTrack track = (MusicPlayerTrack) value;
            // The duration in seconds is formatted by TunesDirector.getDurationBreakdown; a null
            // artist or title appears as the text null through string concatenation.
            text = track.getArtist() + " - " + track.getTitle() + " (" + TunesDirector.getDurationBreakdown(track.getDuration()) + ")";
        }
        return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
    }
}
