/*
 * Asks for the user name and password that a web server wants. The modal dialog shows the
 * requesting URL, and OK or Cancel closes it. Afterwards the caller reads isCanceled and the two
 * fields.
 */
package hmi.appletLauncher.components;

import hmi.appletLauncher.utils.LocalizationUtils;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Asks for the user name and password a web server wants (HTTP authentication).
 */
public class AuthenticatorDialog extends JDialog
{
    private final JLabel urlLabel = new JLabel();
    private final JTextField usernameTextField = new JTextField( 20 );
    private final JPasswordField passwordTextField = new JPasswordField( 20 );
    /**
     * Starts as true, so closing the window without pressing OK counts as a cancel.
     */
    private boolean canceled = true;

    public AuthenticatorDialog( Frame owner, boolean modal )
    {
        super( owner, LocalizationUtils.getString( "authenticator.title" ), modal );
        setLayout( new GridBagLayout() );
        // The four rows line up because each row puts its label and its field into one grid row.
        addRow( 0, new JLabel( LocalizationUtils.getString( "authenticator.message" ) ), urlLabel );
        addRow( 1, new JLabel( LocalizationUtils.getString( "authenticator.user" ) ), usernameTextField );
        addRow( 2, new JLabel( LocalizationUtils.getString( "authenticator.password" ) ), passwordTextField );

        JButton okButton = new JButton( LocalizationUtils.getString( "authenticator.ok" ) );
        okButton.addActionListener( e -> close( false ) );
        JButton cancelButton = new JButton( LocalizationUtils.getString( "authenticator.cancel" ) );
        cancelButton.addActionListener( e -> close( true ) );
        JPanel buttons = new JPanel();
        buttons.add( okButton );
        buttons.add( cancelButton );
        addRow( 3, new JLabel(), buttons );
        // Enter presses OK, so a typed password can be confirmed without the mouse.
        getRootPane().setDefaultButton( okButton );
        setDefaultCloseOperation( DISPOSE_ON_CLOSE );
    }

    /**
     * gridx stays RELATIVE, so the left component goes first and the right one comes after it in
     * the row. Only the right component is stretched across its cell.
     */
    private void addRow( int row, java.awt.Component left, java.awt.Component right )
    {
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = row;
        c.insets = new Insets( 4, 4, 4, 4 );
        c.anchor = GridBagConstraints.WEST;
        add( left, c );
        c.fill = GridBagConstraints.HORIZONTAL;
        add( right, c );
    }

    private void close( boolean cancel )
    {
        canceled = cancel;
        // canceled is set before dispose, because a modal setVisible(true) returns once the dialog
        // is disposed, and the caller reads the flag right then.
        dispose();
    }

    public void setRequestingURL( URL url )
    {
        // String.valueOf turns a null URL into the text "null" instead of failing.
        urlLabel.setText( String.valueOf( url ) );
    }

    public boolean isCanceled()
    {
        return canceled;
    }

    public JTextField getUsernameTextField()
    {
        return usernameTextField;
    }

    public JPasswordField getPasswordTextField()
    {
        return passwordTextField;
    }
}
