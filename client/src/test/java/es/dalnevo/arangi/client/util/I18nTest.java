/*
 * Checks that I18n puts a parameter into a Spanish message and that a null parameter becomes empty
 * text.
 */
package es.dalnevo.arangi.client.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Locale;

import org.junit.jupiter.api.Test;

/**
 * Los mensajes del cliente y la sustitución de su parámetro.
 */
class I18nTest {

	I18n i18n = new I18n(new Locale("es", "ES"));

	@Test
	void parameterIsReplaced() {
		assertEquals("No ha sido posible cargar la firma de tipo pdf", i18n.getString("error.cargando.firma", "pdf"));
	}

	@Test
	void nullParameterBecomesEmpty() {
		// The trailing space shows that the text around the placeholder is kept when the parameter
		// is null.
		assertEquals("No existe el fichero con la firma ", i18n.getString("error.no.firma", null));
	}
}
