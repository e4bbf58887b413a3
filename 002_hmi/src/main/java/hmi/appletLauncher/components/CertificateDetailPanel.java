/*
 * Shows one X.509 certificate in a Swing panel. setCerts reads the first certificate of the array,
 * labels the tree root with the subject and issuer common names, and appends one read-only
 * field/value row per certificate attribute to the table. Selecting a table row copies the string
 * form of its value into the text area below, through valueChanged. setCerts appends rows and does
 * not clear rows added earlier.
 */
package hmi.appletLauncher.components;

import hmi.appletLauncher.utils.LocalizationUtils;
import hmi.appletLauncher.utils.Utils;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.swing.DefaultListSelectionModel;
import javax.swing.GroupLayout;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

public class CertificateDetailPanel extends javax.swing.JPanel
    implements ListSelectionListener
{
    /**
     * Each match is either a type=value whose value is in quotes (greedy up to the last quote) or
     * a maximal run of non-comma characters; formatX500Principal joins the matches, one per line.
     */
    private static final String X500_PRINCIPAL_EXPR = "\\w+=(\".*\")|([^,]+)";

    public CertificateDetailPanel()
    {
        initComponents();

        // Replaces the placeholder model from initComponents with one whose cells can never be
        // edited and whose headers are localized, so this must run after initComponents.
        jTable2.setModel( new DefaultTableModel( new Object[][] {}, new String[] { LocalizationUtils.getString("columnHeader.field"), LocalizationUtils.getString("columnHeader.value") } )
        {
            @Override
            public boolean isCellEditable( int row, int col )
            {
                return false;
            }
        } );

        // With single selection, the lead index read in valueChanged is the only selected row.
        jTable2.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        jTable2.setAutoResizeMode( JTable.AUTO_RESIZE_LAST_COLUMN );
        // The listener is registered on the selection model, not on the table, so e.getSource() in
        // valueChanged is this model, and the cast there depends on it.
        jTable2.getSelectionModel().addListSelectionListener( this );
    }

    @SuppressWarnings("unchecked")
    private void initComponents() {

        jScrollPane1 = new javax.swing.JScrollPane();
        jTree1 = new javax.swing.JTree();
        jScrollPane3 = new javax.swing.JScrollPane();
        jTextArea1 = new javax.swing.JTextArea();
        jScrollPane5 = new javax.swing.JScrollPane();
        jTable2 = new javax.swing.JTable();
        infoLabel = new javax.swing.JLabel();

        setPreferredSize(new java.awt.Dimension(604, 328));
        setRequestFocusEnabled(false);

        jScrollPane1.setPreferredSize(new java.awt.Dimension(74, 302));

        jScrollPane1.setViewportView(jTree1);

        jTextArea1.setColumns(20);
        jTextArea1.setRows(5);
        jScrollPane3.setViewportView(jTextArea1);

        // Placeholder model with fixed headers; the constructor replaces it right after this
        // method returns.
        jTable2.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {

            },
            new String [] {
                "Feld", "Wert"
            }
        ));
        jScrollPane5.setViewportView(jTable2);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(infoLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 196, GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jScrollPane3)
                            .addComponent(jScrollPane5, GroupLayout.PREFERRED_SIZE, 380, GroupLayout.PREFERRED_SIZE)))))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 288, GroupLayout.PREFERRED_SIZE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jScrollPane5, GroupLayout.PREFERRED_SIZE, 186, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jScrollPane3)))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(infoLabel, GroupLayout.DEFAULT_SIZE, 7, Short.MAX_VALUE)
                .addContainerGap())
        );
    }

    /**
     * Installs a new root node, so the tree then holds only this single node and drops any earlier
     * content.
     */
    public void setRootTreeElement( String name )
    {
        DefaultTreeModel treeModel = (DefaultTreeModel) jTree1.getModel();
        treeModel.setRoot( new DefaultMutableTreeNode( name ) );
    }

    /**
     * Values need not be strings (the signature row passes a StringBuilder), because valueChanged
     * only calls toString on them.
     */
    void addRow( String name, Object value )
    {
        DefaultTableModel tm = (DefaultTableModel) jTable2.getModel();
        tm.addRow( new Object[] { name, value } );
    }

    @Override
    public void valueChanged( ListSelectionEvent e )
    {
        DefaultListSelectionModel selectionModel = (DefaultListSelectionModel) e.getSource();

        // Ignores intermediate events while a selection is still being dragged, so the text area
        // is updated once per finished change.
        if( e.getValueIsAdjusting() ) return;

        // Column 1 is the value column of the model set in the constructor.
        String text = jTable2.getValueAt( selectionModel.getLeadSelectionIndex(), 1 ).toString();

        jTextArea1.setText( text );
        // Moves the caret to the start so long values, such as the signature dump, are shown from
        // their first line.
        jTextArea1.setCaretPosition( 0 );
    }

    /**
     * A null array shows only a placeholder root and adds no rows. Otherwise the array must be
     * non-empty and its first element an X509Certificate, and any further chain entries are not
     * shown. Name parsing and fingerprint errors propagate as exceptions.
     */
    public void setCerts( Certificate[] certs, boolean serialNumberAsHex )
        throws Exception
    {
        if( certs == null )
        {
            setRootTreeElement( LocalizationUtils.getString("certificate.noCertificate") );
        }
        else
        {
            X509Certificate cert = (X509Certificate) certs[0];

            // The root reads "subjectCN (issuerCN)"; a name without a CN contributes an empty
            // string.
            setRootTreeElement( getCN( cert.getSubjectDN().getName() ) + " (" + getCN( cert.getIssuerDN().getName() ) + ")" );
            addRow( LocalizationUtils.getString("row.version"), "V" + cert.getVersion() );
            // The hex form uses the two's-complement bytes of the serial, so a set high bit adds a
            // leading zero byte, e.g. serial 128 gives "00:80".
            if( serialNumberAsHex )
                addRow( LocalizationUtils.getString("row.serialnumber.hex"), Utils.toHexString( cert.getSerialNumber().toByteArray(), ":" ) );
            else
                addRow( LocalizationUtils.getString("row.serialnumber.decimal"), "[" + cert.getSerialNumber() + "]" );
            addRow( LocalizationUtils.getString("row.signatureAlgorithm"), "[" + cert.getSigAlgName() + "]" );
            // The RFC1779 string is split so each attribute gets its own line.
            addRow( LocalizationUtils.getString("row.issuer"), formatX500Principal( cert.getIssuerX500Principal().getName( "RFC1779" ) ) );
            addRow( LocalizationUtils.getString("row.validation"), "[From: " + cert.getNotBefore() + "\n, To:" + cert.getNotAfter() + "]" );
            addRow( LocalizationUtils.getString("row.subject"), formatX500Principal( cert.getSubjectX500Principal().getName( "RFC1779" ) ) );
            // The signature is shown as a multi-line hex and ASCII dump.
            addRow( LocalizationUtils.getString("row.signature"), Utils.toFormattedByteArray( cert.getSignature() ) );
            addRow( LocalizationUtils.getString("row.md5_fingerprint"), Utils.getFingerprint( "MD5", cert ) );
            addRow( LocalizationUtils.getString("row.sha1_fingerprint"), Utils.getFingerprint( "SHA-1", cert ) );

        }
    }

    /**
     * getRdns lists RDNs in reverse of the string order, so if a name has several CNs, the one
     * written last is returned. The type match is case-sensitive, a name without "CN" yields "",
     * and a malformed name throws.
     */
    private static String getCN( String certName )
        throws InvalidNameException
    {
        LdapName ldapName = new LdapName( certName );

        for( Rdn rdn : ldapName.getRdns() )
        {
            if( rdn.getType().equals( "CN" ) )
            {
                return rdn.getValue().toString();
            }
        }

        return "";
    }

    /**
     * Example: "CN=Foo, O=Bar" becomes "CN=Foo,\n O=Bar"; the space after each comma stays at the
     * start of the next line.
     */
    private static String formatX500Principal( String x500Principal )
	{
		Matcher m = Pattern.compile( X500_PRINCIPAL_EXPR ).matcher( x500Principal );
		StringBuilder sb = new StringBuilder();

		while( m.find() )
		{
			// Puts the separator only between matches, so there is no trailing ",\n".
			if( sb.length() > 0 ) sb.append( ",\n" );
			sb.append( m.group( 0 ) );
		}

		return sb.toString();
	}

    private javax.swing.JLabel infoLabel;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane3;
    private javax.swing.JScrollPane jScrollPane5;
    /**
     * Holds the field/value rows; its selection drives the contents of jTextArea1.
     */
    private javax.swing.JTable jTable2;
    private javax.swing.JTextArea jTextArea1;
    private javax.swing.JTree jTree1;
}
