/*
 * Controls a user's Spotify playback through the Web API client and reports a polled player state
 * as JSON. The constructor builds the client from a settings object and restores tokens from it.
 * doAuth opens the browser at the consent page, receiveAccessCode swaps the returned code for
 * tokens, and doTokenRefresh renews the access token; each writes tokens and expiry back into that
 * same shared settings object. getPlayerState caches its JSON snapshot for 500 ms, refreshes the
 * token shortly before expiry, and rebuilds the snapshot from the current playback and full track
 * details.
 */
package org.brivetia.api.spotify;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;

import org.json.JSONObject;
import org.brivetia.TunesDirector;
import org.brivetia.api.MusicPlayerRemote;
import org.brivetia.api.MusicPlayerTrack;

import se.michaelthelin.spotify.SpotifyApi;
import se.michaelthelin.spotify.SpotifyHttpManager;
import se.michaelthelin.spotify.exceptions.detailed.UnauthorizedException;
import se.michaelthelin.spotify.model_objects.IPlaylistItem;
import se.michaelthelin.spotify.model_objects.credentials.AuthorizationCodeCredentials;
import se.michaelthelin.spotify.model_objects.miscellaneous.CurrentlyPlayingContext;
import se.michaelthelin.spotify.model_objects.specification.Image;
import se.michaelthelin.spotify.model_objects.specification.Paging;
import se.michaelthelin.spotify.model_objects.specification.Track;
import se.michaelthelin.spotify.requests.authorization.authorization_code.AuthorizationCodeRefreshRequest;
import se.michaelthelin.spotify.requests.authorization.authorization_code.AuthorizationCodeRequest;
import se.michaelthelin.spotify.requests.authorization.authorization_code.AuthorizationCodeUriRequest;
import se.michaelthelin.spotify.requests.data.player.AddItemToUsersPlaybackQueueRequest;
import se.michaelthelin.spotify.requests.data.player.GetInformationAboutUsersCurrentPlaybackRequest;
import se.michaelthelin.spotify.requests.data.player.PauseUsersPlaybackRequest;
import se.michaelthelin.spotify.requests.data.player.SetRepeatModeOnUsersPlaybackRequest;
import se.michaelthelin.spotify.requests.data.player.SetVolumeForUsersPlaybackRequest;
import se.michaelthelin.spotify.requests.data.player.SkipUsersPlaybackToNextTrackRequest;
import se.michaelthelin.spotify.requests.data.player.SkipUsersPlaybackToPreviousTrackRequest;
import se.michaelthelin.spotify.requests.data.player.StartResumeUsersPlaybackRequest;
import se.michaelthelin.spotify.requests.data.player.ToggleShuffleForUsersPlaybackRequest;
import se.michaelthelin.spotify.requests.data.search.simplified.SearchTracksRequest;
import se.michaelthelin.spotify.requests.data.tracks.GetTrackRequest;

public class SpotifyRemote implements MusicPlayerRemote
{
    /**
     * Latest snapshot handed to callers; every version has artist, title, playerState, duration,
     * position, repeat, shuffle, volume and lastStateFetch, while error appears only in failure
     * states and artwork only after a successful fetch.
     */
    public JSONObject playerState;
    /**
     * Caller's settings object, held by reference; the token methods write spotifyAccessToken,
     * spotifyRefreshToken and spotifyTokenExpiresAt into it, the same keys the constructor reads.
     */
    private JSONObject settings;
    public SpotifyApi spotifyApi;
    private final String clientId = "YOUR_SPOTIFY_CLIENT_ID";
    private final String clientSecret = "YOUR_SPOTIFY_CLIENT_SECRET";
    private String trackId = null;
    private Track currentTrack;
    /**
     * Epoch milliseconds at which the access token expires; 0 when unknown, which makes the first
     * poll try a refresh whenever a refresh token exists.
     */
    private long tokenExpiresAt;

    /**
     * Starts with an error snapshot, so callers see No Spotify Connection until a poll replaces
     * it; since lastStateFetch is now, calls within the first 500 ms return this placeholder
     * unchanged.
     */
    public SpotifyRemote(JSONObject settings)
    {
        this.settings = settings;
        JSONObject stateObj = new JSONObject();
        stateObj.put("artist","ERROR");
        stateObj.put("title","No Spotify Connection");
        stateObj.put("playerState", 0);
        stateObj.put("duration", 0);
        stateObj.put("position", 0);
        stateObj.put("repeat", false);
        stateObj.put("shuffle", false);
        stateObj.put("volume", 0);
        stateObj.put("lastStateFetch",System.currentTimeMillis());
        stateObj.put("error",true);
        this.playerState = stateObj;
        // Scheme, host and port fall back to the library's standard API endpoint but can be
        // overridden from settings; the local redirect URI is the one the consent page sends the
        // code back to.
        this.spotifyApi = new SpotifyApi.Builder()
                .setClientId(clientId)
                .setClientSecret(clientSecret)
                .setRedirectUri(SpotifyHttpManager.makeUri("http://127.0.0.1:6123/api/spotify/"))
                .setScheme(settings.optString("spotifyApiScheme", SpotifyApi.DEFAULT_SCHEME))
                .setHost(settings.optString("spotifyApiHost", SpotifyApi.DEFAULT_HOST))
                .setPort(settings.optInt("spotifyApiPort", SpotifyApi.DEFAULT_PORT))
                .build();
        // Missing tokens stay null, which getPlayerState treats as not authenticated.
        this.spotifyApi.setAccessToken(settings.optString("spotifyAccessToken", null));
        this.spotifyApi.setRefreshToken(settings.optString("spotifyRefreshToken", null));
        this.tokenExpiresAt = settings.optLong("spotifyTokenExpiresAt", 0);
    }

    /**
     * Exchanges the code from the redirect for access and refresh tokens and stores both on the
     * client and in settings; failures are only printed, leaving any earlier tokens in place.
     */
    public void receiveAccessCode(String accessCode)
    {
        try
        {
            AuthorizationCodeRequest authorizationCodeRequest = this.spotifyApi.authorizationCode(accessCode).build();
            AuthorizationCodeCredentials authorizationCodeCredentials = authorizationCodeRequest.execute();
            String accessToken = authorizationCodeCredentials.getAccessToken();
            String refreshToken = authorizationCodeCredentials.getRefreshToken();
            // getExpiresIn is in seconds, so 3600 gives an expiry one hour from now, stored in
            // milliseconds.
            this.tokenExpiresAt = System.currentTimeMillis() + (authorizationCodeCredentials.getExpiresIn() * 1000);
            this.settings.put("spotifyAccessToken", accessToken);
            this.settings.put("spotifyRefreshToken", refreshToken);
            this.settings.put("spotifyTokenExpiresAt", this.tokenExpiresAt);
            this.spotifyApi.setAccessToken(accessToken);
            this.spotifyApi.setRefreshToken(refreshToken);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Uses the stored refresh token to get a new access token; the refresh token itself is kept.
     * On failure the old expiry stays, so every poll older than 500 ms tries again.
     */
    public void doTokenRefresh()
    {
        try
        {
            AuthorizationCodeRefreshRequest authorizationCodeRefreshRequest = this.spotifyApi.authorizationCodeRefresh()
                .build();
                AuthorizationCodeCredentials authorizationCodeCredentials = authorizationCodeRefreshRequest.execute();
                String accessToken = authorizationCodeCredentials.getAccessToken();
                this.tokenExpiresAt = System.currentTimeMillis() + (authorizationCodeCredentials.getExpiresIn() * 1000);
                this.settings.put("spotifyAccessToken", accessToken);
                this.settings.put("spotifyTokenExpiresAt", this.tokenExpiresAt);
                this.spotifyApi.setAccessToken(accessToken);
                System.err.println("Spotify Token Refreshed");
        } catch (Exception e)
        {
            e.printStackTrace(System.err);
        }
    }

    /**
     * Builds the consent URI with the playback read and modify scopes and opens it in a browser;
     * tokens arrive only once the returned code is passed to receiveAccessCode.
     */
    public void doAuth()
    {
        try
        {
            AuthorizationCodeUriRequest authorizationCodeUriRequest = this.spotifyApi.authorizationCodeUri()
                  .scope("user-read-currently-playing user-read-playback-state user-modify-playback-state app-remote-control")
                  .build();
            final URI uri = authorizationCodeUriRequest.execute();
            TunesDirector.browseTo(uri.toString());
        } catch (Exception e)
        {
            e.printStackTrace(System.err);
        }
    }

    /**
     * An unauthorized response restarts the consent flow instead of retrying, and other failures
     * are only printed; pause, next, previous, setRepeat, setShuffle, searchLibrary and enqueue
     * handle errors the same way.
     */
    @Override
    public void play()
    {
        try
        {
            StartResumeUsersPlaybackRequest startResumeUsersPlaybackRequest = this.spotifyApi.startResumeUsersPlayback()
                    .build();
            startResumeUsersPlaybackRequest.execute();
        } catch (UnauthorizedException e)
        {
            doAuth();
        } catch (Exception e)
        {
            e.printStackTrace(System.err);
        }
    }

    @Override
    public void pause()
    {
        try
        {
            PauseUsersPlaybackRequest pauseUsersPlaybackRequest = this.spotifyApi.pauseUsersPlayback().build();
            pauseUsersPlaybackRequest.execute();
        } catch (UnauthorizedException e)
        {
            doAuth();
        } catch (Exception e)
        {
            e.printStackTrace(System.err);
        }
    }

    @Override
    public void next()
    {
        try
        {
            SkipUsersPlaybackToNextTrackRequest skipUsersPlaybackToNextTrackRequest = this.spotifyApi.skipUsersPlaybackToNextTrack()
              .build();
            skipUsersPlaybackToNextTrackRequest.execute();
        } catch (UnauthorizedException e)
        {
            doAuth();
        } catch (Exception e)
        {
            e.printStackTrace(System.err);
        }
    }

    @Override
    public void previous()
    {
        try
        {
            SkipUsersPlaybackToPreviousTrackRequest skipUsersPlaybackToPreviousTrackRequest = this.spotifyApi.skipUsersPlaybackToPreviousTrack()
              .build();
            skipUsersPlaybackToPreviousTrackRequest.execute();
        } catch (UnauthorizedException e)
        {
            doAuth();
        } catch (Exception e)
        {
            e.printStackTrace(System.err);
        }
    }

    /**
     * Returns the cached snapshot if it is at most 500 ms old, so frequent UI polls trigger at
     * most one round of API calls per half second.
     */
    @Override
    public JSONObject getPlayerState()
    {
        if ((System.currentTimeMillis() - this.playerState.optLong("lastStateFetch", 0)) > 500)
        {
            // Refreshes once less than five minutes remain: with an expiry of 1,000,000 ms, a
            // refresh is attempted as soon as the clock passes 700,000.
            if (this.spotifyApi.getRefreshToken() != null && System.currentTimeMillis() > (this.tokenExpiresAt - (5 * 60 * 1000)))
            {
                doTokenRefresh();
            }

            if (this.spotifyApi.getAccessToken() != null)
            {
                try
                {
                    GetInformationAboutUsersCurrentPlaybackRequest getInformationAboutUsersCurrentPlaybackRequest = this.spotifyApi
                          .getInformationAboutUsersCurrentPlayback()
                          .build();
                    CurrentlyPlayingContext currentlyPlayingContext = getInformationAboutUsersCurrentPlaybackRequest.execute();
                    // A null context means no current playback; the snapshot then shows Not
                    // Playing with zeroed values and no error flag.
                    if (currentlyPlayingContext != null)
                    {
                        IPlaylistItem playlistItem = currentlyPlayingContext.getItem();
                        // The item's id is used to load the full Track, whose artist list and
                        // album images fill the snapshot below.
                        if (this.trackId != playlistItem.getId() || this.currentTrack == null)
                        {
                            GetTrackRequest trackRequest = this.spotifyApi.getTrack(playlistItem.getId()).build();
                            this.currentTrack = trackRequest.execute();
                        }
                        JSONObject stateObj = new JSONObject();
                        // getArtworkUrl reads currentTrack, so it must run after the lookup above.
                        stateObj.put("artwork",getArtworkUrl());
                        // Only the first listed artist is shown.
                        stateObj.put("artist",currentTrack.getArtists()[0].getName());
                        stateObj.put("title",currentTrack.getName());
                        stateObj.put("playerState", currentlyPlayingContext.getIs_playing() ? 1 : 0);
                        // Milliseconds are truncated to whole seconds: 215999 ms becomes 215.
                        stateObj.put("duration", (int) (playlistItem.getDurationMs() / 1000.0f));
                        stateObj.put("position", (int) (currentlyPlayingContext.getProgress_ms() / 1000.0f));
                        stateObj.put("volume", currentlyPlayingContext.getDevice().getVolume_percent());
                        // Any repeat mode other than off, such as track or context, counts as
                        // repeat on.
                        stateObj.put("repeat",(!currentlyPlayingContext.getRepeat_state().equals("off")));
                        stateObj.put("shuffle",(currentlyPlayingContext.getShuffle_state()));
                        stateObj.put("lastStateFetch", System.currentTimeMillis());
                        this.playerState = stateObj;
                    } else {
                        JSONObject stateObj = new JSONObject();
                        stateObj.put("artist","Spotify");
                        stateObj.put("title","Not Playing");
                        stateObj.put("playerState", 0);
                        stateObj.put("duration", 0);
                        stateObj.put("position", 0);
                        stateObj.put("volume", 0);
                        stateObj.put("repeat",false);
                        stateObj.put("shuffle",false);
                        stateObj.put("lastStateFetch", System.currentTimeMillis());
                        this.playerState = stateObj;
                    }
                } catch (UnauthorizedException e)
                { // Handle unauthorized exception
                    // Clearing both tokens stops further refreshes and requests, so later polls
                    // take the no-token branch until receiveAccessCode stores new tokens.
                    System.err.println(e.getMessage());
                    e.printStackTrace(System.err);
                    this.spotifyApi.setAccessToken(null);
                    this.spotifyApi.setRefreshToken(null);
                    JSONObject stateObj = new JSONObject();
                    stateObj.put("artist","Spotify");
                    stateObj.put("title","press play to authenticate");
                    stateObj.put("playerState", 0);
                    stateObj.put("duration", 0);
                    stateObj.put("position", 0);
                    stateObj.put("volume", 0);
                    stateObj.put("repeat",false);
                    stateObj.put("shuffle",false);
                    stateObj.put("lastStateFetch", System.currentTimeMillis());
                    stateObj.put("error",true);
                    this.playerState = stateObj;
                } catch (Exception e)
                {
                    // Handle other exceptions
                    e.printStackTrace(System.err);
                    // The last state stays, with this fetch time, so the next poll still waits 500 ms.
                    this.playerState = new JSONObject(this.playerState.toString()).put("lastStateFetch", System.currentTimeMillis());
                }
            } else {
                    // Same error prompt as the unauthorized case, rebuilt on each poll older than
                    // 500 ms.
                    JSONObject stateObj = new JSONObject();
                    stateObj.put("artist","Spotify");
                    stateObj.put("title","press play to authenticate");
                    stateObj.put("playerState", 0);
                    stateObj.put("duration", 0);
                    stateObj.put("position", 0);
                    stateObj.put("volume", 0);
                    stateObj.put("repeat",false);
                    stateObj.put("shuffle",false);
                    stateObj.put("lastStateFetch", System.currentTimeMillis());
                    stateObj.put("error",true);
                    this.playerState = stateObj;
            }
            
        }
        // Callers get the cached object itself, so any change they make to it shows up in later
        // returns until the next rebuild.
        return this.playerState;
    }

    /**
     * Clamps to 0..100, so 130 becomes 100 and -5 becomes 0, and sends nothing when the value
     * equals the volume in the last snapshot, which is only as fresh as the last getPlayerState
     * call. Unlike the other commands, an unauthorized response here is only printed.
     */
    @Override
    public void setVolume(int volume)
    {
       try
        {
            if (volume > 100)
            {
                volume = 100;
            }
            if (volume < 0)
            {
                volume = 0;
            }
            if (volume != this.playerState.optInt("volume",0))
            {
                SetVolumeForUsersPlaybackRequest setVolumeForUsersPlaybackRequest = this.spotifyApi.setVolumeForUsersPlayback(volume)
                        .build();
                setVolumeForUsersPlaybackRequest.execute();
            }
        } catch (Exception e)
        {
           e.printStackTrace();
        }
    }

    /**
     * Cancelling or closing the dialog leaves authorization untouched.
     */
    @Override
    public void configure(Component parent)
    {
        if (JOptionPane.showConfirmDialog(parent, "Launch Spotify Authorization?", "Configure Spotify", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION)
        {
            this.doAuth();
        }
    }

    @Override
    public void setRepeat(boolean value)
    {
        try
        {
            // Repeat on maps to the context mode, repeating the whole playlist or album, never
            // single-track repeat.
            SetRepeatModeOnUsersPlaybackRequest setRepeatModeOnUsersPlaybackRequest = spotifyApi.setRepeatModeOnUsersPlayback(value ? "context" : "off")
              .build();
            setRepeatModeOnUsersPlaybackRequest.execute();
        } catch (UnauthorizedException e)
        {
            // Handle unauthorized exception
            doAuth();
        } catch (Exception e)
        {
            // Handle other exceptions
            e.printStackTrace(System.err);
        }
    }

    @Override
    public void setShuffle(boolean value)
    {
        try
        {
            ToggleShuffleForUsersPlaybackRequest toggleShuffleForUsersPlaybackRequest = spotifyApi.toggleShuffleForUsersPlayback(value)
              .build();
            toggleShuffleForUsersPlaybackRequest.execute();
        } catch (UnauthorizedException e)
        {
            doAuth();
        } catch (Exception e)
        {
            // Handle other exceptions
            e.printStackTrace(System.err);
        }
    }

    /**
     * Wraps each result of the returned search page in SpotifyTrack; returns null rather than an
     * empty list when the request fails, including after starting the consent flow.
     */
    @Override
    public Collection<MusicPlayerTrack> searchLibrary(String text)
    {
        try
        {
            SearchTracksRequest searchTracksRequest = spotifyApi.searchTracks(text).build();
            Paging<Track> tracks = searchTracksRequest.execute();
            List<Track> trackResults = Arrays.asList(tracks.getItems());
            return trackResults.stream()
                               .map((t) -> new SpotifyTrack(t))
                               .collect(Collectors.toList());
        } catch (UnauthorizedException e)
        {
            doAuth();
        } catch (Exception e)
        {
            e.printStackTrace(System.err);
        }
        return null;
        
    }

    @Override
    public Collection<MusicPlayerTrack> getPlaylist()
    {
        try
        {
            return new ArrayList<MusicPlayerTrack>();
        } catch (Exception e)
        {
            e.printStackTrace(System.err);
            return null;
        }
    }

    /**
     * Only SpotifyTrack values can be queued, because the request needs a Spotify track URI; other
     * track types are ignored without any message.
     */
    @Override
    public void enqueue(MusicPlayerTrack track)
    {
        if (track instanceof SpotifyTrack)
        {
            SpotifyTrack spotTrack = (SpotifyTrack) track;
            try
            {
                AddItemToUsersPlaybackQueueRequest addItemToUsersPlaybackQueueRequest = spotifyApi.addItemToUsersPlaybackQueue(spotTrack.getTrackUri())
                  .build();
                addItemToUsersPlaybackQueueRequest.execute();
            } catch (UnauthorizedException e)
            {
                doAuth();
            } catch (Exception e)
            {
                e.printStackTrace(System.err);
            }
        }
        
    }

    @Override
    public void jump(MusicPlayerTrack track)
    {
        if (track instanceof SpotifyTrack)
        {

        }
    }

    /**
     * Gives the URL of the first album image of the current track, or null when there are no
     * images; the catch also covers a null currentTrack before the first lookup.
     */
    public String getArtworkUrl()
    {
        try
        {
            Image[] images = this.currentTrack.getAlbum().getImages();
            if (images.length > 0)
            {
                return images[0].getUrl();
            } else {
                return null;
            }
        } catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Picks the same first album image as getArtworkUrl and loads it through the shared image
     * cache with the size string 256x256; any failure yields null.
     */
    @Override
    public BufferedImage getArtwork()
    {
        try
        {
            Image[] images = this.currentTrack.getAlbum().getImages();
            if (images.length > 0)
            {
                return TunesDirector.getCachedImage(images[0].getUrl(), "256x256");
            } else {
                return null;
            }
            
        } catch (Exception e)
        {
           return null;
        }
    }

}
