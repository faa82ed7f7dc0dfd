/*
 * Enter in the field and the Search button both run searchLibrary and refill the list. The action
 * button copies the current selection into tracks and disposes the dialog. Because the dialog is
 * modal and setVisible is the constructor's final call, every action happens before construction
 * returns.
 */
package org.brivetia;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.brivetia.api.MusicPlayerRemote;
import org.brivetia.api.MusicPlayerTrack;

/**
 * A modal dialog that searches a player's library. The constructor returns once the dialog has
 * closed; getTracks then gives the tracks selected when the action button closed it.
 */
@SuppressWarnings("serial")
public class LibrarySearch extends JDialog implements ActionListener
{
    private MusicPlayerRemote musicPlayerRemote;
    private JTextField searchField;
    private JButton searchButton;
    private JButton actionButton;
    private DefaultListModel<MusicPlayerTrack> listModel;
    private JList<MusicPlayerTrack> tracksList;
    /**
     * Starts as an empty list, so getTracks returns empty rather than null when the window is
     * closed without the action button.
     */
    private List<MusicPlayerTrack> tracks;

    public LibrarySearch(MusicPlayerRemote mpr, JFrame parent, String actionLabel)
    {
        super(parent, "Search Library", true);
        this.musicPlayerRemote = mpr;
        this.tracks = new ArrayList<MusicPlayerTrack>();
        this.setLayout(new BorderLayout());

        this.searchField = new JTextField(30);
        this.searchField.addActionListener(this);
        this.searchButton = new JButton("Search");
        this.searchButton.addActionListener(this);
        JPanel searchPanel = new JPanel(new BorderLayout());
        searchPanel.add(this.searchField, BorderLayout.CENTER);
        searchPanel.add(this.searchButton, BorderLayout.LINE_END);
        this.add(searchPanel, BorderLayout.PAGE_START);

        this.listModel = new DefaultListModel<MusicPlayerTrack>();
        this.tracksList = new JList<MusicPlayerTrack>(this.listModel);
        this.tracksList.setCellRenderer(new MusicPlayerTrackCellRenderer());
        this.add(new JScrollPane(this.tracksList), BorderLayout.CENTER);

        this.actionButton = new JButton(actionLabel);
        this.actionButton.addActionListener(this);
        this.add(this.actionButton, BorderLayout.PAGE_END);

        this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        this.setSize(500, 500);
        this.setLocationRelativeTo(parent);
        // Must remain the last statement: for a modal dialog this call blocks until dispose, so
        // anything placed after it would run only after closing.
        this.setVisible(true);
    }

    /**
     * Any source other than the action button is the field or the Search button, both of which
     * mean search. The search runs on the Swing event thread, so the dialog does not repaint until
     * searchLibrary returns.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        if (e.getSource() == this.actionButton)
        {
            // The selection is returned in list order, and is empty when nothing is selected.
            this.tracks = this.tracksList.getSelectedValuesList();
            this.dispose();
        } else {
            // Cleared before searching, so a null result leaves an empty list rather than stale
            // matches. The field text is passed as is, including when it is empty.
            this.listModel.clear();
            Collection<MusicPlayerTrack> results = this.musicPlayerRemote.searchLibrary(this.searchField.getText());
            if (results != null)
                results.forEach(track -> this.listModel.addElement(track));
        }
    }

    public List<MusicPlayerTrack> getTracks()
    {
        return this.tracks;
    }
}
