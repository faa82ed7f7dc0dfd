/*
 * Converts tracks to JSON objects. Null artist and title are written as empty strings, and the id
 * key is left out when the identifier is null or blank.
 */
package org.brivetia.api;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MusicPlayerTracks
{
    private MusicPlayerTracks() { }

    public static JSONObject toJson(MusicPlayerTrack track, int index)
    {
        JSONObject obj = new JSONObject();
        obj.put("index", index);
        obj.put("artist", track.getArtist() == null ? "" : track.getArtist());
        obj.put("title",  track.getTitle()  == null ? "" : track.getTitle());
        obj.put("duration", track.getDuration());
        String id = track.getIdentifier();
        if (id != null && !id.isBlank())
            obj.put("id", id);
        return obj;
    }

    public static JSONArray toJsonArray(Collection<MusicPlayerTrack> tracks)
    {
        JSONArray arr = new JSONArray();
        if (tracks == null)
            return arr;
        // The index counts only non-null tracks, so [a, null, b] gives indexes 0 and 1.
        int i = 0;
        for (MusicPlayerTrack tr : tracks)
        {
            if (tr == null)
                continue;
            arr.put(MusicPlayerTracks.toJson(tr, i++));
        }
        return arr;
    }
}
