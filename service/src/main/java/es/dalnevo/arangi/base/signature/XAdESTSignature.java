package es.dalnevo.arangi.base.signature;

import es.dalnevo.arangi.base.certificate.Certificate;
import es.dalnevo.arangi.base.device.DeviceManager;
import es.dalnevo.arangi.base.document.IDocument;
import es.dalnevo.arangi.base.exception.device.LoadingObjectException;
import es.dalnevo.arangi.base.exception.document.HashingException;
import es.dalnevo.arangi.base.exception.signature.NoCoincidentDocumentException;
import es.dalnevo.arangi.base.exception.signature.NoDocumentToSignException;
import es.dalnevo.arangi.base.exception.signature.SignatureException;
import es.dalnevo.arangi.base.exception.signature.SignatureNotFoundException;
import es.dalnevo.arangi.base.exception.signature.XMLDocumentException;
import es.dalnevo.arangi.base.exception.timestamp.MalformedTimeStampException;
import es.dalnevo.arangi.base.signature.util.XAdESDataObjectFormat;
import es.dalnevo.arangi.base.timestamp.TimeStamp;
import es.dalnevo.arangi.base.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.crypto.dsig.CanonicalizationMethod;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Firma XAdES-T: XAdES-BES en la que cada firma (cofirmas y contrafirmas incluidas) lleva
 * el sello de tiempos de una TSA sobre su valor (xades:SignatureTimeStamp).
 */
public class XAdESTSignature extends XAdESBESSignature {

	static Logger logger = Logger.getLogger(XAdESTSignature.class);

	/**
	 * Constructor a partir de un fichero con la firma.
	 * 
	 * @param file fichero
	 * @throws XMLDocumentException el fichero no es un XML
	 * @throws FileNotFoundException el fichero no existe
	 */
	public XAdESTSignature(File file) throws XMLDocumentException, FileNotFoundException {
		super(file);
	}

	/**
	 * Constructor a partir del contenido de la firma.
	 * 
	 * @param content firma
	 * @throws XMLDocumentException el contenido no es un XML
	 */
	public XAdESTSignature(byte[] content) throws XMLDocumentException {
		super(content);
	}

	/**
	 * Constructor a partir de un stream con la firma.
	 * 
	 * @param is stream (no se cierra)
	 * @throws XMLDocumentException el contenido no es un XML
	 */
	public XAdESTSignature(InputStream is) throws XMLDocumentException {
		super(is);
	}

	/**
	 * Constructor a partir del documento XML con la firma.
	 * 
	 * @param xmlDocument documento XML
	 */
	protected XAdESTSignature(Document xmlDocument) {
		super(xmlDocument);
	}

	/**
	 * Firma attached (ver {@link XAdESBESSignature#signAttached(DeviceManager, String, IDocument, XAdESDataObjectFormat)})
	 * con sello de tiempos.
	 * 
	 * @param urlTSA URL de la TSA
	 */
	public static XAdESTSignature signAttached(DeviceManager manager, String alias, IDocument document, URL urlTSA, 
			XAdESDataObjectFormat dof) throws LoadingObjectException, SignatureException, XMLDocumentException {
		return new XAdESTSignature(createAttached(manager, alias, document, dof, 
				signature -> addSignatureTimeStamp(signature, urlTSA)));
	}

	/**
	 * Firma detached de un fichero (ver {@link XAdESBESSignature#signDetached(DeviceManager, String, File, XAdESDataObjectFormat)})
	 * con sello de tiempos.
	 * 
	 * @param urlTSA URL de la TSA
	 */
	public static XAdESTSignature signDetached(DeviceManager manager, String alias, File document, URL urlTSA, 
			XAdESDataObjectFormat dof) throws LoadingObjectException, SignatureException, NoDocumentToSignException {
		return signDetached(manager, alias, getFileDocument(document), document.getName(), urlTSA, dof);
	}

	/**
	 * Firma detached (ver {@link XAdESBESSignature#signDetached(DeviceManager, String, IDocument, String, XAdESDataObjectFormat)})
	 * con sello de tiempos.
	 * 
	 * @param urlTSA URL de la TSA
	 */
	public static XAdESTSignature signDetached(DeviceManager manager, String alias, IDocument document, String reference, 
			URL urlTSA, XAdESDataObjectFormat dof) throws LoadingObjectException, SignatureException {
		return new XAdESTSignature(createDetached(manager, alias, document, reference, dof, 
				signature -> addSignatureTimeStamp(signature, urlTSA)));
	}

	/**
	 * Cofirma (ver {@link XAdESBESSignature#coSign(DeviceManager, String, IDocument)}) con sello de tiempos.
	 * 
	 * @param urlTSA URL de la TSA
	 */
	public void coSign(DeviceManager manager, String alias, IDocument document, URL urlTSA) throws SignatureNotFoundException, 
			NoDocumentToSignException, HashingException, LoadingObjectException, SignatureException, NoCoincidentDocumentException {
		addCoSignature(manager, alias, document, signature -> addSignatureTimeStamp(signature, urlTSA));
	}

	/**
	 * Contrafirma (ver {@link XAdESBESSignature#counterSign(DeviceManager, String, Certificate)}) con sello de tiempos.
	 * 
	 * @param urlTSA URL de la TSA
	 */
	public void counterSign(DeviceManager manager, String alias, Certificate signatureToCounterSign, URL urlTSA) 
			throws LoadingObjectException, SignatureException {
		addCounterSignature(manager, alias, signatureToCounterSign, signature -> addSignatureTimeStamp(signature, urlTSA));
	}

	@Override
	public String getSignatureType() {
		return "XAdES-T";
	}

	/**
	 * Añade a una firma el sello de tiempos de su valor (ds:SignatureValue canonicalizado).
	 * 
	 * @param signature elemento ds:Signature
	 * @param urlTSA URL de la TSA
	 * @throws SignatureException no se puede obtener el sello
	 */
	protected static void addSignatureTimeStamp(Element signature, URL urlTSA) throws SignatureException {
		appendTimeStamp(signature, "SignatureTimeStamp", canonicalize(getChild(signature, DS_NS, "SignatureValue")), urlTSA);
	}

	/**
	 * Pide a la TSA un sello de tiempos sobre unos datos y lo añade a las propiedades no
	 * firmadas de la firma.
	 * 
	 * @param signature elemento ds:Signature
	 * @param localName nombre del elemento del sello (SignatureTimeStamp, SigAndRefsTimeStamp)
	 * @param stampedData datos sellados (canonicalizados)
	 * @param urlTSA URL de la TSA
	 * @throws SignatureException la TSA no da el sello
	 */
	protected static void appendTimeStamp(Element signature, String localName, byte[] stampedData, URL urlTSA) 
			throws SignatureException {
		byte[] timeStamp;
		try {
			timeStamp = TimeStamp.stampHash(digest(stampedData), urlTSA).toByteArray();
		} catch (IOException | MalformedTimeStampException e) {
			throw new SignatureException("No es posible obtener el sello de tiempos de " + urlTSA, e);
		}
		logger.debug("[XAdESTSignature.appendTimeStamp]::Obtenido el sello " + localName + " de " + urlTSA);
		Element element = append(getUnsignedSignatureProperties(signature, true), XADES_NS, localName);
		setId(element, signature.getAttribute(ID) + "-" + localName);
		append(element, DS_NS, "CanonicalizationMethod").setAttributeNS(null, "Algorithm", CanonicalizationMethod.INCLUSIVE);
		append(element, XADES_NS, "EncapsulatedTimeStamp").setTextContent(Util.encodeBase64(timeStamp));
	}
}
