/*
 * Wraps one input controller. The constructor collects its button components in the controller's
 * order and builds a checkbox menu item; ticking the item starts a polling daemon thread. run
 * polls every 50 ms and turns a rising edge on the first two buttons into whiteButton and
 * blackButton events, sent straight to TunesDirector.instance.propertyChange. Unticking the item
 * or a failed poll ends the loop, and ticking again starts a new thread.
 */
package org.brivetia.api;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;

import javax.swing.JCheckBoxMenuItem;

import net.java.games.input.Component;
import net.java.games.input.Controller;

import org.brivetia.TunesDirector;

/**
 * A gamepad listed under Controllers > Gamepads. While its menu item is ticked, a daemon thread
 * polls it and turns a press of the first button into the ControlBox's white button (play/pause)
 * and of the second into its black button (next).
 */
public class GamepadController implements Runnable
{
    /**
     * Index i names the event fired for button i; buttons beyond the second are ignored.
     */
    private static final String[] BUTTON_PROPERTIES = {"whiteButton", "blackButton"};

    private Controller controller;
    private JCheckBoxMenuItem menuItem;
    /**
     * Holds only components whose identifier is a Button, so index 0 is the controller's first
     * button.
     */
    private ArrayList<Component> buttons;
    private Thread pollThread;

    public GamepadController(Controller controller)
    {
        this.controller = controller;
        this.buttons = new ArrayList<Component>();
        for (Component component : controller.getComponents())
        {
            if (component.getIdentifier() instanceof Component.Identifier.Button)
                this.buttons.add(component);
        }
        this.menuItem = new JCheckBoxMenuItem(controller.getName());
        this.menuItem.addItemListener(e -> {
            // The listener also fires on untick, when this test fails and nothing happens. The
            // isAlive check stops a second thread from starting when the item is ticked again
            // before the old loop has seen the untick; the old thread then keeps polling.
            if (this.menuItem.isSelected() && (this.pollThread == null || !this.pollThread.isAlive()))
            {
                this.pollThread = new Thread(this, "Gamepad " + controller.getName());
                // A daemon thread, so the JVM can exit while it polls.
                this.pollThread.setDaemon(true);
                this.pollThread.start();
            }
        });
    }

    public JCheckBoxMenuItem getMenuItem()
    {
        return this.menuItem;
    }

    public boolean isEnabled()
    {
        return this.menuItem.isSelected();
    }

    public String getControllerName()
    {
        return this.controller.getName();
    }

    @Override
    public void run()
    {
        // Starts at 0, so a button already held when polling begins counts as one press.
        float[] lastValues = new float[BUTTON_PROPERTIES.length];
        // Per JInput, poll returns false once the controller is no longer valid, for example when
        // it is unplugged, and that ends the thread.
        while (this.isEnabled() && this.controller.poll())
        {
            for (int i = 0; i < BUTTON_PROPERTIES.length && i < this.buttons.size(); i++)
            {
                float value = this.buttons.get(i).getPollData();
                // Fires on the rising edge only: readings 0, 1, 1, 0, 1 give two events. The old
                // value 0 and new value 1 form the event passed to propertyChange.
                if (value >= 1.0f && lastValues[i] < 1.0f)
                    TunesDirector.instance.propertyChange(new PropertyChangeEvent(this, BUTTON_PROPERTIES[i], 0, 1));
                lastValues[i] = value;
            }
            try
            {
                Thread.sleep(50);
            } catch (InterruptedException e)
            {
                // Returning ends the thread; nothing after the loop needs the interrupt flag.
                return;
            }
        }
    }
}
