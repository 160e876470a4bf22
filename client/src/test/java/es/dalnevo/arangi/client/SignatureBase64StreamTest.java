/*
 * Checks that SignatureBase64Stream hands out a 12000-character signature as pieces of 5000, 5000
 * and 2000 characters and then an empty string, and that a null signature gives an empty piece
 * straight away.
 */
package es.dalnevo.arangi.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Los trozos en que se entrega una firma larga.
 */
class SignatureBase64StreamTest {

	@Test
	void piecesJoinToTheWholeSignature() {
		String signature = "A".repeat(5000) + "B".repeat(5000) + "C".repeat(2000);
		SignatureBase64Stream stream = new SignatureBase64Stream(signature);
		assertEquals("A".repeat(5000), stream.getPiece());
		assertEquals("B".repeat(5000), stream.getPiece());
		assertEquals("C".repeat(2000), stream.getPiece());
		assertEquals("", stream.getPiece());
	}

	@Test
	void nullSignatureGivesEmptyPiece() {
		assertEquals("", new SignatureBase64Stream(null).getPiece());
	}
}
