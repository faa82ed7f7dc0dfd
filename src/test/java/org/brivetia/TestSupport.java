/*
 * Gives the tests one way to run a TunesDirector and look into it. start shuts down any previous
 * instance, writes a settings file and calls main, and stop ends the director thread and the
 * servers. The other helpers poll a condition with a timeout, read private fields by reflection
 * and search the menu bar and dialogs for components.
 */
package org.brivetia;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.json.JSONObject;

/**
 * Starts a TunesDirector through main, from a settings file (the previous one is shut down first, so the port is free)
 * and reads its window.
 */
public class TestSupport
{
    public static TunesDirector start(JSONObject settings) throws Exception
    {
        // Stopping first frees the ports the previous instance held.
        stop();
        // main is expected to load settings from this file under user.home, and each start
        // overwrites it.
        File settingsFile = new File(System.getProperty("user.home"), ".tunes-director-settings.json");
        settingsFile.getParentFile().mkdirs();
        Files.writeString(settingsFile.toPath(), settings.toString());
        TunesDirector.main(new String[0]);
        // main sets instance, which is returned to the caller.
        return TunesDirector.instance;
    }

    public static JSONObject mpdSettings(FakeMpd mpd)
    {
        // MPD on FakeMpd's port with the ControlBox protocol off and quiet on; a caller's put
        // overrides any of these.
        return new JSONObject().put("player", "mpd").put("mpdServer", "127.0.0.1").put("mpdPort", mpd.getPort())
                .put("controlBoxProtocol", false).put("quiet", true);
    }

    public static void stop() throws Exception
    {
        TunesDirector td = TunesDirector.instance;
        if (td != null)
        {
            // Clearing the flag ends the director loop, and the join waits for it for at most 3
            // seconds.
            td.keepRunning = false;
            ((Thread) field(td, "directorThread")).join(3000);
            // The web server, hub and ControlBox links are switched off so their ports and threads
            // are released.
            td.setWebServerState(false);
            td.setRouteputState(false);
            td.setControlBoxProtocol(false);
            td.dispose();
            // With instance cleared, a second stop does nothing but close dialogs.
            TunesDirector.instance = null;
        }
        // Closes dialogs left open, such as CopyOrGo, so the next test does not find them.
        for (Window w : Window.getWindows())
        {
            if (w instanceof JDialog)
                w.dispose();
        }
    }

    /**
     * Polls every 50 ms for up to 15 seconds; the condition is checked once more after the
     * deadline passes, before the throw.
     */
    public static void waitFor(String what, BooleanSupplier condition) throws Exception
    {
        long until = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > until)
                throw new AssertionError("Timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    public static void waitForStatus(TunesDirector td, String text) throws Exception
    {
        waitFor("the status line " + text, () -> {
            try
            {
                // The label is read by reflection, and any failure counts as not matching yet.
                return ((javax.swing.JLabel) field(td, "statusLabel")).getText().equals(text);
            } catch (Exception e)
            {
                return false;
            }
        });
    }

    public static Object field(Object owner, String name) throws Exception
    {
        // getDeclaredField searches only the runtime class, not its superclasses.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    public static void setField(Object owner, String name, Object value) throws Exception
    {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    public static JMenuItem menuItem(TunesDirector td, String text)
    {
        for (int i = 0; i < td.getJMenuBar().getMenuCount(); i++)
        {
            JMenuItem found = find(td.getJMenuBar().getMenu(i), text);
            if (found != null)
                return found;
        }
        throw new AssertionError("No menu item " + text);
    }

    /**
     * Depth-first, in menu order; a submenu's items are searched before the submenu itself, and
     * startsWith lets a test name an item by the start of its text.
     */
    private static JMenuItem find(JMenu menu, String text)
    {
        for (Component c : menu.getMenuComponents())
        {
            JMenuItem inner = (c instanceof JMenu) ? find((JMenu) c, text) : null;
            if (inner != null)
                return inner;
            if (c instanceof JMenuItem && ((JMenuItem) c).getText().startsWith(text))
                return (JMenuItem) c;
        }
        return null;
    }

    /**
     * The showing dialog whose components include one of the given type, after it appears.
     */
    public static JDialog dialog(Class<?> type) throws Exception
    {
        JDialog[] found = new JDialog[1];
        waitFor("a dialog", () -> {
            for (Window w : Window.getWindows())
            {
                // The last matching showing dialog in window order wins.
                if (w instanceof JDialog && w.isShowing() && type.isInstance(w))
                    found[0] = (JDialog) w;
            }
            return found[0] != null;
        });
        return found[0];
    }

    public static <T extends Component> T component(java.awt.Container root, Class<T> type, String text)
    {
        for (Component c : root.getComponents())
        {
            // text is compared only for buttons, so a non-null text never matches any other kind
            // of component; the search is depth-first.
            if (type.isInstance(c) && (text == null || (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()))))
                return type.cast(c);
            if (c instanceof java.awt.Container)
            {
                T inner = component((java.awt.Container) c, type, text);
                if (inner != null)
                    return inner;
            }
        }
        return null;
    }
}
