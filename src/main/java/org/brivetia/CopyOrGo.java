/*
 * A non-modal dialog, built entirely in the constructor, with a read-only field showing the URL
 * above Copy and Go buttons. This same object listens to both buttons. Copy hands the text to
 * TunesDirector.copyText; Go asks the desktop to browse to it.
 */
package org.brivetia;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URI;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Shows a URL and offers to copy it to the clipboard or open it in the desktop's browser; either
 * closes the dialog.
 */
@SuppressWarnings("serial")
public class CopyOrGo extends JDialog implements ActionListener
{
    private String url;
    private JButton copyButton;
    private JButton goButton;

    /**
     * The constructor never calls setVisible, so the caller must show the dialog. Because it is
     * non-modal, the caller's code continues at once.
     */
    public CopyOrGo(JFrame parent, String url)
    {
        super(parent, "Copy or Go", false);
        this.url = url;
        this.setLayout(new BorderLayout());
        JTextField urlField = new JTextField(url, 40);
        urlField.setEditable(false);
        this.add(urlField, BorderLayout.CENTER);

        this.copyButton = new JButton("Copy");
        this.copyButton.addActionListener(this);
        this.goButton = new JButton("Go");
        this.goButton.addActionListener(this);
        JPanel buttonPanel = new JPanel(new FlowLayout());
        buttonPanel.add(this.copyButton);
        buttonPanel.add(this.goButton);
        this.add(buttonPanel, BorderLayout.PAGE_END);

        this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        this.pack();
        this.setLocationRelativeTo(parent);
    }

    /**
     * The dialog is disposed after either button, even when browsing failed. A malformed URL, or a
     * desktop without browse support, throws into the catch and is only printed.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        if (e.getSource() == this.copyButton)
        {
            TunesDirector.copyText(this.url);
        } else if (e.getSource() == this.goButton)
        {
            try
            {
                Desktop.getDesktop().browse(new URI(this.url));
            } catch (Exception ex)
            {
                ex.printStackTrace(System.err);
            }
        }
        this.dispose();
    }
}
