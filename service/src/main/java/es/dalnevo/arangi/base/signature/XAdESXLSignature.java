package es.dalnevo.arangi.base.signature;

import es.dalnevo.arangi.base.certificate.Certificate;
import es.dalnevo.arangi.base.certificate.validation.OCSPResponse;
import es.dalnevo.arangi.base.certificate.validation.ValidateCertificate;
import es.dalnevo.arangi.base.device.DeviceManager;
import es.dalnevo.arangi.base.document.IDocument;
import es.dalnevo.arangi.base.exception.certificate.NormalizeCertificateException;
import es.dalnevo.arangi.base.exception.device.LoadingObjectException;
import es.dalnevo.arangi.base.exception.document.HashingException;
import es.dalnevo.arangi.base.exception.signature.NoCoincidentDocumentException;
import es.dalnevo.arangi.base.exception.signature.NoDocumentToSignException;
import es.dalnevo.arangi.base.exception.signature.SignatureException;
import es.dalnevo.arangi.base.exception.signature.SignatureNotFoundException;
import es.dalnevo.arangi.base.exception.signature.XMLDocumentException;
import es.dalnevo.arangi.base.signature.util.XAdESDataObjectFormat;
import es.dalnevo.arangi.base.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.List;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ocsp.ResponderID;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Firma XAdES-XL: XAdES-T en la que cada firma lleva además las referencias completas a
 * los certificados de su cadena y a su respuesta OCSP, un sello de tiempos sobre ellas
 * (SigAndRefsTimeStamp) y los valores: certificados de la cadena y respuesta OCSP.
 */
public class XAdESXLSignature extends XAdESTSignature {

	static Logger logger = Logger.getLogger(XAdESXLSignature.class);

	/**
	 * Constructor a partir de un fichero con la firma.
	 * 
	 * @param file fichero
	 * @throws XMLDocumentException el fichero no es un XML
	 * @throws FileNotFoundException el fichero no existe
	 */
	public XAdESXLSignature(File file) throws XMLDocumentException, FileNotFoundException {
		super(file);
	}

	/**
	 * Constructor a partir del contenido de la firma.
	 * 
	 * @param content firma
	 * @throws XMLDocumentException el contenido no es un XML
	 */
	public XAdESXLSignature(byte[] content) throws XMLDocumentException {
		super(content);
	}

	/**
	 * Constructor a partir de un stream con la firma.
	 * 
	 * @param is stream (no se cierra)
	 * @throws XMLDocumentException el contenido no es un XML
	 */
	public XAdESXLSignature(InputStream is) throws XMLDocumentException {
		super(is);
	}

	/**
	 * Constructor a partir del documento XML con la firma.
	 * 
	 * @param xmlDocument documento XML
	 */
	protected XAdESXLSignature(Document xmlDocument) {
		super(xmlDocument);
	}

	/**
	 * Firma attached (ver {@link XAdESBESSignature#signAttached(DeviceManager, String, IDocument, XAdESDataObjectFormat)})
	 * de nivel XL.
	 * 
	 * @param urlTSA URL de la TSA
	 * @param caList CAs de confianza, entre las que está la emisora del certificado de firma
	 */
	public static XAdESXLSignature signAttached(DeviceManager manager, String alias, IDocument document, URL urlTSA, 
			List<X509Certificate> caList, XAdESDataObjectFormat dof) throws LoadingObjectException, SignatureException, XMLDocumentException {
		return new XAdESXLSignature(createAttached(manager, alias, document, dof, 
				signature -> completeXL(signature, urlTSA, caList)));
	}

	/**
	 * Firma detached de un fichero (ver {@link XAdESBESSignature#signDetached(DeviceManager, String, File, XAdESDataObjectFormat)})
	 * de nivel XL.
	 * 
	 * @param urlTSA URL de la TSA
	 * @param caList CAs de confianza, entre las que está la emisora del certificado de firma
	 */
	public static XAdESXLSignature signDetached(DeviceManager manager, String alias, File document, URL urlTSA, 
			List<X509Certificate> caList, XAdESDataObjectFormat dof) throws LoadingObjectException, SignatureException, NoDocumentToSignException {
		return signDetached(manager, alias, getFileDocument(document), document.getName(), urlTSA, caList, dof);
	}

	/**
	 * Firma detached (ver {@link XAdESBESSignature#signDetached(DeviceManager, String, IDocument, String, XAdESDataObjectFormat)})
	 * de nivel XL.
	 * 
	 * @param urlTSA URL de la TSA
	 * @param caList CAs de confianza, entre las que está la emisora del certificado de firma
	 */
	public static XAdESXLSignature signDetached(DeviceManager manager, String alias, IDocument document, String reference, 
			URL urlTSA, List<X509Certificate> caList, XAdESDataObjectFormat dof) throws LoadingObjectException, SignatureException {
		return new XAdESXLSignature(createDetached(manager, alias, document, reference, dof, 
				signature -> completeXL(signature, urlTSA, caList)));
	}

	/**
	 * Cofirma (ver {@link XAdESBESSignature#coSign(DeviceManager, String, IDocument)}) de nivel XL.
	 * 
	 * @param urlTSA URL de la TSA
	 * @param caList CAs de confianza, entre las que está la emisora del certificado de firma
	 */
	public void coSign(DeviceManager manager, String alias, IDocument document, URL urlTSA, List<X509Certificate> caList) 
			throws SignatureNotFoundException, NoDocumentToSignException, HashingException, LoadingObjectException, 
			SignatureException, NoCoincidentDocumentException {
		addCoSignature(manager, alias, document, signature -> completeXL(signature, urlTSA, caList));
	}

	/**
	 * Contrafirma (ver {@link XAdESBESSignature#counterSign(DeviceManager, String, Certificate)}) de nivel XL.
	 * 
	 * @param urlTSA URL de la TSA
	 * @param caList CAs de confianza, entre las que está la emisora del certificado de firma
	 */
	public void counterSign(DeviceManager manager, String alias, Certificate signatureToCounterSign, URL urlTSA, 
			List<X509Certificate> caList) throws LoadingObjectException, SignatureException {
		addCounterSignature(manager, alias, signatureToCounterSign, signature -> completeXL(signature, urlTSA, caList));
	}

	@Override
	public String getSignatureType() {
		return "XAdES-X-L";
	}

	/**
	 * Añade a una firma el sello de tiempos de su valor, las referencias a la CA emisora y a
	 * la respuesta OCSP del certificado de firma, el sello de tiempos sobre ellas y sus valores.
	 */
	private static void completeXL(Element signature, URL urlTSA, List<X509Certificate> caList) throws SignatureException {
		addSignatureTimeStamp(signature, urlTSA);

		X509Certificate signer = getCertificate(signature);
		X509Certificate issuer = ValidateCertificate.getIssuer(signer, caList);
		if (issuer == null) {
			throw new SignatureException("El certificado de firma no ha sido emitido por ninguna de las CAs de confianza");
		}
		byte[] ocsp;
		OCSPResponse ocspResponse;
		byte[] encodedIssuer;
		try {
			ocspResponse = new ValidateCertificate(signer, issuer).getOCSPResponse();
			ocsp = ocspResponse.getEncoded();
			encodedIssuer = issuer.getEncoded();
		} catch (IOException | NormalizeCertificateException | CertificateEncodingException e) {
			throw new SignatureException("No es posible obtener la respuesta OCSP del certificado de firma", e);
		}
		logger.debug("[XAdESXLSignature.completeXL]::Obtenida la respuesta OCSP del certificado de firma");

		Element unsignedProperties = getUnsignedSignatureProperties(signature, true);
		String id = signature.getAttribute(ID);

		Element certificateRefs = append(unsignedProperties, XADES_NS, "CompleteCertificateRefs");
		setId(certificateRefs, id + "-CompleteCertificateRefs");
		appendCert(append(certificateRefs, XADES_NS, "CertRefs"), issuer);

		Element revocationRefs = append(unsignedProperties, XADES_NS, "CompleteRevocationRefs");
		setId(revocationRefs, id + "-CompleteRevocationRefs");
		Element ocspRef = append(append(revocationRefs, XADES_NS, "OCSPRefs"), XADES_NS, "OCSPRef");
		Element ocspIdentifier = append(ocspRef, XADES_NS, "OCSPIdentifier");
		appendResponderID(append(ocspIdentifier, XADES_NS, "ResponderID"), ocsp);
		append(ocspIdentifier, XADES_NS, "ProducedAt").setTextContent(formatDate(ocspResponse.getProducedAt()));
		appendDigest(append(ocspRef, XADES_NS, "DigestAlgAndValue"), ocsp);

		appendTimeStamp(signature, "SigAndRefsTimeStamp", getSigAndRefsData(signature), urlTSA);

		append(append(unsignedProperties, XADES_NS, "CertificateValues"), XADES_NS, "EncapsulatedX509Certificate")
				.setTextContent(Util.encodeBase64(encodedIssuer));
		append(append(append(unsignedProperties, XADES_NS, "RevocationValues"), XADES_NS, "OCSPValues"), 
				XADES_NS, "EncapsulatedOCSPValue").setTextContent(Util.encodeBase64(ocsp));
	}

	/**
	 * Añade el identificador del responder OCSP: su nombre (ByName) o el hash de su clave (ByKey).
	 */
	private static void appendResponderID(Element parent, byte[] ocsp) throws SignatureException {
		ResponderID responderID;
		try {
			responderID = ((BasicOCSPResp) new OCSPResp(ocsp).getResponseObject()).getResponderId().toASN1Primitive();
		} catch (IOException | OCSPException e) {
			throw new SignatureException("La respuesta OCSP no es correcta", e);
		}
		if (responderID.getName() != null) {
			append(parent, XADES_NS, "ByName").setTextContent(responderID.getName().toString());
		} else {
			append(parent, XADES_NS, "ByKey").setTextContent(Util.encodeBase64(responderID.getKeyHash()));
		}
	}
}
