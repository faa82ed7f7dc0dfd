/*
 * Drives iTunes on Windows by writing a VBScript to a temporary file and running it with cscript,
 * which uses the iTunes COM object. Each script creates the application object, prints a marker,
 * runs the given statement, then prints the state as a JSON object. executeiTunesScript keeps the
 * text after the marker and parses it into playerState. getPlayerState refreshes only when the
 * cache is older than 500 ms, and setVolume skips unchanged values; the other controls always run
 * a script. A reply that is not JSON, or any exception, gives the same error state as no
 * connection.
 */
package org.brivetia.api.itunes;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Collection;

import javax.swing.JOptionPane;

import org.json.JSONObject;
import org.brivetia.TunesDirector;
import org.brivetia.api.MusicPlayerRemote;
import org.brivetia.api.MusicPlayerTrack;

public class VBScriptRemote implements MusicPlayerRemote
{
    /**
     * Public and replaced as a whole on every script run; a successful reply holds only the keys
     * the footer prints, plus lastStateFetch.
     */
    public JSONObject playerState;

    /**
     * Stamped now, so getPlayerState runs no script during the first 500 ms.
     */
    public VBScriptRemote()
    {
        JSONObject stateObj = new JSONObject();
        stateObj.put("artist", "ERROR");
        stateObj.put("title", "No iTunes Connection");
        stateObj.put("playerState", 0);
        stateObj.put("duration", 0);
        stateObj.put("position", 0);
        stateObj.put("volume", 0);
        stateObj.put("repeat", false);
        stateObj.put("shuffle", false);
        stateObj.put("lastStateFetch", System.currentTimeMillis());
        stateObj.put("error",true);
        this.playerState = stateObj;
    }

    /**
     * Runs the command directly, waits for it to exit and returns its standard output, or null if
     * any step throws.
     */
    public static String shellExec(String[] cmd)
    {
        try
        {
            Process cmdProc = Runtime.getRuntime().exec(cmd);
            cmdProc.waitFor();
            return TunesDirector.readStreamToString(cmdProc.getInputStream());
        } catch (Exception e) {
            return null;
        }
    }

    public void executeiTunesScript(String text)
    {
        try
        {
            // The marker separates the script's output from anything cscript prints before it,
            // such as its banner.
            String stub = "Set fso = CreateObject (\"Scripting.FileSystemObject\")\r\n" + 
            "Set stdout = fso.GetStandardStream (1)\r\n" + 
            "Dim iTunesApp\r\n" + 
            "Set iTunesApp = CreateObject(\"iTunes.Application\")\r\n" +
            "stdout.WriteLine \"$%@BEGINOUT$%@\"\r\n";
            // Artist and title go between quotes unescaped, so a double quote in either makes the
            // JSON parse throw and leads to the catch block. Repeat is printed as whether
            // SongRepeat is above 0.
            String footer = "\r\nstdout.WriteLine \"{\"\"artist\"\": \"\"\" + iTunesApp.CurrentTrack.Artist + \"\"\", "+  
            "\"\"title\"\": \"\"\" +  iTunesApp.CurrentTrack.Name + \"\"\", "+  
            "\"\"playerState\"\": \" +  CStr(iTunesApp.PlayerState)  + \", "+  
            "\"\"position\"\": \" + CStr(iTunesApp.PlayerPosition) + \", "+  
            "\"\"duration\"\": \" +  CStr(iTunesApp.CurrentTrack.Duration)+ \", "+  
            "\"\"volume\"\": \" +  CStr(iTunesApp.SoundVolume) + \", "+  
            "\"\"shuffle\"\": \" +  CStr(iTunesApp.CurrentPlaylist.Shuffle) + \", "+  
            "\"\"repeat\"\": \" +  CStr(iTunesApp.CurrentPlaylist.SongRepeat > 0) + \"}\"";
            // The .vbs suffix lets cscript choose the VBScript engine, and the timestamp prefix
            // separates files made in different milliseconds.
            File file = File.createTempFile("itd" + String.valueOf(System.currentTimeMillis()), ".vbs");
            FileOutputStream fos = new FileOutputStream(file);
            PrintStream ps = new PrintStream(fos);
            ps.print(stub + text + footer);
            // The streams are closed before cscript runs, so the whole script is on disk.
            ps.close();
            fos.close();
            String result = executeVBScript(file);
            file.delete();
            // 14 is the marker's length, so the substring starts just after it; without a marker
            // the whole output is used. A null result from shellExec throws here and is handled by
            // the catch block.
            int outBegin = result.indexOf("$%@BEGINOUT$%@");
            if (outBegin >= 0)
            {
                result = result.substring(outBegin + 14);
            }
            result = result.trim();
            // Script errors and empty output fail this check and give the error state.
            if (!result.startsWith("{"))
            {
                JSONObject stateObj = new JSONObject();
                stateObj.put("artist", "ERROR");
                stateObj.put("title", "No iTunes Connection");
                stateObj.put("playerState", 0);
                stateObj.put("duration", 0);
                stateObj.put("position", 0);
                stateObj.put("volume", 0);
                stateObj.put("repeat", false);
                stateObj.put("shuffle", false);
                stateObj.put("lastStateFetch", System.currentTimeMillis());
                stateObj.put("error",true);
                this.playerState = stateObj;
            } else {
                this.playerState = new JSONObject(result);
                // The script does not print this timestamp, so it is added here for the 500 ms
                // refresh check.
                playerState.put("lastStateFetch", System.currentTimeMillis());
            }
        } catch (Exception e) {
            e.printStackTrace(System.err);
            // A failed script or an unreadable reply shows the same error state as no connection.
            this.playerState = new VBScriptRemote().playerState;
        }
    }

    /**
     * Runs cscript with the temporary file path; the result is null if the process cannot be run.
     */
    public static String executeVBScript(File file) throws Exception
    {
        return shellExec( new String[]{"cscript", file.toString()});
    }

    @Override
    public void play() {
        executeiTunesScript("iTunesApp.Play()");
    }

    @Override
    public void pause() {
        executeiTunesScript("iTunesApp.Pause()");
    }

    @Override
    public void next() {
        executeiTunesScript("iTunesApp.NextTrack()");
    }

    @Override
    public void previous() {
        // BackTrack is the statement sent for the previous track.
        executeiTunesScript("iTunesApp.BackTrack()");
    }

    @Override
    public JSONObject getPlayerState() {
        // An empty statement runs the script only to print the state.
        if (System.currentTimeMillis() - playerState.optLong("lastStateFetch", 0) > 500)
            executeiTunesScript("");
        return this.playerState;
    }

    @Override
    public void setVolume(int volume) {
        // Clamps to 0..100 and skips the script when the value matches the cached volume.
        if (volume > 100) volume = 100;
        if (volume < 0) volume = 0;
        if (volume != this.playerState.optInt("volume", 0))
            executeiTunesScript("iTunesApp.SoundVolume = " + String.valueOf(volume));
    }

    @Override
    public void configure(Component parent) {
        JOptionPane.showMessageDialog(parent, "Nothing to configure!");
    }

    @Override
    public void setRepeat(boolean value) {
        // Writes 2 for on and 0 for off; the footer reads any value above 0 back as on.
        executeiTunesScript("iTunesApp.CurrentPlaylist.SongRepeat = " + (value ? "2" : "0"));
    }

    @Override
    public void setShuffle(boolean value) {
        // True and False are written as VBScript boolean literals.
        executeiTunesScript("iTunesApp.CurrentPlaylist.Shuffle = " + (value ? "True" : "False"));
    }

    /**
     * Search, playlist, enqueue, jump and artwork are not supported here. They return null or do
     * nothing.
     */
    @Override
    public Collection<MusicPlayerTrack> searchLibrary(String text) {
        return null;
    }

    @Override
    public Collection<MusicPlayerTrack> getPlaylist() {
        return null;
    }

    @Override
    public void enqueue(MusicPlayerTrack track) {
    }

    @Override
    public void jump(MusicPlayerTrack track) {
    }

    @Override
    public BufferedImage getArtwork() {
        return null;
    }
    
}
