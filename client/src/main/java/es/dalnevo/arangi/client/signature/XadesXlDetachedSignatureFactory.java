/*
 * Signs documents as detached XAdES-XL signatures. All error handling, TSA use and Base64 output
 * go through the static helpers signXL and getFileDocument of the attached factory, with each
 * signing call passed in as a lambda. Reading an existing signature also uses XAdESXLSignature,
 * the same class as the attached form.
 */
package es.dalnevo.arangi.client.signature;

import es.dalnevo.arangi.base.device.DeviceManager;
import es.dalnevo.arangi.base.document.ByteArrayDocument;
import es.dalnevo.arangi.base.document.FileDocument;
import es.dalnevo.arangi.base.exception.signature.NoDocumentToSignException;
import es.dalnevo.arangi.base.exception.signature.SignatureException;
import es.dalnevo.arangi.base.signature.ISignature;
import es.dalnevo.arangi.base.signature.XAdESXLSignature;
import es.dalnevo.arangi.client.util.I18n;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * Factoría de firmas XAdES-XL en forma explícita o detached. La firma común está en
 * XadesXlAttachedSignatureFactory.
 */
public class XadesXlDetachedSignatureFactory extends XadesXlSignatureFactory {

	Logger logger = Logger.getLogger(XadesXlDetachedSignatureFactory.class);

	/**
	 * Constructor de la factoría de firmas.
	 * 
	 * @param attached no se utiliza
	 * @param i18nParam textos de los mensajes de error
	 */
	public XadesXlDetachedSignatureFactory(final Boolean attached, final I18n i18nParam) {
		// The attached flag is ignored. i18n must be set here because signXL and getFileDocument
		// read their error texts from it.
		i18n = i18nParam;
	}

	/**
	 * Sin referencia, la firma lleva el nombre del fichero; con ella, la referencia dada.
	 */
	@Override
	public String sign(File toSign, DeviceManager dm, String alias, String reference)
			throws NoDocumentToSignException, SignatureException {
		logger.info("[XadesXlDetachedSignatureFactory.sign]::Entrada::" + Arrays.asList(toSign, dm, alias, reference));
		// Without a reference, the File itself goes to the library, so an unreadable file is not
		// caught in advance by getFileDocument.
		if (reference == null) {
			return XadesXlAttachedSignatureFactory.signXL(this, (urlTSA, caList) -> 
					XAdESXLSignature.signDetached(dm, alias, toSign, urlTSA, caList, getDofFromOptions()));
		}
		// With a reference, the file is read first: an unreadable file throws
		// NoDocumentToSignException before any signing starts.
		FileDocument document = XadesXlAttachedSignatureFactory.getFileDocument(this, toSign);
		return XadesXlAttachedSignatureFactory.signXL(this, (urlTSA, caList) -> 
				XAdESXLSignature.signDetached(dm, alias, document, reference, urlTSA, caList, getDofFromOptions()));
	}

	@Override
	public String sign(byte[] toSign, DeviceManager dm, String alias, String reference)
			throws NoDocumentToSignException, SignatureException {
		logger.info("[XadesXlDetachedSignatureFactory.sign]::Entrada::" + Arrays.asList(toSign, dm, alias, reference));
		// Bytes always take the overload with a reference, even when the reference is null.
		ByteArrayDocument document = new ByteArrayDocument(toSign);
		return XadesXlAttachedSignatureFactory.signXL(this, (urlTSA, caList) -> 
				XAdESXLSignature.signDetached(dm, alias, document, reference, urlTSA, caList, getDofFromOptions()));
	}

	@Override
	public ISignature getSignatureObject(File signature) throws Exception {
		return new XAdESXLSignature(signature);
	}

	@Override
	public ISignature getSignatureObject(byte[] signature) throws Exception {
		return new XAdESXLSignature(signature);
	}

	@Override
	public ISignature getSignatureObject(InputStream signature) throws Exception {
		return new XAdESXLSignature(signature);
	}
}
