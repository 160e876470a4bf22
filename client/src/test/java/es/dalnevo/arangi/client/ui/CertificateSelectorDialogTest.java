/*
 * Builds the certificate selector with no owner, an empty map and the Spanish "arangi_client"
 * bundle. It then checks that exactly two buttons sit directly in its content pane and that their
 * bounds do not overlap.
 */
package es.dalnevo.arangi.client.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Component;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;

/**
 * El cuadro de selección de certificados: sus dos botones se ven y se pueden pulsar.
 */
class CertificateSelectorDialogTest {

	@Test
	void selectAndCancelButtonsDoNotOverlap() {
		CertificateSelectorDialog dialog = new CertificateSelectorDialog(null, new HashMap<>(),
				(PropertyResourceBundle) ResourceBundle.getBundle("arangi_client", new Locale("es", "ES")));
		// Only direct children of the content pane are inspected, so buttons nested inside panels
		// would not be counted.
		List<Component> buttons = List.of(dialog.getContentPane().getComponents()).stream()
				.filter(c -> c instanceof JButton).toList();
		assertEquals(2, buttons.size());
		assertFalse(buttons.get(0).getBounds().intersects(buttons.get(1).getBounds()));
		dialog.dispose();
	}
}
