package org.brivetia.stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import net.java.games.input.AbstractComponent;
import net.java.games.input.AbstractController;
import net.java.games.input.Component;
import net.java.games.input.Controller;
import net.java.games.input.ControllerEnvironment;
import net.java.games.input.Event;

/**
 * STAND-IN for a gamepad (a device is not rebuilt): a JInput ControllerEnvironment that offers one
 * gamepad, "Stand-in Gamepad", with two buttons. JInput loads it through the system property
 * jinput.plugins=org.brivetia.stubs.GamepadStandInEnvironment. A line "1" or "2" typed on the
 * program's standard input presses that button for a moment.
 */
public class GamepadStandInEnvironment extends ControllerEnvironment
{
    private static final long PRESS_MILLIS = 300;

    private StandInGamepad gamepad;

    public GamepadStandInEnvironment()
    {
        this.gamepad = new StandInGamepad();
        Thread stdinThread = new Thread(() -> {
            try
            {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                String line;
                while ((line = in.readLine()) != null)
                {
                    if ("1".equals(line.trim()) || "2".equals(line.trim()))
                        this.gamepad.press(Integer.parseInt(line.trim()) - 1);
                }
            } catch (Exception e)
            {
                e.printStackTrace(System.err);
            }
        }, "Stand-in Gamepad input");
        stdinThread.setDaemon(true);
        stdinThread.start();
    }

    @Override
    public Controller[] getControllers()
    {
        return new Controller[] {this.gamepad};
    }

    @Override
    public boolean isSupported()
    {
        return true;
    }

    public static class StandInGamepad extends AbstractController
    {
        public StandInGamepad()
        {
            super("Stand-in Gamepad", new Component[] {new StandInButton("Button 0", Component.Identifier.Button._0), new StandInButton("Button 1", Component.Identifier.Button._1)}, new Controller[0], new net.java.games.input.Rumbler[0]);
        }

        public void press(int button)
        {
            ((StandInButton) this.getComponents()[button]).pressedUntil = System.currentTimeMillis() + PRESS_MILLIS;
        }

        @Override
        public Type getType()
        {
            return Type.GAMEPAD;
        }

        @Override
        protected boolean getNextDeviceEvent(Event event)
        {
            // No device events are ever produced, so the controller's event queue stays empty,
            // unlike a JInput plugin for real hardware, which reports each change as an event;
            // presses show only in polled values.
            return false;
        }
    }

    public static class StandInButton extends AbstractComponent
    {
        private volatile long pressedUntil;

        public StandInButton(String name, Component.Identifier id)
        {
            super(name, id);
        }

        @Override
        protected float poll()
        {
            return System.currentTimeMillis() < this.pressedUntil ? 1.0f : 0.0f;
        }

        @Override
        public boolean isRelative()
        {
            return false;
        }
    }
}
