package es.dalnevo.arangi.base.signature;

import es.dalnevo.arangi.base.certificate.Certificate;
import es.dalnevo.arangi.base.device.DeviceManager;
import es.dalnevo.arangi.base.document.FileDocument;
import es.dalnevo.arangi.base.document.IDocument;
import es.dalnevo.arangi.base.exception.device.LoadingObjectException;
import es.dalnevo.arangi.base.exception.device.SearchingException;
import es.dalnevo.arangi.base.exception.document.HashingException;
import es.dalnevo.arangi.base.exception.document.InitDocumentException;
import es.dalnevo.arangi.base.exception.signature.NoCoincidentDocumentException;
import es.dalnevo.arangi.base.exception.signature.NoDocumentToSignException;
import es.dalnevo.arangi.base.exception.signature.SignatureException;
import es.dalnevo.arangi.base.exception.signature.SignatureNotFoundException;
import es.dalnevo.arangi.base.exception.signature.XMLDocumentException;
import es.dalnevo.arangi.base.signature.util.XAdESDataObjectFormat;
import es.dalnevo.arangi.base.util.Util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Firma XAdES-BES. Attached: el documento va en Base64 en el elemento CONTENT (Id CONTENT)
 * del elemento raíz ARANGI, y la firma, hija de la raíz, lo referencia con #CONTENT.
 * Detached: la raíz ARANGI contiene sólo la firma, cuya referencia lleva la URI del
 * documento (el nombre del fichero o la referencia dada) y el hash de su contenido.
 * Las cofirmas son firmas hermanas con la misma referencia y las contrafirmas van en el
 * elemento xades:CounterSignature de la firma que contrafirman.
 */
public class XAdESBESSignature extends XAdESSignature {

	static Logger logger = Logger.getLogger(XAdESBESSignature.class);

	/** Elemento raíz de las firmas que crea Arangí */
	private static final String ROOT_ELEMENT = "ARANGI";
	/** Elemento que contiene el documento en las firmas attached, y su Id */
	private static final String CONTENT_ELEMENT = "CONTENT";

	/**
	 * Añade a una firma recién creada las propiedades no firmadas de su nivel (sellos de
	 * tiempos, referencias y valores de validación).
	 */
	protected interface SignatureCompleter {
		/**
		 * @param signature elemento ds:Signature recién creado
		 * @throws SignatureException no se pueden añadir las propiedades
		 */
		void complete(Element signature) throws SignatureException;
	}

	/**
	 * Constructor a partir de un fichero con la firma.
	 * 
	 * @param file fichero
	 * @throws XMLDocumentException el fichero no es un XML
	 * @throws FileNotFoundException el fichero no existe
	 */
	public XAdESBESSignature(File file) throws XMLDocumentException, FileNotFoundException {
		super(parse(file));
	}

	/**
	 * Constructor a partir del contenido de la firma.
	 * 
	 * @param content firma
	 * @throws XMLDocumentException el contenido no es un XML
	 */
	public XAdESBESSignature(byte[] content) throws XMLDocumentException {
		this(new ByteArrayInputStream(content));
	}

	/**
	 * Constructor a partir de un stream con la firma.
	 * 
	 * @param is stream (no se cierra)
	 * @throws XMLDocumentException el contenido no es un XML
	 */
	public XAdESBESSignature(InputStream is) throws XMLDocumentException {
		super(parse(is));
	}

	/**
	 * Constructor a partir del documento XML con la firma.
	 * 
	 * @param xmlDocument documento XML
	 */
	protected XAdESBESSignature(Document xmlDocument) {
		super(xmlDocument);
	}

	/**
	 * Firma attached: el documento, en Base64, queda dentro del XML.
	 * 
	 * @param manager dispositivo con la clave
	 * @param alias alias de la clave
	 * @param document documento a firmar
	 * @param dof formato del documento (puede ser null)
	 * @return la firma
	 * @throws LoadingObjectException no se puede obtener la clave o el certificado
	 * @throws SignatureException no se puede leer el documento o firmar
	 * @throws XMLDocumentException no se puede crear el XML
	 */
	public static XAdESBESSignature signAttached(DeviceManager manager, String alias, IDocument document, 
			XAdESDataObjectFormat dof) throws LoadingObjectException, SignatureException, XMLDocumentException {
		return new XAdESBESSignature(createAttached(manager, alias, document, dof, null));
	}

	/**
	 * Firma un elemento de un documento XML y coloca la firma dentro de otro elemento
	 * del mismo XML (formato aFirma).
	 * 
	 * @param manager dispositivo con la clave
	 * @param alias alias de la clave
	 * @param xmlDocument documento XML
	 * @param idToSign Id del elemento a firmar
	 * @param signatureParent nombre del elemento que contendrá la firma
	 * @param dof formato del documento (puede ser null)
	 * @return la firma
	 * @throws LoadingObjectException no se puede obtener la clave o el certificado
	 * @throws SignatureException no se puede firmar
	 * @throws XMLDocumentException el documento no es un XML o no contiene los elementos
	 */
	public static XAdESBESSignature signAttached(DeviceManager manager, String alias, IDocument xmlDocument, 
			String idToSign, String signatureParent, XAdESDataObjectFormat dof) 
					throws LoadingObjectException, SignatureException, XMLDocumentException {
		logger.debug("[XAdESBESSignature.signAttached]::Firmando el elemento " + idToSign + " dentro de " + signatureParent);
		Document xml;
		try (InputStream is = xmlDocument.getInputStream()) {
			xml = parse(is);
		} catch (IOException e) {
			throw new XMLDocumentException("No es posible leer el documento XML", e);
		}
		NodeList parents = xml.getElementsByTagName(signatureParent);
		if (xml.getElementById(idToSign) == null || parents.getLength() == 0) {
			throw new XMLDocumentException("El XML no contiene el elemento con Id " + idToSign 
					+ " o el elemento " + signatureParent);
		}
		createSignature(manager, alias, (Element) parents.item(0), "#" + idToSign, null, null, dof, null);
		return new XAdESBESSignature(xml);
	}

	/**
	 * Firma detached de un fichero: la referencia lleva el nombre del fichero.
	 * 
	 * @param manager dispositivo con la clave
	 * @param alias alias de la clave
	 * @param document fichero a firmar
	 * @param dof formato del documento (puede ser null)
	 * @return la firma
	 * @throws LoadingObjectException no se puede obtener la clave o el certificado
	 * @throws SignatureException no se puede firmar
	 * @throws NoDocumentToSignException el fichero no existe o no se puede leer
	 */
	public static XAdESBESSignature signDetached(DeviceManager manager, String alias, File document, 
			XAdESDataObjectFormat dof) throws LoadingObjectException, SignatureException, NoDocumentToSignException {
		return signDetached(manager, alias, getFileDocument(document), document.getName(), dof);
	}

	/**
	 * Firma detached: el XML sólo contiene la firma, cuya referencia lleva la URI dada y el
	 * hash del documento.
	 * 
	 * @param manager dispositivo con la clave
	 * @param alias alias de la clave
	 * @param document documento a firmar
	 * @param reference URI del documento (puede ser null)
	 * @param dof formato del documento (puede ser null)
	 * @return la firma
	 * @throws LoadingObjectException no se puede obtener la clave o el certificado
	 * @throws SignatureException no se puede obtener el hash del documento o firmar
	 */
	public static XAdESBESSignature signDetached(DeviceManager manager, String alias, IDocument document, 
			String reference, XAdESDataObjectFormat dof) throws LoadingObjectException, SignatureException {
		return new XAdESBESSignature(createDetached(manager, alias, document, reference, dof, null));
	}

	/**
	 * Cofirma: añade una firma hermana de la primera, sobre el mismo documento.
	 * 
	 * @param manager dispositivo con la clave
	 * @param alias alias de la clave
	 * @param document documento firmado (obligatorio si la firma es detached; si es
	 * attached y se da, debe coincidir con el que contiene)
	 * @throws SignatureNotFoundException el XML no contiene ninguna firma
	 * @throws NoDocumentToSignException la firma es detached y no se ha dado el documento
	 * @throws HashingException no se puede obtener el hash del documento
	 * @throws LoadingObjectException no se puede obtener la clave o el certificado
	 * @throws SignatureException no se puede firmar
	 * @throws NoCoincidentDocumentException el documento no es el firmado
	 */
	public void coSign(DeviceManager manager, String alias, IDocument document) throws SignatureNotFoundException, 
			NoDocumentToSignException, HashingException, LoadingObjectException, SignatureException, NoCoincidentDocumentException {
		addCoSignature(manager, alias, document, null);
	}

	/**
	 * Contrafirma la firma (o contrafirma) del certificado dado.
	 * 
	 * @param manager dispositivo con la clave
	 * @param alias alias de la clave
	 * @param signatureToCounterSign certificado de la firma a contrafirmar
	 * @throws LoadingObjectException no se puede obtener la clave o el certificado
	 * @throws SignatureException no hay firma de ese certificado o no se puede firmar
	 */
	public void counterSign(DeviceManager manager, String alias, Certificate signatureToCounterSign) 
			throws LoadingObjectException, SignatureException {
		addCounterSignature(manager, alias, signatureToCounterSign, null);
	}

	@Override
	public String getSignatureType() {
		return "XAdES-BES";
	}

	/**
	 * Crea el XML de una firma attached.
	 * 
	 * @param manager dispositivo con la clave
	 * @param alias alias de la clave
	 * @param document documento a firmar
	 * @param dof formato del documento (puede ser null)
	 * @param completer añade las propiedades del nivel (null en BES)
	 * @return el XML firmado
	 * @throws LoadingObjectException no se puede obtener la clave o el certificado
	 * @throws SignatureException no se puede leer el documento o firmar
	 * @throws XMLDocumentException no se puede crear el XML
	 */
	protected static Document createAttached(DeviceManager manager, String alias, IDocument document, 
			XAdESDataObjectFormat dof, SignatureCompleter completer) 
					throws LoadingObjectException, SignatureException, XMLDocumentException {
		Document xml = newDocument();
		Element root = xml.createElementNS(null, ROOT_ELEMENT);
		xml.appendChild(root);
		Element content = xml.createElementNS(null, CONTENT_ELEMENT);
		setId(content, CONTENT_ELEMENT);
		content.setAttributeNS(null, "Encoding", "base64");
		try {
			content.setTextContent(Util.encodeBase64(document.getContent()));
		} catch (IOException e) {
			throw new SignatureException("No es posible leer el documento a firmar", e);
		}
		root.appendChild(content);
		createSignature(manager, alias, root, "#" + CONTENT_ELEMENT, null, null, dof, completer);
		return xml;
	}

	/**
	 * Crea el XML de una firma detached.
	 * 
	 * @param manager dispositivo con la clave
	 * @param alias alias de la clave
	 * @param document documento a firmar
	 * @param reference URI del documento (puede ser null)
	 * @param dof formato del documento (puede ser null)
	 * @param completer añade las propiedades del nivel (null en BES)
	 * @return el XML firmado
	 * @throws LoadingObjectException no se puede obtener la clave o el certificado
	 * @throws SignatureException no se puede obtener el hash del documento o firmar
	 */
	protected static Document createDetached(DeviceManager manager, String alias, IDocument document, 
			String reference, XAdESDataObjectFormat dof, SignatureCompleter completer) 
					throws LoadingObjectException, SignatureException {
		Document xml;
		byte[] hash;
		try {
			xml = newDocument();
			hash = document.getHash();
		} catch (XMLDocumentException | HashingException e) {
			throw new SignatureException("No es posible preparar la firma detached", e);
		}
		Element root = xml.createElementNS(null, ROOT_ELEMENT);
		xml.appendChild(root);
		createSignature(manager, alias, root, reference, hash, null, dof, completer);
		return xml;
	}

	/**
	 * @param file fichero
	 * @return el documento del fichero
	 * @throws NoDocumentToSignException el fichero no existe o no se puede leer
	 */
	protected static FileDocument getFileDocument(File file) throws NoDocumentToSignException {
		try {
			return new FileDocument(file);
		} catch (InitDocumentException e) {
			throw new NoDocumentToSignException("No es posible leer el fichero a firmar " + file, e);
		}
	}

	/**
	 * Añade una cofirma (ver {@link #coSign(DeviceManager, String, IDocument)}).
	 * 
	 * @param completer añade las propiedades del nivel (null en BES)
	 */
	protected void addCoSignature(DeviceManager manager, String alias, IDocument document, SignatureCompleter completer) 
			throws SignatureNotFoundException, NoDocumentToSignException, HashingException, LoadingObjectException, 
			SignatureException, NoCoincidentDocumentException {
		List<Element> signatures = getTopSignatures();
		if (signatures.isEmpty()) {
			throw new SignatureNotFoundException("El XML no contiene ninguna firma");
		}
		Element first = signatures.get(0);
		String uri = getDataReferenceURI(first);
		byte[] hash = null;
		if (isSameDocument(uri)) {
			if (document != null && !Arrays.equals(document.getHash(), getEmbeddedDocumentHash(uri))) {
				throw new NoCoincidentDocumentException("El documento no es el que contiene la firma");
			}
		} else {
			if (document == null) {
				throw new NoDocumentToSignException("La firma es detached: debe indicarse el documento para cofirmarla");
			}
			hash = document.getHash();
			Element digestValue = getChild(getDataReference(first), DS_NS, "DigestValue");
			if (digestValue == null || !Arrays.equals(hash, Util.decodeBase64(digestValue.getTextContent().trim()))) {
				throw new NoCoincidentDocumentException("El documento no es el firmado");
			}
		}
		logger.debug("[XAdESBESSignature.addCoSignature]::Cofirmando la referencia " + uri);
		createSignature(manager, alias, (Element) first.getParentNode(), uri, hash, null, null, completer);
	}

	/**
	 * Añade una contrafirma (ver {@link #counterSign(DeviceManager, String, Certificate)}).
	 * 
	 * @param completer añade las propiedades del nivel (null en BES)
	 */
	protected void addCounterSignature(DeviceManager manager, String alias, Certificate signatureToCounterSign, 
			SignatureCompleter completer) throws LoadingObjectException, SignatureException {
		Element signature = null;
		for (Element candidate : getSignatures()) {
			if (signatureToCounterSign.toX509Certificate().equals(getCertificate(candidate))) {
				signature = candidate;
				break;
			}
		}
		if (signature == null) {
			throw new SignatureException("No hay ninguna firma del certificado " + signatureToCounterSign);
		}
		Element signatureValue = getChild(signature, DS_NS, "SignatureValue");
		if (!signatureValue.hasAttributeNS(null, ID)) {
			setId(signatureValue, "SignatureValue-" + UUID.randomUUID());
		}
		logger.debug("[XAdESBESSignature.addCounterSignature]::Contrafirmando la firma " + signature.getAttribute(ID));
		Element counterSignature = append(getUnsignedSignatureProperties(signature, true), XADES_NS, "CounterSignature");
		createSignature(manager, alias, counterSignature, "#" + signatureValue.getAttributeNS(null, ID), null, 
				TYPE_COUNTERSIGNED_SIGNATURE, null, completer);
	}

	/**
	 * Crea una firma XAdES-BES como último hijo de un elemento: una referencia a los datos,
	 * otra a las propiedades firmadas (fecha, certificado de firma y formato del documento),
	 * y el certificado en KeyInfo. Firma con SHA-256 y RSA (DigitalSignatureAlgorithm.getDefault()).
	 * 
	 * @param manager dispositivo con la clave
	 * @param alias alias de la clave
	 * @param parent elemento que contendrá la firma
	 * @param uri URI de los datos
	 * @param hash hash SHA-256 de los datos si son externos; null si están en el XML
	 * @param type tipo de la referencia a los datos (puede ser null)
	 * @param dof formato del documento (puede ser null)
	 * @param completer añade las propiedades del nivel (puede ser null)
	 * @return el elemento ds:Signature
	 * @throws LoadingObjectException no se puede obtener la clave o el certificado
	 * @throws SignatureException no se puede firmar
	 */
	private static Element createSignature(DeviceManager manager, String alias, Element parent, String uri, byte[] hash,
			String type, XAdESDataObjectFormat dof, SignatureCompleter completer) throws LoadingObjectException, SignatureException {
		PrivateKey key = manager.getPrivateKey(alias);
		X509Certificate certificate;
		try {
			certificate = manager.getCertificate(alias);
		} catch (SearchingException e) {
			throw new LoadingObjectException("No es posible obtener el certificado del alias " + alias, e);
		}
		if (key == null || certificate == null) {
			throw new LoadingObjectException("No existe la clave privada o el certificado del alias " + alias);
		}

		String id = "Signature-" + UUID.randomUUID();
		XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
		try {
			DigestMethod sha256 = factory.newDigestMethod(DigestMethod.SHA256, null);
			List<Transform> c14n = Collections.singletonList(
					factory.newTransform(CanonicalizationMethod.INCLUSIVE, (TransformParameterSpec) null));
			Reference dataReference = hash == null 
					? factory.newReference(uri, sha256, c14n, type, id + "-Reference")
					: factory.newReference(uri, sha256, null, type, id + "-Reference", hash);
			Reference propertiesReference = factory.newReference("#" + id + "-SignedProperties", sha256, c14n, 
					TYPE_SIGNED_PROPERTIES, null);
			SignedInfo signedInfo = factory.newSignedInfo(
					factory.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
					factory.newSignatureMethod(SignatureMethod.RSA_SHA256, null), 
					Arrays.asList(dataReference, propertiesReference));
			KeyInfoFactory keyInfoFactory = factory.getKeyInfoFactory();
			KeyInfo keyInfo = keyInfoFactory.newKeyInfo(Collections.singletonList(
					keyInfoFactory.newX509Data(Collections.singletonList(certificate))));
			Element qualifyingProperties = createQualifyingProperties(parent.getOwnerDocument(), id, certificate, dof);
			XMLSignature signature = factory.newXMLSignature(signedInfo, keyInfo, Collections.singletonList(
					factory.newXMLObject(Collections.singletonList(new DOMStructure(qualifyingProperties)), null, null, null)), 
					id, id + "-SignatureValue");
			DOMSignContext context = new DOMSignContext(key, parent);
			context.setDefaultNamespacePrefix(DS_PREFIX);
			signature.sign(context);
		} catch (GeneralSecurityException | MarshalException | XMLSignatureException e) {
			throw new SignatureException("No es posible realizar la firma XAdES", e);
		}
		logger.debug("[XAdESBESSignature.createSignature]::Creada la firma " + id);

		Element signature = (Element) parent.getLastChild();
		if (completer != null) {
			completer.complete(signature);
		}
		return signature;
	}

	/**
	 * Crea xades:QualifyingProperties con las propiedades firmadas: fecha de la firma,
	 * certificado de firma y, si se da, el formato del documento.
	 */
	private static Element createQualifyingProperties(Document xml, String id, X509Certificate certificate, 
			XAdESDataObjectFormat dof) throws SignatureException {
		Element qualifyingProperties = xml.createElementNS(XADES_NS, XADES_PREFIX + ":QualifyingProperties");
		declareXAdESNamespace(qualifyingProperties);
		qualifyingProperties.setAttributeNS(null, "Target", "#" + id);
		Element signedProperties = append(qualifyingProperties, XADES_NS, "SignedProperties");
		setId(signedProperties, id + "-SignedProperties");
		Element signedSignatureProperties = append(signedProperties, XADES_NS, "SignedSignatureProperties");
		append(signedSignatureProperties, XADES_NS, "SigningTime").setTextContent(formatDate(new Date()));
		appendCert(append(signedSignatureProperties, XADES_NS, "SigningCertificate"), certificate);
		if (dof != null) {
			Element format = append(append(signedProperties, XADES_NS, "SignedDataObjectProperties"), XADES_NS, "DataObjectFormat");
			format.setAttributeNS(null, "ObjectReference", "#" + id + "-Reference");
			if (dof.getDescription() != null) {
				append(format, XADES_NS, "Description").setTextContent(dof.getDescription());
			}
			if (dof.getMimeType() != null) {
				append(format, XADES_NS, "MimeType").setTextContent(dof.getMimeType());
			}
			if (dof.getEncoding() != null) {
				append(format, XADES_NS, "Encoding").setTextContent(dof.getEncoding());
			}
		}
		return qualifyingProperties;
	}
}
