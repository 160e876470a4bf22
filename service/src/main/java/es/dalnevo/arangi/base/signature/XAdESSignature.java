package es.dalnevo.arangi.base.signature;

import es.dalnevo.arangi.base.certificate.Certificate;
import es.dalnevo.arangi.base.certificate.validation.OCSPResponse;
import es.dalnevo.arangi.base.document.IDocument;
import es.dalnevo.arangi.base.exception.certificate.NormalizeCertificateException;
import es.dalnevo.arangi.base.exception.document.HashingException;
import es.dalnevo.arangi.base.exception.signature.NoDocumentToSignException;
import es.dalnevo.arangi.base.exception.signature.SignatureException;
import es.dalnevo.arangi.base.exception.signature.XMLDocumentException;
import es.dalnevo.arangi.base.exception.timestamp.MalformedTimeStampException;
import es.dalnevo.arangi.base.timestamp.TimeStamp;
import es.dalnevo.arangi.base.util.Util;
import es.dalnevo.arangi.base.util.validation.ValidationResult;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.crypto.Data;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMURIReference;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Firma XAdES: un documento XML con una o varias firmas ds:Signature, cada una con sus
 * propiedades XAdES (espacio de nombres http://uri.etsi.org/01903/v1.3.2#) y, dentro de
 * ellas, sus contrafirmas. Esta clase contiene el tratamiento del XML común a todos los
 * niveles (BES, T y XL) y la validación, que comprueba lo que contiene cada firma: valor
 * de la firma, certificado, sellos de tiempos y respuestas OCSP.
 */
public abstract class XAdESSignature implements ISignature {

	static Logger logger = Logger.getLogger(XAdESSignature.class);

	/** Espacio de nombres de XMLDSig */
	protected static final String DS_NS = XMLSignature.XMLNS;
	/** Espacio de nombres de XAdES 1.3.2 */
	protected static final String XADES_NS = "http://uri.etsi.org/01903/v1.3.2#";
	/** Prefijo de los elementos de XMLDSig */
	protected static final String DS_PREFIX = "ds";
	/** Prefijo de los elementos de XAdES */
	protected static final String XADES_PREFIX = "xades";
	/** Tipo de la referencia a las propiedades firmadas */
	protected static final String TYPE_SIGNED_PROPERTIES = "http://uri.etsi.org/01903#SignedProperties";
	/** Tipo de la referencia de una contrafirma a la firma que contrafirma */
	protected static final String TYPE_COUNTERSIGNED_SIGNATURE = "http://uri.etsi.org/01903#CountersignedSignature";
	/** Atributo identificador de los elementos */
	protected static final String ID = "Id";
	/** Tipo MIME de un elemento cuyo contenido es el hash SHA-256 del documento (formato aFirma) */
	private static final String MIME_TYPE_HASH = "hash/sha256";

	/**
	 * Documento XML que contiene las firmas
	 */
	protected Document xmlDocument;

	/**
	 * Constructor.
	 * 
	 * @param xmlDocument documento XML con las firmas
	 */
	protected XAdESSignature(Document xmlDocument) {
		this.xmlDocument = xmlDocument;
	}

	/**
	 * Obtiene el objeto firma del nivel que contiene el XML: XL si contiene valores de
	 * revocación, T si contiene sellos de tiempos de la firma y BES en otro caso.
	 * 
	 * @param file fichero con la firma
	 * @return la firma
	 * @throws XMLDocumentException el fichero no es un XML
	 * @throws FileNotFoundException el fichero no existe
	 */
	public static ISignature getXAdESObject(File file) throws XMLDocumentException, FileNotFoundException {
		return getXAdESObject(parse(file));
	}

	/**
	 * Obtiene el objeto firma del nivel que contiene el XML (ver {@link #getXAdESObject(File)}).
	 * 
	 * @param content firma
	 * @return la firma
	 * @throws XMLDocumentException el contenido no es un XML
	 */
	public static ISignature getXAdESObject(byte[] content) throws XMLDocumentException {
		return getXAdESObject(new ByteArrayInputStream(content));
	}

	/**
	 * Obtiene el objeto firma del nivel que contiene el XML (ver {@link #getXAdESObject(File)}).
	 * 
	 * @param is stream con la firma (no se cierra)
	 * @return la firma
	 * @throws XMLDocumentException el contenido no es un XML
	 */
	public static ISignature getXAdESObject(InputStream is) throws XMLDocumentException {
		return getXAdESObject(parse(is));
	}

	private static ISignature getXAdESObject(Document xml) {
		if (xml.getElementsByTagNameNS(XADES_NS, "RevocationValues").getLength() > 0) {
			return new XAdESXLSignature(xml);
		}
		if (xml.getElementsByTagNameNS(XADES_NS, "SignatureTimeStamp").getLength() > 0) {
			return new XAdESTSignature(xml);
		}
		return new XAdESBESSignature(xml);
	}

	/**
	 * Guarda la firma.
	 * 
	 * @param os stream donde se escribe el XML (no se cierra)
	 * @throws IOException no se puede escribir la firma
	 */
	public void save(OutputStream os) throws IOException {
		try {
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(xmlDocument), new StreamResult(os));
		} catch (TransformerException e) {
			throw new IOException("No es posible guardar la firma XAdES", e);
		}
	}

	/**
	 * Obtiene los certificados de todos los firmantes, contrafirmantes incluidos, en el
	 * orden en que aparecen en el XML.
	 */
	@Override
	public Certificate[] getCertificates() {
		List<Certificate> certificates = new ArrayList<Certificate>();
		for (Element signature : getSignatures()) {
			try {
				certificates.add(new Certificate(getCertificate(signature)));
			} catch (NormalizeCertificateException | SignatureException e) {
				logger.info("[XAdESSignature.getCertificates]::No se puede obtener el certificado de la firma " 
						+ signature.getAttribute(ID), e);
			}
		}
		return certificates.toArray(new Certificate[0]);
	}

	/**
	 * Valida las firmas de un XML que contiene el documento firmado.
	 */
	@Override
	public ValidationResult[] isValid(List<X509Certificate> caList) throws HashingException, SignatureException,
			NormalizeCertificateException, NoDocumentToSignException {
		for (Element signature : getTopSignatures()) {
			if (!isSameDocument(getDataReferenceURI(signature))) {
				throw new NoDocumentToSignException("La firma es detached: debe indicarse el documento para validarla");
			}
		}
		return validate(null, caList);
	}

	/**
	 * Valida las firmas con el documento firmado. Si el documento no tiene contenido, se
	 * valida con el que contiene el XML. Si el XML contiene el documento y se da otro, ambos
	 * deben coincidir.
	 */
	@Override
	public ValidationResult[] isValid(IDocument document, List<X509Certificate> caList) throws HashingException,
			SignatureException, NormalizeCertificateException {
		if (!hasContent(document)) {
			try {
				return isValid(caList);
			} catch (NoDocumentToSignException e) {
				throw new SignatureException("No se ha indicado el documento de la firma detached", e);
			}
		}
		return validate(document, caList);
	}

	private ValidationResult[] validate(IDocument document, List<X509Certificate> caList) throws HashingException, 
			SignatureException, NormalizeCertificateException {
		List<Element> signatures = getTopSignatures();
		if (signatures.isEmpty()) {
			throw new SignatureException("El XML no contiene ninguna firma");
		}
		ValidationResult[] results = new ValidationResult[signatures.size()];
		for (int i = 0; i < results.length; i++) {
			results[i] = validate(signatures.get(i), document, caList);
		}
		return results;
	}

	/**
	 * Valida una firma y sus contrafirmas: valor de la firma sobre el documento, certificado
	 * del firmante en la fecha de la firma y sellos de tiempos.
	 */
	private ValidationResult validate(Element signature, IDocument document, List<X509Certificate> caList) 
			throws HashingException, SignatureException, NormalizeCertificateException {
		X509Certificate certificate = getCertificate(signature);
		Date date = getSigningTime(signature);
		Element unsignedProperties = getUnsignedSignatureProperties(signature, false);

		int result;
		if (!matchesEmbeddedDocument(signature, document) || !isSignatureValueValid(signature, certificate, document)) {
			result = ValidationResult.RESULT_SIGNATURE_NOT_MATCH_DATA;
		} else {
			result = ValidationResult.validateSignerCertificate(certificate, date, caList);
		}

		// Sellos de tiempos: el de la firma y, en XL, el que cubre las referencias
		TimeStamp timeStamp = null;
		Element signatureTimeStamp = getChild(unsignedProperties, XADES_NS, "SignatureTimeStamp");
		if (signatureTimeStamp != null) {
			timeStamp = getTimeStamp(signatureTimeStamp);
			if (result == ValidationResult.RESULT_VALID && (timeStamp == null 
					|| !timeStamp.isValid(canonicalize(getChild(signature, DS_NS, "SignatureValue"))))) {
				result = ValidationResult.RESULT_INVALID_TIMESTAMP;
			}
		}
		Element sigAndRefsTimeStamp = getChild(unsignedProperties, XADES_NS, "SigAndRefsTimeStamp");
		if (sigAndRefsTimeStamp != null && result == ValidationResult.RESULT_VALID) {
			TimeStamp refsTimeStamp = getTimeStamp(sigAndRefsTimeStamp);
			if (refsTimeStamp == null || !refsTimeStamp.isValid(getSigAndRefsData(signature))) {
				result = ValidationResult.RESULT_INVALID_TIMESTAMP;
			}
		}
		logger.debug("[XAdESSignature.validate]::Resultado de la firma " + signature.getAttribute(ID) + ": " + result);

		ValidationResult validationResult = new ValidationResult(result, new Certificate(certificate), date, 
				timeStamp, getOCSPResponses(unsignedProperties));

		List<Element> counterSignatures = new ArrayList<Element>();
		for (Element counterSignature : getChildren(unsignedProperties, XADES_NS, "CounterSignature")) {
			counterSignatures.addAll(getChildren(counterSignature, DS_NS, "Signature"));
		}
		ValidationResult[] counterResults = new ValidationResult[counterSignatures.size()];
		for (int i = 0; i < counterResults.length; i++) {
			counterResults[i] = validate(counterSignatures.get(i), null, caList);
		}
		validationResult.setCounterSignatures(counterResults);
		return validationResult;
	}

	/**
	 * Comprueba el valor de la firma y los digest de sus referencias. Las referencias
	 * externas (firmas detached) se resuelven con el documento.
	 */
	private static boolean isSignatureValueValid(Element signature, X509Certificate certificate, IDocument document) 
			throws SignatureException {
		XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
		DOMValidateContext context = new DOMValidateContext(KeySelector.singletonKeySelector(certificate.getPublicKey()), signature);
		if (document != null) {
			URIDereferencer sameDocumentDereferencer = factory.getURIDereferencer();
			context.setURIDereferencer((reference, cryptoContext) -> {
				if (isSameDocument(reference.getURI())) {
					return sameDocumentDereferencer.dereference(reference, cryptoContext);
				}
				try {
					return new OctetStreamData(document.getInputStream(), reference.getURI(), null);
				} catch (IOException e) {
					throw new URIReferenceException("No es posible leer el documento firmado", e);
				}
			});
		}
		try {
			return factory.unmarshalXMLSignature(context).validate(context);
		} catch (MarshalException | XMLSignatureException e) {
			throw new SignatureException("No es posible validar la firma " + signature.getAttribute(ID), e);
		}
	}

	/**
	 * Si la firma contiene el documento y se ha dado otro, comprueba que coinciden.
	 */
	private boolean matchesEmbeddedDocument(Element signature, IDocument document) throws SignatureException, HashingException {
		String uri = getDataReferenceURI(signature);
		if (document == null || !isSameDocument(uri)) {
			return true;
		}
		return Arrays.equals(document.getHash(), getEmbeddedDocumentHash(uri));
	}

	/**
	 * Obtiene el hash SHA-256 del documento que contiene el elemento referenciado: su
	 * contenido en Base64 o, si su tipo MIME es hash/sha256 (formato aFirma), el propio hash.
	 * 
	 * @param uri referencia al elemento (#Id)
	 * @return el hash del documento
	 * @throws SignatureException no existe el elemento o su contenido no está en Base64
	 */
	protected byte[] getEmbeddedDocumentHash(String uri) throws SignatureException {
		Element content = xmlDocument.getElementById(uri.substring(1));
		if (content == null) {
			throw new SignatureException("No existe el elemento firmado " + uri);
		}
		byte[] embedded;
		try {
			embedded = Util.decodeBase64(content.getTextContent().trim());
		} catch (IllegalArgumentException e) {
			throw new SignatureException("El elemento firmado " + uri + " no contiene un documento en Base64", e);
		}
		return MIME_TYPE_HASH.equals(content.getAttribute("MimeType")) ? embedded : digest(embedded);
	}

	private static Date getSigningTime(Element signature) throws SignatureException {
		Element signingTime = getChild(getChild(getChild(getQualifyingProperties(signature), XADES_NS, "SignedProperties"), 
				XADES_NS, "SignedSignatureProperties"), XADES_NS, "SigningTime");
		if (signingTime == null) {
			return null;
		}
		try {
			return Date.from(OffsetDateTime.parse(signingTime.getTextContent().trim()).toInstant());
		} catch (DateTimeParseException e) {
			throw new SignatureException("La fecha de la firma no es correcta: " + signingTime.getTextContent(), e);
		}
	}

	/**
	 * @param date fecha
	 * @return la fecha en formato xsd:dateTime (UTC, sin fracciones de segundo)
	 */
	protected static String formatDate(Date date) {
		return DateTimeFormatter.ISO_INSTANT.format(date.toInstant().truncatedTo(ChronoUnit.SECONDS));
	}

	private static TimeStamp getTimeStamp(Element timeStampElement) {
		Element encapsulated = getChild(timeStampElement, XADES_NS, "EncapsulatedTimeStamp");
		try {
			return new TimeStamp(Util.decodeBase64(encapsulated.getTextContent().trim()));
		} catch (MalformedTimeStampException | RuntimeException e) {
			logger.info("[XAdESSignature.getTimeStamp]::El sello de tiempos " + timeStampElement.getLocalName() 
					+ " no es correcto", e);
			return null;
		}
	}

	private static OCSPResponse[] getOCSPResponses(Element unsignedProperties) throws SignatureException {
		List<Element> values = getChildren(getChild(getChild(unsignedProperties, XADES_NS, "RevocationValues"), 
				XADES_NS, "OCSPValues"), XADES_NS, "EncapsulatedOCSPValue");
		if (values.isEmpty()) {
			return null;
		}
		OCSPResponse[] responses = new OCSPResponse[values.size()];
		for (int i = 0; i < responses.length; i++) {
			try {
				responses[i] = new OCSPResponse(Util.decodeBase64(values.get(i).getTextContent().trim()));
			} catch (IOException | IllegalArgumentException e) {
				throw new SignatureException("La respuesta OCSP de la firma no es correcta", e);
			}
		}
		return responses;
	}

	/**
	 * Obtiene lo que cubre el sello de tiempos SigAndRefsTimeStamp: la concatenación de
	 * ds:SignatureValue, los SignatureTimeStamp, CompleteCertificateRefs y CompleteRevocationRefs,
	 * cada uno canonicalizado.
	 * 
	 * @param signature elemento ds:Signature
	 * @return los datos sellados
	 * @throws SignatureException falta alguno de los elementos o no se puede canonicalizar
	 */
	protected static byte[] getSigAndRefsData(Element signature) throws SignatureException {
		Element unsignedProperties = getUnsignedSignatureProperties(signature, false);
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		data.writeBytes(canonicalize(getChild(signature, DS_NS, "SignatureValue")));
		for (Element timeStamp : getChildren(unsignedProperties, XADES_NS, "SignatureTimeStamp")) {
			data.writeBytes(canonicalize(timeStamp));
		}
		data.writeBytes(canonicalize(getChild(unsignedProperties, XADES_NS, "CompleteCertificateRefs")));
		data.writeBytes(canonicalize(getChild(unsignedProperties, XADES_NS, "CompleteRevocationRefs")));
		return data.toByteArray();
	}

	/**
	 * Canonicaliza (C14N inclusiva, sin comentarios) un elemento con atributo Id, con los
	 * espacios de nombres que hereda en el documento.
	 * 
	 * @param element elemento
	 * @return el elemento canonicalizado
	 * @throws SignatureException el elemento no existe o no se puede canonicalizar
	 */
	protected static byte[] canonicalize(Element element) throws SignatureException {
		if (element == null || !element.hasAttributeNS(null, ID)) {
			throw new SignatureException("No existe el elemento a canonicalizar o no tiene Id");
		}
		String uri = "#" + element.getAttributeNS(null, ID);
		DOMCryptoContext context = new DOMCryptoContext() {};
		context.setIdAttributeNS(element, null, ID);
		Attr here = element.getOwnerDocument().createAttributeNS(null, "URI");
		here.setValue(uri);
		try {
			XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
			Data data = factory.getURIDereferencer().dereference(new DOMURIReference() {
				public Node getHere() { return here; }
				public String getURI() { return uri; }
				public String getType() { return null; }
			}, context);
			CanonicalizationMethod c14n = factory.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, 
					(C14NMethodParameterSpec) null);
			try (InputStream is = ((OctetStreamData) c14n.transform(data, context)).getOctetStream()) {
				return is.readAllBytes();
			}
		} catch (URIReferenceException | TransformException | IOException | GeneralSecurityException e) {
			throw new SignatureException("No es posible canonicalizar el elemento " + uri, e);
		}
	}

	/**
	 * @param data datos
	 * @return el hash SHA-256 de los datos
	 * @throws SignatureException no existe el algoritmo
	 */
	protected static byte[] digest(byte[] data) throws SignatureException {
		try {
			return MessageDigest.getInstance(IDocument.HASH_ALGORITHM).digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new SignatureException("No es posible obtener el hash " + IDocument.HASH_ALGORITHM, e);
		}
	}

	/**
	 * Añade un elemento de referencia a un certificado (xades:Cert con su digest y su
	 * emisor y número de serie).
	 * 
	 * @param parent elemento al que se añade
	 * @param certificate certificado
	 * @throws SignatureException no se puede codificar el certificado
	 */
	protected static void appendCert(Element parent, X509Certificate certificate) throws SignatureException {
		Element cert = append(parent, XADES_NS, "Cert");
		try {
			appendDigest(append(cert, XADES_NS, "CertDigest"), certificate.getEncoded());
		} catch (CertificateEncodingException e) {
			throw new SignatureException("No es posible codificar el certificado", e);
		}
		Element issuerSerial = append(cert, XADES_NS, "IssuerSerial");
		append(issuerSerial, DS_NS, "X509IssuerName").setTextContent(certificate.getIssuerX500Principal().getName());
		append(issuerSerial, DS_NS, "X509SerialNumber").setTextContent(certificate.getSerialNumber().toString());
	}

	/**
	 * Añade ds:DigestMethod y ds:DigestValue (SHA-256) de unos datos.
	 * 
	 * @param parent elemento al que se añaden
	 * @param data datos
	 * @throws SignatureException no se puede obtener el hash
	 */
	protected static void appendDigest(Element parent, byte[] data) throws SignatureException {
		append(parent, DS_NS, "DigestMethod").setAttributeNS(null, "Algorithm", DigestMethod.SHA256);
		append(parent, DS_NS, "DigestValue").setTextContent(Util.encodeBase64(digest(data)));
	}

	/**
	 * Añade un elemento de XMLDSig o de XAdES.
	 * 
	 * @param parent elemento al que se añade
	 * @param namespace DS_NS o XADES_NS
	 * @param localName nombre del elemento
	 * @return el elemento añadido
	 */
	protected static Element append(Element parent, String namespace, String localName) {
		String prefix = XADES_NS.equals(namespace) ? XADES_PREFIX : DS_PREFIX;
		Element element = parent.getOwnerDocument().createElementNS(namespace, prefix + ":" + localName);
		parent.appendChild(element);
		return element;
	}

	/**
	 * Da a un elemento el atributo Id y lo registra como identificador en el documento.
	 * 
	 * @param element elemento
	 * @param id identificador
	 */
	protected static void setId(Element element, String id) {
		element.setAttributeNS(null, ID, id);
		element.setIdAttributeNS(null, ID, true);
	}

	/**
	 * Declara en un elemento el espacio de nombres de XAdES.
	 * 
	 * @param element elemento
	 */
	protected static void declareXAdESNamespace(Element element) {
		element.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, XMLConstants.XMLNS_ATTRIBUTE + ":" + XADES_PREFIX, XADES_NS);
	}

	/**
	 * @return todas las firmas del XML, contrafirmas incluidas, en orden de aparición
	 */
	protected List<Element> getSignatures() {
		List<Element> signatures = new ArrayList<Element>();
		NodeList list = xmlDocument.getElementsByTagNameNS(DS_NS, "Signature");
		for (int i = 0; i < list.getLength(); i++) {
			signatures.add((Element) list.item(i));
		}
		return signatures;
	}

	/**
	 * @return las firmas del XML que no son contrafirmas
	 */
	protected List<Element> getTopSignatures() {
		List<Element> signatures = new ArrayList<Element>();
		for (Element signature : getSignatures()) {
			Node parent = signature.getParentNode();
			if (!(XADES_NS.equals(parent.getNamespaceURI()) && "CounterSignature".equals(parent.getLocalName()))) {
				signatures.add(signature);
			}
		}
		return signatures;
	}

	/**
	 * Obtiene la referencia a los datos firmados (la primera que no es a las propiedades firmadas).
	 * 
	 * @param signature elemento ds:Signature
	 * @return el elemento ds:Reference
	 * @throws SignatureException la firma no tiene referencia a los datos
	 */
	protected static Element getDataReference(Element signature) throws SignatureException {
		for (Element reference : getChildren(getChild(signature, DS_NS, "SignedInfo"), DS_NS, "Reference")) {
			if (!TYPE_SIGNED_PROPERTIES.equals(reference.getAttribute("Type"))) {
				return reference;
			}
		}
		throw new SignatureException("La firma " + signature.getAttribute(ID) + " no tiene referencia a los datos firmados");
	}

	/**
	 * @param signature elemento ds:Signature
	 * @return la URI de la referencia a los datos firmados, o null si no tiene
	 * @throws SignatureException la firma no tiene referencia a los datos
	 */
	protected static String getDataReferenceURI(Element signature) throws SignatureException {
		Element reference = getDataReference(signature);
		return reference.hasAttribute("URI") ? reference.getAttribute("URI") : null;
	}

	/**
	 * @param uri URI de una referencia
	 * @return cierto si la URI apunta a un elemento del propio XML
	 */
	protected static boolean isSameDocument(String uri) {
		return uri != null && uri.startsWith("#");
	}

	/**
	 * Obtiene el certificado del firmante de KeyInfo.
	 * 
	 * @param signature elemento ds:Signature
	 * @return el certificado
	 * @throws SignatureException la firma no contiene el certificado
	 */
	protected static X509Certificate getCertificate(Element signature) throws SignatureException {
		Element certificate = getChild(getChild(getChild(signature, DS_NS, "KeyInfo"), DS_NS, "X509Data"), DS_NS, "X509Certificate");
		X509Certificate x509Certificate = null;
		if (certificate != null) {
			try {
				x509Certificate = Util.getCertificate(new ByteArrayInputStream(Util.decodeBase64(certificate.getTextContent().trim())));
			} catch (NormalizeCertificateException | IllegalArgumentException e) {
				throw new SignatureException("El certificado de la firma " + signature.getAttribute(ID) + " no es correcto", e);
			}
		}
		if (x509Certificate == null) {
			throw new SignatureException("La firma " + signature.getAttribute(ID) + " no contiene el certificado del firmante");
		}
		return x509Certificate;
	}

	/**
	 * @param signature elemento ds:Signature
	 * @return el elemento xades:QualifyingProperties de la firma, o null si no tiene
	 */
	protected static Element getQualifyingProperties(Element signature) {
		for (Element object : getChildren(signature, DS_NS, "Object")) {
			Element qualifyingProperties = getChild(object, XADES_NS, "QualifyingProperties");
			if (qualifyingProperties != null) {
				return qualifyingProperties;
			}
		}
		return null;
	}

	/**
	 * Obtiene el elemento xades:UnsignedSignatureProperties de una firma.
	 * 
	 * @param signature elemento ds:Signature
	 * @param create si no existe, crearlo
	 * @return el elemento, o null si no existe y no se crea
	 * @throws SignatureException hay que crearlo y la firma no tiene propiedades XAdES
	 */
	protected static Element getUnsignedSignatureProperties(Element signature, boolean create) throws SignatureException {
		Element qualifyingProperties = getQualifyingProperties(signature);
		Element unsignedProperties = getChild(qualifyingProperties, XADES_NS, "UnsignedProperties");
		Element unsignedSignatureProperties = getChild(unsignedProperties, XADES_NS, "UnsignedSignatureProperties");
		if (unsignedSignatureProperties == null && create) {
			if (qualifyingProperties == null) {
				throw new SignatureException("La firma " + signature.getAttribute(ID) + " no tiene propiedades XAdES");
			}
			if (unsignedProperties == null) {
				unsignedProperties = append(qualifyingProperties, XADES_NS, "UnsignedProperties");
			}
			unsignedSignatureProperties = append(unsignedProperties, XADES_NS, "UnsignedSignatureProperties");
		}
		return unsignedSignatureProperties;
	}

	/**
	 * @param parent elemento (puede ser null)
	 * @param namespace espacio de nombres del hijo
	 * @param localName nombre del hijo
	 * @return el primer hijo con ese nombre, o null si no hay (o parent es null)
	 */
	protected static Element getChild(Element parent, String namespace, String localName) {
		List<Element> children = getChildren(parent, namespace, localName);
		return children.isEmpty() ? null : children.get(0);
	}

	/**
	 * @param parent elemento (puede ser null)
	 * @param namespace espacio de nombres de los hijos
	 * @param localName nombre de los hijos
	 * @return los hijos con ese nombre (vacío si parent es null)
	 */
	protected static List<Element> getChildren(Element parent, String namespace, String localName) {
		List<Element> children = new ArrayList<Element>();
		if (parent != null) {
			for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
				if (node.getNodeType() == Node.ELEMENT_NODE && namespace.equals(node.getNamespaceURI()) 
						&& localName.equals(node.getLocalName())) {
					children.add((Element) node);
				}
			}
		}
		return children;
	}

	/**
	 * @return un documento XML vacío
	 * @throws XMLDocumentException no se puede crear el documento
	 */
	protected static Document newDocument() throws XMLDocumentException {
		try {
			return getDocumentBuilderFactory().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new XMLDocumentException("No es posible crear el documento XML", e);
		}
	}

	/**
	 * Lee un XML de un fichero.
	 * 
	 * @param file fichero
	 * @return el documento XML
	 * @throws XMLDocumentException el contenido no es un XML
	 * @throws FileNotFoundException el fichero no existe
	 */
	protected static Document parse(File file) throws XMLDocumentException, FileNotFoundException {
		try (InputStream is = new FileInputStream(file)) {
			return parse(is);
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			throw new XMLDocumentException("No es posible leer el fichero " + file, e);
		}
	}

	/**
	 * Lee un XML con espacios de nombres y registra como identificadores sus atributos Id,
	 * para que se resuelvan las referencias #Id.
	 * 
	 * @param is stream con el XML (no se cierra)
	 * @return el documento XML
	 * @throws XMLDocumentException el contenido no es un XML
	 */
	protected static Document parse(InputStream is) throws XMLDocumentException {
		Document xml;
		try {
			xml = getDocumentBuilderFactory().newDocumentBuilder().parse(is);
		} catch (SAXException | IOException | ParserConfigurationException e) {
			throw new XMLDocumentException("El contenido no es un documento XML", e);
		}
		NodeList elements = xml.getElementsByTagName("*");
		for (int i = 0; i < elements.getLength(); i++) {
			Element element = (Element) elements.item(i);
			NamedNodeMap attributes = element.getAttributes();
			for (int j = 0; j < attributes.getLength(); j++) {
				Attr attribute = (Attr) attributes.item(j);
				if (attribute.getNamespaceURI() == null && ID.equals(attribute.getLocalName())) {
					element.setIdAttributeNode(attribute, true);
				}
			}
		}
		return xml;
	}

	private static DocumentBuilderFactory getDocumentBuilderFactory() {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory;
	}

	private static boolean hasContent(IDocument document) {
		if (document == null) {
			return false;
		}
		try (InputStream is = document.getInputStream()) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
