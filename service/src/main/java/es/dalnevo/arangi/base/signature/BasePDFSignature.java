package es.dalnevo.arangi.base.signature;

import es.dalnevo.arangi.base.certificate.Certificate;
import es.dalnevo.arangi.base.certificate.validation.OCSPResponse;
import es.dalnevo.arangi.base.certificate.validation.ValidateCertificate;
import es.dalnevo.arangi.base.device.DeviceManager;
import es.dalnevo.arangi.base.document.IDocument;
import es.dalnevo.arangi.base.exception.certificate.CertificateCANotFoundException;
import es.dalnevo.arangi.base.exception.certificate.NormalizeCertificateException;
import es.dalnevo.arangi.base.exception.device.AliasNotFoundException;
import es.dalnevo.arangi.base.exception.device.LoadingObjectException;
import es.dalnevo.arangi.base.exception.device.SearchingException;
import es.dalnevo.arangi.base.exception.document.HashingException;
import es.dalnevo.arangi.base.exception.signature.PDFDocumentException;
import es.dalnevo.arangi.base.exception.signature.SignatureException;
import es.dalnevo.arangi.base.exception.timestamp.MalformedTimeStampException;
import es.dalnevo.arangi.base.timestamp.TimeStamp;
import es.dalnevo.arangi.base.util.Util;
import es.dalnevo.arangi.base.util.validation.ValidationResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;

import com.lowagie.text.ExceptionConverter;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignature;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfString;
import com.lowagie.text.pdf.TSAClient;

/**
 * Base de las firmas PDF (adbe.pkcs7.detached con SHA-256) hechas con OpenPDF: lectura
 * y validación de todas las firmas de un PDF y el núcleo común de la firma, que usan
 * PDFSignature y PAdESLTVSignature.
 */
public abstract class BasePDFSignature implements ISignature {

	static Logger logger = Logger.getLogger(BasePDFSignature.class);

	/**
	 * Algoritmo de hash de la firma (nombre de OpenPDF; el de la JCA es IDocument.HASH_ALGORITHM)
	 */
	private static final String HASH_ALGORITHM = "SHA256";

	/**
	 * Espacio que se reserva en el PDF para la firma PKCS#7, sin el sello de tiempos ni la
	 * respuesta OCSP (bytes)
	 */
	private static final int SIGNATURE_SIZE = 8192;

	/**
	 * Espacio que se reserva en el PDF para el sello de tiempos (bytes)
	 */
	private static final int TIMESTAMP_SIZE = 8192;

	/**
	 * Contenido del PDF firmado
	 */
	protected byte[] pdfContent;

	/**
	 * Lector del PDF firmado
	 */
	protected PdfReader reader;

	/**
	 * Constructor a partir del contenido de un PDF.
	 * 
	 * @param pdfContent contenido del PDF
	 * @throws PDFDocumentException el contenido no es un PDF o es un PDF mal formado
	 */
	protected BasePDFSignature(byte[] pdfContent) throws PDFDocumentException {
		this.pdfContent = pdfContent;
		this.reader = readPDF(pdfContent);
	}

	/**
	 * Obtiene el objeto que valida todas las firmas de un PDF: un PAdESLTVSignature si
	 * todas sus firmas tienen sello de tiempos y respuesta OCSP, o un PDFSignature en
	 * otro caso.
	 * 
	 * @param file fichero PDF
	 * @return el objeto firma
	 * @throws IOException no se puede leer el fichero
	 * @throws PDFDocumentException el fichero no es un PDF o es un PDF mal formado
	 */
	public static ISignature getPDFObject(File file) throws IOException, PDFDocumentException {
		return getPDFObject(Util.loadFile(file));
	}

	/**
	 * Obtiene el objeto que valida todas las firmas de un PDF: un PAdESLTVSignature si
	 * todas sus firmas tienen sello de tiempos y respuesta OCSP, o un PDFSignature en
	 * otro caso.
	 * 
	 * @param content contenido del PDF
	 * @return el objeto firma
	 * @throws PDFDocumentException el contenido no es un PDF o es un PDF mal formado
	 */
	public static ISignature getPDFObject(byte[] content) throws PDFDocumentException {
		PDFSignature signature = new PDFSignature(content);
		if (signature.isLTV()) {
			logger.debug("[BasePDFSignature.getPDFObject]::Las firmas del PDF son PAdES-LTV");
			return new PAdESLTVSignature(content);
		}
		return signature;
	}

	/**
	 * Obtiene el objeto que valida todas las firmas de un PDF: un PAdESLTVSignature si
	 * todas sus firmas tienen sello de tiempos y respuesta OCSP, o un PDFSignature en
	 * otro caso.
	 * 
	 * @param is stream con el PDF (no se cierra)
	 * @return el objeto firma
	 * @throws IOException no se puede leer el stream
	 * @throws PDFDocumentException el contenido no es un PDF o es un PDF mal formado
	 */
	public static ISignature getPDFObject(InputStream is) throws IOException, PDFDocumentException {
		return getPDFObject(is.readAllBytes());
	}

	/**
	 * @return el contenido del PDF firmado
	 * @throws IOException no se puede obtener el contenido
	 */
	public byte[] toByteArray() throws IOException {
		return pdfContent;
	}

	/**
	 * Obtiene los certificados de los firmantes, en el orden en que se firmó el PDF.
	 * 
	 * @return los certificados
	 */
	@Override
	public Certificate[] getCertificates() {
		List<Certificate> certificates = new ArrayList<Certificate>();
		AcroFields fields = reader.getAcroFields();
		for (String name : getSignatureNames(fields)) {
			try {
				certificates.add(new Certificate(fields.verifySignature(name).getSigningCertificate()));
			} catch (NormalizeCertificateException | RuntimeException e) {
				logger.info("[BasePDFSignature.getCertificates]::No se puede obtener el certificado de la firma " + name, e);
			}
		}
		return certificates.toArray(new Certificate[0]);
	}

	/**
	 * Valida todas las firmas del PDF. Cada firma es correcta si su valor se verifica sobre
	 * los rangos que firma y el documento no tiene cambios posteriores a la última firma;
	 * después se valida el certificado del firmante en la fecha de la firma (la del sello
	 * de tiempos, si lo tiene) y, por último, el sello de tiempos.
	 * 
	 * @param caList certificados de las CAs de confianza
	 * @return un resultado por firma, en el orden en que se firmó el PDF
	 * @throws SignatureException una firma no se puede leer
	 * @throws NormalizeCertificateException un certificado no puede ser normalizado
	 */
	@Override
	public ValidationResult[] isValid(List<X509Certificate> caList) throws SignatureException, NormalizeCertificateException {
		AcroFields fields = reader.getAcroFields();
		List<String> names = getSignatureNames(fields);
		// Los cambios añadidos tras la última firma no están firmados por ninguna
		boolean wholeDocumentSigned = names.isEmpty() || fields.signatureCoversWholeDocument(names.get(names.size() - 1));
		ValidationResult[] results = new ValidationResult[names.size()];
		for (int i = 0; i < names.size(); i++) {
			String name = names.get(i);
			logger.debug("[BasePDFSignature.isValid]::Validando la firma " + name);
			PdfPKCS7 pkcs7 = getPKCS7(fields, name);
			TimeStamp timeStamp = getTimeStamp(pkcs7);
			OCSPResponse[] ocspResponses = getOCSPResponses(pkcs7);
			Date date = timeStamp != null ? timeStamp.getTime()
					: (pkcs7.getSignDate() != null ? pkcs7.getSignDate().getTime() : null);

			int result;
			try {
				result = pkcs7.verify() && wholeDocumentSigned ? ValidationResult.RESULT_VALID
						: ValidationResult.RESULT_SIGNATURE_NOT_MATCH_DATA;
			} catch (java.security.SignatureException e) {
				logger.info("[BasePDFSignature.isValid]::No se puede verificar la firma " + name, e);
				result = ValidationResult.RESULT_SIGNATURE_NOT_MATCH_DATA;
			}
			if (result == ValidationResult.RESULT_VALID) {
				result = ValidationResult.validateSignerCertificate(pkcs7.getSigningCertificate(), date, caList);
			}
			if (result == ValidationResult.RESULT_VALID && timeStamp != null 
					&& !timeStamp.isValid(getSignatureValue(fields, name))) {
				result = ValidationResult.RESULT_INVALID_TIMESTAMP;
			}
			logger.debug("[BasePDFSignature.isValid]::Resultado de la firma " + name + ": " + result);
			results[i] = new ValidationResult(result, new Certificate(pkcs7.getSigningCertificate()), date, 
					timeStamp, ocspResponses);
		}
		return results;
	}

	/**
	 * Valida todas las firmas del PDF comprobando antes que el documento es este PDF: si no
	 * lo es, ninguna firma se corresponde con él.
	 * 
	 * @param document documento firmado (el PDF)
	 * @param caList certificados de las CAs de confianza
	 * @return un resultado por firma, en el orden en que se firmó el PDF
	 * @throws HashingException no se puede obtener el hash del documento
	 * @throws SignatureException una firma no se puede leer
	 * @throws NormalizeCertificateException un certificado no puede ser normalizado
	 */
	@Override
	public ValidationResult[] isValid(IDocument document, List<X509Certificate> caList) throws HashingException, SignatureException, NormalizeCertificateException {
		ValidationResult[] results = isValid(caList);
		if (!Arrays.equals(document.getHash(), digest(pdfContent))) {
			logger.info("[BasePDFSignature.isValid]::El documento no es el PDF firmado");
			for (int i = 0; i < results.length; i++) {
				results[i] = new ValidationResult(ValidationResult.RESULT_SIGNATURE_NOT_MATCH_DATA, results[i].getCertificate(), 
						results[i].getDate(), results[i].getTimeStamp(), results[i].getOcspResponses());
			}
		}
		return results;
	}

	/**
	 * Indica si todas las firmas del PDF son PAdES-LTV: tienen sello de tiempos y la
	 * respuesta OCSP del certificado del firmante.
	 * 
	 * @return cierto si el PDF tiene firmas y todas son PAdES-LTV
	 */
	boolean isLTV() {
		AcroFields fields = reader.getAcroFields();
		List<String> names = getSignatureNames(fields);
		for (String name : names) {
			try {
				PdfPKCS7 pkcs7 = fields.verifySignature(name);
				if (pkcs7.getTimeStampToken() == null || pkcs7.getOcsp() == null) {
					return false;
				}
			} catch (RuntimeException e) {
				logger.info("[BasePDFSignature.isLTV]::No se puede leer la firma " + name, e);
				return false;
			}
		}
		return !names.isEmpty();
	}

	//-- Núcleo de la firma

	/**
	 * Obtiene el contenido del documento a firmar.
	 * 
	 * @param document documento
	 * @return su contenido
	 * @throws HashingException no se puede leer el documento
	 */
	protected static byte[] getContent(IDocument document) throws HashingException {
		try {
			return document.getContent();
		} catch (IOException e) {
			logger.info("[BasePDFSignature.getContent]::No se puede leer el documento", e);
			throw new HashingException("No es posible leer el documento a firmar", e);
		}
	}

	/**
	 * Obtiene el certificado de firma de un alias.
	 * 
	 * @param manager dispositivo
	 * @param alias alias
	 * @return el certificado
	 * @throws AliasNotFoundException el alias no existe en el dispositivo
	 * @throws LoadingObjectException no se puede leer el certificado
	 */
	protected static X509Certificate getCertificate(DeviceManager manager, String alias) throws AliasNotFoundException, LoadingObjectException {
		X509Certificate certificate;
		try {
			certificate = manager.getCertificate(alias);
		} catch (SearchingException e) {
			logger.info("[BasePDFSignature.getCertificate]::No se puede leer el certificado de " + alias, e);
			throw new LoadingObjectException("No es posible leer el certificado del alias " + alias, e);
		}
		if (certificate == null) {
			throw new AliasNotFoundException("El alias " + alias + " no existe en el dispositivo");
		}
		return certificate;
	}

	/**
	 * Obtiene la clave privada de un alias.
	 * 
	 * @param manager dispositivo
	 * @param alias alias
	 * @return la clave privada
	 * @throws LoadingObjectException el alias no tiene clave privada o no se puede cargar
	 */
	protected static PrivateKey getPrivateKey(DeviceManager manager, String alias) throws LoadingObjectException {
		PrivateKey key = manager.getPrivateKey(alias);
		if (key == null) {
			throw new LoadingObjectException("El alias " + alias + " no tiene clave privada");
		}
		return key;
	}

	/**
	 * Obtiene la CA que ha emitido un certificado de una lista de CAs de confianza.
	 * 
	 * @param certificate certificado
	 * @param caList certificados de CA de confianza
	 * @return el certificado de la CA emisora
	 * @throws CertificateCANotFoundException la CA emisora no está en la lista
	 */
	protected static X509Certificate getTrustedIssuer(X509Certificate certificate, List<X509Certificate> caList) throws CertificateCANotFoundException {
		X509Certificate issuer = ValidateCertificate.getIssuer(certificate, caList);
		if (issuer == null) {
			throw new CertificateCANotFoundException("El emisor del certificado " + certificate.getSubjectX500Principal() 
					+ " no está entre las CAs de confianza");
		}
		return issuer;
	}

	/**
	 * Añade una firma a un PDF (actualización incremental, así se conservan las firmas
	 * que ya tuviera).
	 * 
	 * @param pdf contenido del PDF
	 * @param key clave privada del firmante
	 * @param chain certificado del firmante seguido de los de su cadena
	 * @param ocsp respuesta OCSP básica (DER) del certificado del firmante que se incluye
	 * en la firma, o null
	 * @param urlTSA URL de la TSA que sella la firma, o null para no sellarla
	 * @param location lugar de la firma, o null
	 * @param contactInfo contacto del firmante, o null
	 * @param reason razón de la firma, o null
	 * @param visible cierto si la firma se muestra en la página
	 * @param image imagen de la firma visible, o null
	 * @param llx x de la esquina inferior izquierda de la firma visible
	 * @param lly y de la esquina inferior izquierda de la firma visible
	 * @param urx x de la esquina superior derecha de la firma visible
	 * @param ury y de la esquina superior derecha de la firma visible
	 * @param page página de la firma visible (la primera es la 1)
	 * @return el PDF firmado
	 * @throws PDFDocumentException el contenido no es un PDF o es un PDF mal formado
	 * @throws HashingException no se puede obtener el hash de lo que se firma
	 * @throws SignatureException no se puede firmar o sellar
	 */
	protected static byte[] signPDF(byte[] pdf, PrivateKey key, X509Certificate[] chain, byte[] ocsp, URL urlTSA, 
			String location, String contactInfo, String reason, boolean visible, byte[] image, 
			float llx, float lly, float urx, float ury, int page) throws PDFDocumentException, HashingException, SignatureException {
		PdfReader pdfReader = readPDF(pdf);
		TSAClient tsaClient = urlTSA == null ? null : new ArangiTSAClient(urlTSA);
		int contentsSize = SIGNATURE_SIZE + (tsaClient == null ? 0 : tsaClient.getTokenSizeEstimate()) 
				+ (ocsp == null ? 0 : ocsp.length);
		Calendar signingTime = Calendar.getInstance();

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PdfSignatureAppearance appearance;
		try {
			PdfStamper stamper = PdfStamper.createSignature(pdfReader, out, '\0', null, true);
			appearance = stamper.getSignatureAppearance();
			appearance.setCrypto(null, chain, null, PdfSignatureAppearance.SELF_SIGNED);
			appearance.setReason(reason);
			appearance.setLocation(location);
			appearance.setContact(contactInfo);
			appearance.setSignDate(signingTime);
			if (visible) {
				appearance.setAcro6Layers(true);
				if (image != null) {
					appearance.setImage(Image.getInstance(image));
				}
				appearance.setVisibleSignature(new Rectangle(llx, lly, urx, ury), page, null);
			}
			PdfSignature dictionary = new PdfSignature(PdfName.ADOBE_PPKLITE, PdfName.ADBE_PKCS7_DETACHED);
			dictionary.setName(new Certificate(chain[0]).getCommonName());
			appearance.setCryptoDictionary(dictionary);
			Map<PdfName, Integer> exclusions = new HashMap<PdfName, Integer>();
			exclusions.put(PdfName.CONTENTS, contentsSize * 2 + 2);
			appearance.preClose(exclusions);
		} catch (IOException | NormalizeCertificateException | RuntimeException e) {
			logger.info("[BasePDFSignature.signPDF]::No se puede preparar la firma del PDF", e);
			throw new SignatureException("No es posible preparar la firma del PDF", e);
		}

		byte[] hash;
		try (InputStream range = appearance.getRangeStream()) {
			MessageDigest digest = MessageDigest.getInstance(IDocument.HASH_ALGORITHM);
			byte[] buffer = new byte[8192];
			int read;
			while ((read = range.read(buffer)) > -1) {
				digest.update(buffer, 0, read);
			}
			hash = digest.digest();
		} catch (IOException | GeneralSecurityException e) {
			throw new HashingException("No es posible obtener el hash del PDF", e);
		}

		byte[] pkcs7;
		try {
			PdfPKCS7 signature = new PdfPKCS7(key, chain, null, HASH_ALGORITHM, null, false);
			byte[] attributes = signature.getAuthenticatedAttributeBytes(hash, signingTime, ocsp);
			signature.update(attributes, 0, attributes.length);
			pkcs7 = signature.getEncodedPKCS7(hash, signingTime, tsaClient, ocsp);
		} catch (GeneralSecurityException | RuntimeException e) {
			Throwable cause = e instanceof ExceptionConverter ? ((ExceptionConverter) e).getException() : e;
			logger.info("[BasePDFSignature.signPDF]::No se puede generar la firma PKCS#7", cause);
			throw new SignatureException("No es posible generar la firma o su sello de tiempos", cause);
		}
		if (pkcs7.length > contentsSize) {
			throw new SignatureException("La firma (" + pkcs7.length + " bytes) no cabe en el espacio reservado (" 
					+ contentsSize + " bytes)");
		}

		byte[] contents = Arrays.copyOf(pkcs7, contentsSize);
		PdfDictionary update = new PdfDictionary();
		update.put(PdfName.CONTENTS, new PdfString(contents).setHexWriting(true));
		try {
			appearance.close(update);
		} catch (IOException | RuntimeException e) {
			throw new SignatureException("No es posible cerrar el PDF firmado", e);
		}
		logger.debug("[BasePDFSignature.signPDF]::PDF firmado por " + chain[0].getSubjectX500Principal());
		return out.toByteArray();
	}

	//-- Métodos privados

	private static PdfReader readPDF(byte[] content) throws PDFDocumentException {
		if (content == null) {
			throw new PDFDocumentException("No hay contenido PDF");
		}
		try {
			return new PdfReader(content);
		} catch (IOException | RuntimeException e) {
			logger.info("[BasePDFSignature.readPDF]::El contenido no es un PDF o está mal formado", e);
			throw new PDFDocumentException("El documento no es un PDF o es un PDF mal formado", e);
		}
	}

	/*
	 * Nombres de los campos firmados, en el orden en que se firmaron
	 */
	private static List<String> getSignatureNames(AcroFields fields) {
		List<String> names = fields.getSignedFieldNames();
		names.sort(Comparator.comparingInt(fields::getRevision));
		return names;
	}

	private static PdfPKCS7 getPKCS7(AcroFields fields, String name) throws SignatureException {
		try {
			return fields.verifySignature(name);
		} catch (RuntimeException e) {
			throw new SignatureException("No es posible leer la firma " + name, e);
		}
	}

	private static TimeStamp getTimeStamp(PdfPKCS7 pkcs7) throws SignatureException {
		if (pkcs7.getTimeStampToken() == null) {
			return null;
		}
		try {
			return new TimeStamp(pkcs7.getTimeStampToken().getEncoded());
		} catch (IOException | MalformedTimeStampException e) {
			throw new SignatureException("El sello de tiempos de la firma está mal formado", e);
		}
	}

	private static OCSPResponse[] getOCSPResponses(PdfPKCS7 pkcs7) throws SignatureException {
		if (pkcs7.getOcsp() == null) {
			return null;
		}
		try {
			return new OCSPResponse[] { new OCSPResponse(
					new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, pkcs7.getOcsp()).getEncoded()) };
		} catch (IOException | OCSPException e) {
			throw new SignatureException("La respuesta OCSP de la firma está mal formada", e);
		}
	}

	/*
	 * Valor de la firma (lo que sella el sello de tiempos)
	 */
	private static byte[] getSignatureValue(AcroFields fields, String name) throws SignatureException {
		try {
			byte[] contents = fields.getSignatureDictionary(name).getAsString(PdfName.CONTENTS).getOriginalBytes();
			return new CMSSignedData(contents).getSignerInfos().getSigners().iterator().next().getSignature();
		} catch (CMSException | RuntimeException e) {
			throw new SignatureException("No es posible leer el valor de la firma " + name, e);
		}
	}

	private static byte[] digest(byte[] content) throws HashingException {
		try {
			return MessageDigest.getInstance(IDocument.HASH_ALGORITHM).digest(content);
		} catch (GeneralSecurityException e) {
			throw new HashingException("No es posible obtener el hash del PDF", e);
		}
	}

	/**
	 * Cliente de la TSA para OpenPDF: pide el sello con TimeStamp.stampHash.
	 */
	private static class ArangiTSAClient implements TSAClient {

		URL urlTSA;

		ArangiTSAClient(URL urlTSA) {
			this.urlTSA = urlTSA;
		}

		@Override
		public int getTokenSizeEstimate() {
			return TIMESTAMP_SIZE;
		}

		@Override
		public MessageDigest getMessageDigest() throws GeneralSecurityException {
			return MessageDigest.getInstance(IDocument.HASH_ALGORITHM);
		}

		@Override
		public byte[] getTimeStampToken(PdfPKCS7 caller, byte[] imprint) throws Exception {
			logger.debug("[BasePDFSignature.getTimeStampToken]::Sellando la firma en " + urlTSA);
			return TimeStamp.stampHash(imprint, urlTSA).toByteArray();
		}
	}
}
