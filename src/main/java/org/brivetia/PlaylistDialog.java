/*
 * Shows the remote player's current playlist in a non-modal dialog and sends remove, move and jump
 * commands for the selected row. refresh fetches the playlist on a daemon worker thread, then
 * replaces the list contents on the Swing event thread and re-enables the buttons it disabled
 * beforehand. Each command that changes the order or contents calls the remote with the selected
 * index and then refreshes, so the list always reflects the remote after a change. Escape and the
 * Close button both dispose the dialog.
 */
package org.brivetia;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import org.brivetia.api.MusicPlayerRemote;
import org.brivetia.api.MusicPlayerTrack;

@SuppressWarnings("serial")
public class PlaylistDialog extends JDialog implements ActionListener
{
    /**
     * Supplies the playlist and receives every command; the dialog keeps no playlist copy apart
     * from listModel.
     */
    private final MusicPlayerRemote musicPlayerRemote;
    /**
     * Filled only on the event thread by refresh; its indexes match the remote's playlist
     * positions as of the last refresh.
     */
    private final DefaultListModel<MusicPlayerTrack> listModel;
    private final JList<MusicPlayerTrack> tracksList;

    private final JButton refreshButton;
    private final JButton removeButton;
    private final JButton moveUpButton;
    private final JButton moveDownButton;
    private final JButton jumpButton;
    private final JButton closeButton;

    public PlaylistDialog(MusicPlayerRemote mpr, JFrame parent)
    {
        super(parent, "Current Playlist", false);
        this.musicPlayerRemote = mpr;
        this.setLayout(new BorderLayout());

        this.listModel = new DefaultListModel<MusicPlayerTrack>();
        this.tracksList = new JList<MusicPlayerTrack>(this.listModel);
        this.tracksList.setBackground(Color.WHITE);
        this.tracksList.setForeground(Color.BLACK);
        this.tracksList.setSelectionBackground(Color.DARK_GRAY);
        this.tracksList.setSelectionForeground(Color.WHITE);
        this.tracksList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        this.tracksList.setCellRenderer(new MusicPlayerTrackCellRenderer());

        JScrollPane scroller = new JScrollPane(this.tracksList);
        scroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        this.add(scroller, BorderLayout.CENTER);

        this.refreshButton = new JButton("Refresh");
        this.refreshButton.addActionListener(this);
        this.removeButton = new JButton("Remove");
        this.removeButton.addActionListener(this);
        this.moveUpButton = new JButton("Move Up");
        this.moveUpButton.addActionListener(this);
        this.moveDownButton = new JButton("Move Down");
        this.moveDownButton.addActionListener(this);
        this.jumpButton = new JButton("Jump");
        this.jumpButton.addActionListener(this);
        this.closeButton = new JButton("Close");
        this.closeButton.addActionListener(this);

        // In jukebox mode the Jump button is not shown; the other controls stay.
        boolean jukeboxMode = (TunesDirector.instance != null
                && TunesDirector.instance.settings.optBoolean("jukeboxMode", false));

        // Two rows of three cells; in jukebox mode only five buttons are added, which leaves one
        // cell empty.
        JPanel actionPanel = new JPanel(new GridLayout(2, 3, 4, 4));
        if (!jukeboxMode)
            actionPanel.add(this.jumpButton);
        actionPanel.add(this.moveUpButton);
        actionPanel.add(this.moveDownButton);
        actionPanel.add(this.refreshButton);
        actionPanel.add(this.removeButton);
        actionPanel.add(this.closeButton);
        this.add(actionPanel, BorderLayout.PAGE_END);

        // Escape anywhere in the dialog disposes it, the same as Close.
        this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
            .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
        this.getRootPane().getActionMap().put("cancel", new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e) { PlaylistDialog.this.dispose(); }
        });

        this.centerWindow(parent);
        this.refresh();
    }

    private void centerWindow(JFrame parent)
    {
        int wWidth = 500;
        int wHeight = 500;
        Toolkit tk = Toolkit.getDefaultToolkit();
        Dimension screenSize = tk.getScreenSize();
        // Centres a fixed 500x500 box on the screen; for example, a 1920x1080 screen gives x = 960
        // - 250 = 710 and y = 540 - 250 = 290.
        int x = (int) ((screenSize.width / 2f) - (wWidth  / 2f));
        int y = (int) ((screenSize.height / 2f) - (wHeight / 2f));
        this.setBounds(x, y, wWidth, wHeight);
        this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    public void refresh()
    {
        // The buttons stay disabled until the fetch finishes, so no command uses indexes from a
        // list that is being replaced.
        this.setControlsEnabled(false);
        Thread t = new Thread(() ->
        {
            List<MusicPlayerTrack> snapshot = new ArrayList<MusicPlayerTrack>();
            try
            {
                // Fetched on this worker thread rather than on the event thread; an exception
                // leaves the snapshot empty, so the list is cleared.
                Collection<MusicPlayerTrack> playlist = this.musicPlayerRemote.getPlaylist();
                if (playlist != null)
                    snapshot.addAll(playlist);
            }
            catch (Exception e) { e.printStackTrace(System.err); }
            SwingUtilities.invokeLater(() ->
            {
                // The selection is read just before clearing, so an index set by Move Up or Move
                // Down before this runs is kept. It is dropped when the new list is shorter;
                // removing the last of five tracks leaves index 4 out of range.
                int prevSelection = this.tracksList.getSelectedIndex();
                this.listModel.clear();
                for (MusicPlayerTrack tr : snapshot)
                    this.listModel.addElement(tr);
                if (prevSelection >= 0 && prevSelection < this.listModel.size())
                    this.tracksList.setSelectedIndex(prevSelection);
                this.setControlsEnabled(true);
            });
        }, "PlaylistDialog-Refresh");
        // A daemon thread, so a pending fetch does not keep the JVM running.
        t.setDaemon(true);
        t.start();
    }

    private void setControlsEnabled(boolean enabled)
    {
        this.refreshButton.setEnabled(enabled);
        this.removeButton.setEnabled(enabled);
        this.moveUpButton.setEnabled(enabled);
        this.moveDownButton.setEnabled(enabled);
        // The Close button is left out, so the dialog can always be dismissed.
        this.jumpButton.setEnabled(enabled);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        Object source = e.getSource();
        if (source == this.closeButton) { this.dispose(); return; }
        if (source == this.refreshButton) { this.refresh(); return; }

        // Remove, Move and Jump pass the selected row's index to the remote as a playlist
        // position; with nothing selected they do nothing.
        int selected = this.tracksList.getSelectedIndex();
        if (selected < 0)
            return;

        if (source == this.removeButton)
        {
            this.musicPlayerRemote.removeFromPlaylist(selected);
            this.refresh();
        }
        else if (source == this.moveUpButton)
        {
            // A no-op on the first row; otherwise, e.g., selected 3 moves to 2 and the selection
            // follows the track.
            if (selected > 0)
            {
                this.musicPlayerRemote.movePlaylistTrack(selected, selected - 1);
                this.tracksList.setSelectedIndex(selected - 1);
                this.refresh();
            }
        }
        else if (source == this.moveDownButton)
        {
            // Stops at the last row, whose index is size - 1.
            if (selected < this.listModel.size() - 1)
            {
                this.musicPlayerRemote.movePlaylistTrack(selected, selected + 1);
                this.tracksList.setSelectedIndex(selected + 1);
                this.refresh();
            }
        }
        else if (source == this.jumpButton)
        {
            // No refresh here, because a jump does not change the playlist order.
            this.musicPlayerRemote.jumpToPlaylistIndex(selected);
        }
    }
}
