package hmi.network.telnet;

import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * A plain terminal panel for a character based session: what the peer sends is appended to a text area (on the
 * event dispatch thread), every typed key is passed to {@link #send(char)}.
 */
public abstract class TelnetProtocolInterface
{

    private static final Logger LOGGER = Logger.getLogger(TelnetProtocolInterface.class.getName());

    private static final char ESC = 27;

    private final JTextArea textArea = new JTextArea(24, 80);

    private final JScrollPane scrollPane = new JScrollPane(textArea);

    // 0: text, 1: after ESC, 2: inside an ESC [ ... sequence; only used on the event dispatch thread
    private int escapeState = 0;

    public TelnetProtocolInterface()
    {
        textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        textArea.setEditable(false);
        textArea.setLineWrap(true);
        textArea.setFocusTraversalKeysEnabled(false);
        textArea.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyTyped(final KeyEvent e)
            {
                try
                {
                    send(e.getKeyChar());
                }
                catch (final IOException | RuntimeException ex)
                {
                    LOGGER.log(Level.FINE, "send failed", ex);
                    appendToPanel("Exception in send (" + ex + ")\n");
                }
            }
        });
    }

    /**
     * @return the terminal component to be placed into a window
     */
    public JComponent getComponent()
    {
        return scrollPane;
    }

    public abstract void connect();

    protected abstract void send(char character) throws IOException;

    /**
     * Appends text of the peer to the terminal. May be called from any thread.
     * 
     * @param text the received characters
     */
    protected void appendToPanel(final String text)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                textArea.append(filter(text));
                textArea.setCaretPosition(textArea.getDocument().getLength());
            }
        });
    }

    // drops carriage returns, control characters and ANSI escape sequences, handles backspace
    private String filter(final String text)
    {
        final StringBuilder sb = new StringBuilder();
        for (final char c : text.toCharArray())
        {
            if (escapeState == 1)
            {
                escapeState = (c == '[') ? 2 : 0;
            }
            else if (escapeState == 2)
            {
                if (c >= '@' && c <= '~')
                {
                    escapeState = 0;
                }
            }
            else if (c == ESC)
            {
                escapeState = 1;
            }
            else if (c == '\b')
            {
                if (sb.length() > 0)
                {
                    sb.setLength(sb.length() - 1);
                }
                else if (textArea.getDocument().getLength() > 0)
                {
                    textArea.replaceRange("", textArea.getDocument().getLength() - 1, textArea.getDocument().getLength());
                }
            }
            else if (c == '\n' || c == '\t' || (c >= ' ' && c != 127))
            {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
