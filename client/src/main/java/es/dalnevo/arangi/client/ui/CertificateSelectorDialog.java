/*
 * Builds a fixed-size dialog titled "Firmar" with a label, a certificate combo box and two
 * buttons, all placed by absolute coordinates and labelled from the resource bundle. The
 * constructor stores the caller, the certificate map and the bundle, then initialize() sets the
 * content pane. Each getter creates its component lazily on first call and returns the same
 * instance afterwards. The combo box getter looks up the certificate list stored under
 * CertificateSelector.MOZILLA.
 */
package es.dalnevo.arangi.client.ui;

import es.dalnevo.arangi.base.certificate.Certificate;
import es.dalnevo.arangi.client.CertificateSelector;
import es.dalnevo.arangi.client.CertificateSelectorCaller;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.PropertyResourceBundle;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;

public class CertificateSelectorDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	
  Logger logger = Logger.getLogger(CertificateSelectorDialog.class);

	/**
	 * Maps string keys, such as CertificateSelector.MOZILLA, to lists of certificates; it must be
	 * non-null before initialize() runs, because getComboCertificados calls containsKey on it.
	 */
	HashMap<String, List<Certificate>> hmCertificates;
	private PropertyResourceBundle bundle;
	private CertificateSelectorCaller caller;

	private JPanel jContentPane = null;
	private JButton buttonSeleccionar = null;
	private JButton buttonCancelar = null;
	private JComboBox comboCertificados = null;

	public CertificateSelectorDialog(CertificateSelectorCaller caller, 
			                             HashMap<String, List<Certificate>> hmCertificates,
			                             PropertyResourceBundle bundle) {
		
		// The fields are assigned before initialize() because the component getters read bundle
		// and hmCertificates while building the layout; calling initialize() first would throw a
		// NullPointerException.
		this.caller = caller;
		this.hmCertificates = hmCertificates;
		this.bundle = bundle;
		
		initialize();
	}

	/**
	 * This method initializes this
	 * 
	 * @return void
	 */
	private void initialize() {
		// 350 by 230 leaves room for the absolutely placed components; the lowest ones, the
		// buttons, end at y 177 and the rightmost at x 298.
		this.setSize(350, 230);
		this.setContentPane(getJContentPane());
		this.setTitle("Firmar");
	}

	/**
	 * This method initializes jContentPane	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJContentPane() {
		// The panel and its children are built only on the first call; later calls return the
		// cached panel.
		if (jContentPane == null) {
			JLabel jLabel1 = new JLabel();
			jLabel1.setBounds(new Rectangle(16, 81, 65, 22));
			jLabel1.setHorizontalAlignment(SwingConstants.RIGHT);
			// getString throws MissingResourceException when the key is absent from the bundle.
			jLabel1.setText(bundle.getString("texto.seleccione.lista") + ":");
			jContentPane = new JPanel();
			// With a null layout, positions come only from setBounds: the label spans x 16 to 81
			// and the combo starts at 86 on the same row, y 81.
			jContentPane.setLayout(null);
			jContentPane.add(jLabel1, null);
			jContentPane.add(getButtonSeleccionar(), null);
			jContentPane.add(getButtonCancelar(), null);
			jContentPane.add(getComboCertificados(), null);
		}
		return jContentPane;
	}

	/**
	 * This method initializes buttonSeleccionar	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getButtonSeleccionar() {
		if (buttonSeleccionar == null) {
			buttonSeleccionar = new JButton();
			// Both buttons are 118 wide on row y 150: this one spans x 31 to 149, the cancel
			// button x 180 to 298.
			buttonSeleccionar.setBounds(new Rectangle(31, 150, 118, 27));
			buttonSeleccionar.setText(bundle.getString("etiqueta.seleccionar"));
			buttonSeleccionar.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {   
				}
			});
		}
		return buttonSeleccionar;
	}

	/**
	 * This method initializes buttonCancelar	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getButtonCancelar() {
		if (buttonCancelar == null) {
			buttonCancelar = new JButton();
			buttonCancelar.setBounds(new Rectangle(180, 150, 118, 27));
			buttonCancelar.setText(bundle.getString("etiqueta.cancelar"));
			buttonCancelar.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {    
				}
			});
		}
		return buttonCancelar;
	}

	/**
	 * This method initializes comboCertificados	
	 * 	
	 * @return javax.swing.JComboBox	
	 */
	private JComboBox getComboCertificados() {
		if (comboCertificados == null) {
		  List<Certificate> lStoreCertificates = new ArrayList<Certificate>();
			
			// Only the MOZILLA entry is read here; when that key is absent, the getter goes
			// straight to creating the combo box.
			if(hmCertificates.containsKey(CertificateSelector.MOZILLA)) {
			  List<Certificate> lCertificates = hmCertificates.get(CertificateSelector.MOZILLA);
			  for (Iterator<Certificate> iterator = lCertificates.iterator(); iterator.hasNext();) {
          Certificate certificate = iterator.next();
        }
			}
			comboCertificados = new JComboBox();
			// 176 wide from x 86, so the combo ends at x 262, inside the 350-wide dialog.
			comboCertificados.setBounds(new Rectangle(86, 81, 176, 22));
		}
		return comboCertificados;
	}
}
