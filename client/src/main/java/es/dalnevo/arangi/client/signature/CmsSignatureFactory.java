package es.dalnevo.arangi.client.signature;

import es.dalnevo.arangi.base.signature.CMSSignature;
import es.dalnevo.arangi.base.signature.ISignature;
import es.dalnevo.arangi.client.util.I18n;

import java.io.File;
import java.io.InputStream;

/**
 * Factoría de firmas CMS con Arangí: firmas PKCS#7 con el documento incluido en la firma.
 * La firma, la cofirma y la contrafirma son las de {@link Pkcs7SignatureFactory} (éstas, no implementadas).
 */
public class CmsSignatureFactory extends Pkcs7SignatureFactory {

	/**
	 * Constructor: firma siempre con el documento incluido.
	 * 
	 * @param attached no se usa: la firma CMS siempre incluye el documento
	 * @param i18n textos de los mensajes de error
	 */
	public CmsSignatureFactory(Boolean attached, I18n i18n) {
		super(true, i18n);
	}

	/**
	 * Lee una firma CMS existente. Cualquier error se propaga tal cual.
	 */
	@Override
	public ISignature getSignatureObject(File signatureFile) throws Exception {
		return new CMSSignature(signatureFile);
	}

	@Override
	public ISignature getSignatureObject(byte[] content) throws Exception {
		return new CMSSignature(content);
	}

	@Override
	public ISignature getSignatureObject(InputStream isSignature) throws Exception {
		return new CMSSignature(isSignature);
	}
}
