/*
 * Checks by reflection the rule that maps a type name to its factory class. For example,
 * "xades-bes-detached" gives xadesbesdetachedsignaturefactory, compared in lower case. Validation
 * types are compared without removing hyphens.
 */
package es.dalnevo.arangi.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import es.dalnevo.arangi.client.exception.SignatureTypeUnknownException;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

/**
 * La regla de nombres de ArangiClient: cada tipo de firma y de validación da su factoría.
 */
class ArangiClientFactoryTest {

	ArangiClient client = new ArangiClient("es", "ES");

	@Test
	void everySignatureTypeResolvesToItsFactory() throws Exception {
		for (Field field : SignatureConstants.class.getFields()) {
			// field.get(null) requires every public field of the constants class to be a static
			// String.
			String type = (String) field.get(null);
			assertEquals(type.replace("-", "").toLowerCase() + "signaturefactory",
					client.getClientSignatureFactory(type).getClass().getSimpleName().toLowerCase());
		}
	}

	@Test
	void everyValidationTypeResolvesToItsFactory() throws Exception {
		for (Field field : ValidationConstants.class.getFields()) {
			String type = (String) field.get(null);
			assertEquals(type + "validationfactory",
					client.getClientValidationFactory(type).getClass().getSimpleName().toLowerCase());
		}
	}

	@Test
	void unknownTypeFails() {
		// Names outside the constants classes must raise SignatureTypeUnknownException from both
		// lookups.
		assertThrows(SignatureTypeUnknownException.class, () -> client.getClientSignatureFactory("xades-a"));
		assertThrows(SignatureTypeUnknownException.class, () -> client.getClientValidationFactory("odf"));
	}
}
