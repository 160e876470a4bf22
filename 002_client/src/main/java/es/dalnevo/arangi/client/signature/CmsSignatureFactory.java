package es.dalnevo.arangi.client.signature;

import es.dalnevo.arangi.client.util.I18n;

/**
 * PENDIENTE: Factoría de firmas CMS con Arangí.
 */
public class CmsSignatureFactory extends Pkcs7SignatureFactory {

	public CmsSignatureFactory(Boolean attached, I18n i18n) {
		super(attached, i18n);
	}
}
