/*
 * Signs a file or a byte array by first building a small XML document that holds only the Base64
 * hash of the content, then signing that XML with XAdESBESSignature.signAttached. getXML computes
 * the hash, parses a classpath template with the namespace-aware builder from getDocumentBuilder,
 * finds the element whose Id attribute is CONTENT through XPath, appends the hash as text and
 * serializes the tree to bytes. Both sign overloads wrap their input as a document, pass it
 * through getXML, sign with the CONTENT and AFIRMA names, and return the saved signature as a
 * Base64 string. The content bytes themselves never enter the XML, only their hash.
 */
package es.dalnevo.arangi.client.signature;

import es.dalnevo.arangi.base.device.DeviceManager;
import es.dalnevo.arangi.base.document.ByteArrayDocument;
import es.dalnevo.arangi.base.document.FileDocument;
import es.dalnevo.arangi.base.document.IDocument;
import es.dalnevo.arangi.base.exception.device.LoadingObjectException;
import es.dalnevo.arangi.base.exception.document.HashingException;
import es.dalnevo.arangi.base.exception.document.InitDocumentException;
import es.dalnevo.arangi.base.exception.signature.NoDocumentToSignException;
import es.dalnevo.arangi.base.exception.signature.SignatureException;
import es.dalnevo.arangi.base.exception.signature.XMLDocumentException;
import es.dalnevo.arangi.base.signature.ISignature;
import es.dalnevo.arangi.base.signature.XAdESBESSignature;
import es.dalnevo.arangi.base.signature.util.XAdESDataObjectFormat;
import es.dalnevo.arangi.base.util.Util;
import es.dalnevo.arangi.client.util.I18n;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Fábrica para la obtención de firmas XAdES-BES-detached para firmar ficheros según el formato
 * de afirma. El hash del documento a firmar se coloca en el elemento con atributo Id CONTENT. La firma se guardará
 * en un elemento llamado AFIRMA.
 * 
 */
public class XadesBesDetachedAFirmaSignatureFactory extends XadesBesSignatureFactory {

	/**
	 * Classpath path of the template, resolved through the class loader of Util, so the resource
	 * must be reachable from that loader.
	 */
	private static final String TEMPLATE_XADES_AFIRMA = "es/dalnevo/arangi/client/template/arangi-xades-afirma.xml";
	/**
	 * Value of the Id attribute that getXML searches for; the same string is also handed to
	 * signAttached.
	 */
	private static final String TAG_DOCUMENT_ID = "CONTENT";
	private static final String TAG_SIGNATURE_PARENT = "AFIRMA";

	
	Logger logger = Logger.getLogger(XadesBesDetachedAFirmaSignatureFactory.class);
	
	/**
	 * Constructor de la fábrica de firmas XAdES-BES-detached en formato afirma
	 * 
	 * @param attached
	 *            no se utiliza
	 */
	public XadesBesDetachedAFirmaSignatureFactory(Boolean attached, I18n i18n) {
		// Sets the inherited i18n; every localized message in sign comes from it, while getXML
		// uses fixed literal messages.
		this.i18n = i18n;
	}

	@Override
	public String sign(File file, DeviceManager manager, String alias, String reference) throws NoDocumentToSignException, SignatureException {

		logger.info("[XadesBesDetachedAFirmaSignatureFactory.sign]::Entrada::" + Arrays.asList(file, manager, alias, reference));

		FileDocument document;
		try {
			document = new FileDocument(file);
		} catch (InitDocumentException e) {
			logger.error("[XadesBesDetachedAFirmaSignatureFactory.sign]::No ha sido posible leer el fichero " + file, e);
			// A file that FileDocument cannot open stops the call here with
			// NoDocumentToSignException, before any hashing or template work.
			throw new NoDocumentToSignException(i18n.getString("error.no.documento.leer", file), e);
		}

		// Se obtiene el XML generado
		ByteArrayDocument xml = new ByteArrayDocument(getXML(document));
		logger.debug("Obtenido el XML a firmar");

		XAdESDataObjectFormat dof = getDofFromOptions();

		XAdESBESSignature signature;

		logger.debug("[XadesBesDetachedAFirmaSignatureFactory.sign]::Firmando...");

		try {
			// What gets signed is the XML from getXML rather than the file bytes, so changing the
			// template or the hash changes the signed data; each library exception is logged and
			// rethrown as SignatureException with its own message key and the original as cause.
			signature = XAdESBESSignature.signAttached(manager, alias, xml, TAG_DOCUMENT_ID, TAG_SIGNATURE_PARENT, dof);
		} catch (LoadingObjectException e) {
			logger.error("[XadesBesDetachedAFirmaSignatureFactory.sign]::No es posible obtener la clave privada para firmar", e);
			throw new SignatureException(i18n.getString("error.no.clave.privada"), e);
		} catch (SignatureException e) {
			logger.error("[XadesBesDetachedAFirmaSignatureFactory.sign]::Error durante el proceso de firma", e);
			throw new SignatureException(i18n.getString("error.firmando"), e);
		} catch (XMLDocumentException e) {
			logger.error("[XadesBesDetachedAFirmaSignatureFactory.sign]::Error montando el fichero XML", e);
			throw new SignatureException(i18n.getString("error.montando.xml"), e);
		}

		logger.debug("[XadesBesDetachedAFirmaSignatureFactory.sign]::Se ha obtenido la firma");

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			signature.save(baos);
			// The saved signature XML is Base64-encoded from memory; an IOException from save
			// surfaces as error.lectura.firma.
			return Util.encodeBase64(baos.toByteArray());
		} catch (IOException e) {
			logger.error("[XadesBesDetachedAFirmaSignatureFactory.sign]::No se ha podido leer la firma", e);
			throw new SignatureException(i18n.getString("error.lectura.firma"), e);
		}
	}

	@Override
	public String sign(byte[] contentToSign, DeviceManager manager, String alias, String reference) throws SignatureException {

		// Arrays.asList logs the byte array by its type and identity hash, not by its bytes.
		logger.info("[XadesBesDetachedAFirmaSignatureFactory.sign]::Entrada::" + Arrays.asList(contentToSign, manager, alias, reference));

		// Any SignatureException from getXML, such as a hashing or template failure, propagates
		// without being wrapped, because getXML is called outside the try block.
		ByteArrayDocument document = new ByteArrayDocument(contentToSign);

		// Se obtiene el XML generado
		ByteArrayDocument xml = new ByteArrayDocument(getXML(document));
		logger.debug("Obtenido el XML a firmar");

		XAdESDataObjectFormat dof = getDofFromOptions();

		XAdESBESSignature signature;

		logger.debug("[XadesBesDetachedAFirmaSignatureFactory.sign]::Firmando...");

		try {
			signature = XAdESBESSignature.signAttached(manager, alias, xml, TAG_DOCUMENT_ID, TAG_SIGNATURE_PARENT, dof);
		} catch (LoadingObjectException e) {
			logger.error("[XadesBesDetachedAFirmaSignatureFactory.sign]::No es posible obtener la clave privada para firmar", e);
			throw new SignatureException(i18n.getString("error.no.clave.privada"), e);
		} catch (SignatureException e) {
			logger.error("[XadesBesDetachedAFirmaSignatureFactory.sign]::Error durante el proceso de firma", e);
			throw new SignatureException(i18n.getString("error.firmando"), e);
		} catch (XMLDocumentException e) {
			logger.error("[XadesBesDetachedAFirmaSignatureFactory.sign]::Error montando el fichero XML", e);
			throw new SignatureException(i18n.getString("error.montando.xml"), e);
		}

		logger.debug("[XadesBesDetachedAFirmaSignatureFactory.sign]::Se ha obtenido la firma");

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			signature.save(baos);
			return Util.encodeBase64(baos.toByteArray());
		} catch (IOException e) {
			logger.error("[XadesBesDetachedAFirmaSignatureFactory.sign]::No se ha podido leer la firma", e);
			throw new SignatureException(i18n.getString("error.lectura.firma"), e);
		}
	}

	/**
	 * Rebuilds a XAdESBESSignature from a stored signature file; the byte-array and stream
	 * overloads below do the same from their own sources.
	 */
	public ISignature getSignatureObject(File signature) throws Exception {
		return new XAdESBESSignature(signature);
	}

	public ISignature getSignatureObject(byte[] signature) throws Exception {
		return new XAdESBESSignature(signature);
	}

	public ISignature getSignatureObject(InputStream isSignature) throws Exception {
		return new XAdESBESSignature(isSignature);
	}

	/**
	 * Genera el XML a firmar usando el hash del documento
	 * 
	 * @param document documento cuyo hash se incluye en el XML
	 * @return XML a firmar
	 * @throws SignatureException
	 */
	private byte[] getXML(IDocument document) throws SignatureException {

		//Se obtiene el hash del contenido
		String hash = "";
		try {
			// The digest from document.getHash() is Base64-encoded so it can sit in the template
			// as a text node; a HashingException becomes SignatureException with a fixed,
			// non-localized message.
			hash = Util.encodeBase64(document.getHash());
		} catch (HashingException e) {
			logger.info("[XadesBesDetachedAFirmaSignatureFactory.getXML]::No es posible obtener el hash del documento", e);
			throw new SignatureException("No es posible obtener el hash del documento", e);
		}
		logger.debug("Obtenido el hash del documento: " + hash);

		Document doc;

		//Se obtiene la plantilla del XML a firmar
		try {
			DocumentBuilder db = getDocumentBuilder();

			// The template is parsed fresh on each call, so a hash appended for one signature
			// never carries over to the next; parse failures and I/O errors both become the same
			// SignatureException.
			doc = db.parse(Util.class.getClassLoader().getResourceAsStream(TEMPLATE_XADES_AFIRMA));
		} catch (SAXException e1) { //No se ha podido parsear el XML
			logger.info("[XadesBesDetachedAFirmaSignatureFactory.getXML]::No ha sido posible obtener la plantilla de Arangí-XAdES", e1);
			throw new SignatureException("No ha sido posible obtener la plantilla de Arangí-XAdES", e1);
		} catch (IOException e1) { //Error leyendo el fichero
			logger.info("[XadesBesDetachedAFirmaSignatureFactory.getXML]::No ha sido posible obtener la plantilla de Arangí-XAdES", e1);
			throw new SignatureException("No ha sido posible obtener la plantilla de Arangí-XAdES", e1);
		} catch (XMLDocumentException e) { //No se ha podido inicializar el DocumentBuilder
			// Raised by getDocumentBuilder when the parser cannot be configured.
			logger.info("[XadesBesDetachedAFirmaSignatureFactory.getXML]::No ha sido posible obtener el DocumentBuilder para parsear el fichero XML", e);
			throw new SignatureException("No ha sido posible obtener el DocumentBuilder para parsear el fichero XML", e);
		}

		//Se prepara para obtener el elemento con id = documento
		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();
		XPathExpression expr;
		NodeList contentNodes;
		try {
			// Matches any element, at any depth, whose unprefixed Id attribute equals CONTENT;
			// such an attribute has no namespace, so a plain @Id test finds it even though the
			// parse is namespace-aware.
			expr = xpath.compile("//*[@Id='" + TAG_DOCUMENT_ID + "']");
			contentNodes = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
		} catch (XPathExpressionException e) {
			logger.info("[XadesBesDetachedAFirmaSignatureFactory.getXML]::No ha sido posible obtener el elemento documento dentro de la plantilla", e);
			throw new SignatureException("No ha sido posible obtener el elemento documento dentro de la plantilla", e);
		}

		// Only the first match receives the hash; any later elements with the same Id are left as
		// they are.
		Element eDocument = (Element)contentNodes.item(0);

		//Se añade el hash al elemento documento
		eDocument.appendChild(doc.createTextNode(hash));

		//Se obtiene el XML como un BAOS
		try {
			TransformerFactory tf = TransformerFactory.newInstance();
			// newTransformer with no stylesheet gives an identity transform, so the DOM is written
			// out unchanged; configuration and transform failures both map to the same
			// SignatureException.
			Transformer trans = tf.newTransformer();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			trans.transform(new DOMSource(doc),	new StreamResult(baos));
			return baos.toByteArray();
		} catch (TransformerConfigurationException e2) {
			logger.error("[XadesBesDetachedAFirmaSignatureFactory.getXML]::Error en las transformaciones", e2);
			throw new SignatureException("Error en las transformaciones XML", e2);
		} catch (TransformerException e2) {
			logger.error("[XadesBesDetachedAFirmaSignatureFactory.getXML]::Error en las transformaciones", e2);
			throw new SignatureException("Error en las transformaciones XML", e2);
		}
	}

	/**
	 * Inicializa el DocumentBuilder
	 * 
	 * @return DocumentBuilder con soporte de espacios de nombres
	 * @throws XMLDocumentException
	 */
	protected DocumentBuilder getDocumentBuilder() throws XMLDocumentException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness is set on the factory before the builder is created, because factory
		// settings only affect builders made after them; the method is protected, so a subclass
		// can supply a differently configured builder.
		dbf.setNamespaceAware(true);

		DocumentBuilder db;
		try {
			db = dbf.newDocumentBuilder();
		} catch (ParserConfigurationException e1) {
			logger.info("[XadesBesDetachedAFirmaSignatureFactory.getDocumentBuilder]::No se puede inicializar el documento XML vacío", e1);
			// A ParserConfigurationException becomes XMLDocumentException, which getXML in turn
			// converts into SignatureException.
			throw new XMLDocumentException("No se puede inicializar el documento XML vacío", e1);
		}
		return db;
	}

}
