package es.dalnevo.arangi.base.signature;

import es.dalnevo.arangi.base.certificate.validation.OCSPResponse;
import es.dalnevo.arangi.base.certificate.validation.ValidateCertificate;
import es.dalnevo.arangi.base.device.DeviceManager;
import es.dalnevo.arangi.base.document.IDocument;
import es.dalnevo.arangi.base.exception.certificate.CertificateCANotFoundException;
import es.dalnevo.arangi.base.exception.certificate.NormalizeCertificateException;
import es.dalnevo.arangi.base.exception.device.AliasNotFoundException;
import es.dalnevo.arangi.base.exception.device.LoadingObjectException;
import es.dalnevo.arangi.base.exception.document.HashingException;
import es.dalnevo.arangi.base.exception.signature.InvalidCertificateException;
import es.dalnevo.arangi.base.exception.signature.PDFDocumentException;
import es.dalnevo.arangi.base.exception.signature.RetrieveOCSPException;
import es.dalnevo.arangi.base.exception.signature.SignatureException;
import es.dalnevo.arangi.base.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

import org.apache.log4j.Logger;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPResp;

/**
 * Firma PAdES-LTV: firma PDF con sello de tiempos que incluye la respuesta OCSP del
 * certificado del firmante (atributo adbe-revocationInfoArchival).
 */
public class PAdESLTVSignature extends BasePDFSignature {

	static Logger logger = Logger.getLogger(PAdESLTVSignature.class);

	/**
	 * Tipo de la firma
	 */
	private static final String SIGNATURE_TYPE = "pades-ltv";

	/**
	 * Constructor a partir de un fichero PDF.
	 * 
	 * @param file fichero PDF
	 * @throws IOException no se puede leer el fichero
	 * @throws PDFDocumentException el fichero no es un PDF o es un PDF mal formado
	 */
	public PAdESLTVSignature(File file) throws IOException, PDFDocumentException {
		super(Util.loadFile(file));
	}

	/**
	 * Constructor a partir del contenido de un PDF.
	 * 
	 * @param content contenido del PDF
	 * @throws PDFDocumentException el contenido no es un PDF o es un PDF mal formado
	 */
	public PAdESLTVSignature(byte[] content) throws PDFDocumentException {
		super(content);
	}

	/**
	 * Constructor a partir de un stream con un PDF.
	 * 
	 * @param is stream con el PDF (no se cierra)
	 * @throws IOException no se puede leer el stream
	 * @throws PDFDocumentException el contenido no es un PDF o es un PDF mal formado
	 */
	public PAdESLTVSignature(InputStream is) throws IOException, PDFDocumentException {
		super(is.readAllBytes());
	}

	/**
	 * Firma un PDF de forma invisible en PAdES-LTV.
	 * 
	 * @param managers dispositivos de los firmantes
	 * @param aliases alias de los firmantes, uno por dispositivo
	 * @param document documento PDF
	 * @param urlTSA URL de la TSA que sella las firmas
	 * @param caList CAs de confianza, entre las que está el emisor de cada firmante
	 * @param reason razón de la firma
	 * @return el PDF firmado
	 * @throws AliasNotFoundException un alias no existe en su dispositivo
	 * @throws HashingException no se puede leer el documento u obtener su hash
	 * @throws LoadingObjectException no se puede cargar la clave privada o el certificado
	 * @throws SignatureException no se puede firmar o sellar
	 * @throws PDFDocumentException el documento no es un PDF o es un PDF mal formado
	 * @throws RetrieveOCSPException no se obtiene la respuesta OCSP de un firmante
	 * @throws CertificateCANotFoundException el emisor de un firmante no está en caList
	 * @throws InvalidCertificateException el certificado de un firmante está revocado
	 * @throws NormalizeCertificateException el certificado de un firmante no puede ser normalizado
	 */
	public static PAdESLTVSignature sign(DeviceManager[] managers, String[] aliases, IDocument document, URL urlTSA, 
			List<X509Certificate> caList, String reason) throws AliasNotFoundException, HashingException, 
			LoadingObjectException, SignatureException, PDFDocumentException, RetrieveOCSPException, 
			CertificateCANotFoundException, InvalidCertificateException, NormalizeCertificateException {
		return sign(managers, aliases, document, urlTSA, null, null, caList, reason, false, null, 0, 0, 0, 0, 0);
	}

	/**
	 * Firma un PDF en PAdES-LTV, de forma visible o invisible.
	 * 
	 * @param managers dispositivos de los firmantes
	 * @param aliases alias de los firmantes, uno por dispositivo
	 * @param document documento PDF
	 * @param urlTSA URL de la TSA que sella las firmas
	 * @param location lugar de la firma, o null
	 * @param contactInfo contacto del firmante, o null
	 * @param caList CAs de confianza, entre las que está el emisor de cada firmante
	 * @param reason razón de la firma
	 * @param visible cierto si la firma se muestra en la página
	 * @param image imagen de la firma visible, o null
	 * @param llx x de la esquina inferior izquierda de la firma visible
	 * @param lly y de la esquina inferior izquierda de la firma visible
	 * @param urx x de la esquina superior derecha de la firma visible
	 * @param ury y de la esquina superior derecha de la firma visible
	 * @param page página de la firma visible (la primera es la 1)
	 * @return el PDF firmado
	 * @throws AliasNotFoundException un alias no existe en su dispositivo
	 * @throws HashingException no se puede leer el documento u obtener su hash
	 * @throws LoadingObjectException no se puede cargar la clave privada o el certificado
	 * @throws SignatureException no se puede firmar o sellar
	 * @throws PDFDocumentException el documento no es un PDF o es un PDF mal formado
	 * @throws RetrieveOCSPException no se obtiene la respuesta OCSP de un firmante
	 * @throws CertificateCANotFoundException el emisor de un firmante no está en caList
	 * @throws InvalidCertificateException el certificado de un firmante está revocado
	 * @throws NormalizeCertificateException el certificado de un firmante no puede ser normalizado
	 */
	public static PAdESLTVSignature sign(DeviceManager[] managers, String[] aliases, IDocument document, URL urlTSA, 
			String location, String contactInfo, List<X509Certificate> caList, String reason, boolean visible, 
			byte[] image, float llx, float lly, float urx, float ury, int page) throws AliasNotFoundException, 
			HashingException, LoadingObjectException, SignatureException, PDFDocumentException, RetrieveOCSPException, 
			CertificateCANotFoundException, InvalidCertificateException, NormalizeCertificateException {
		byte[] pdf = getContent(document);
		for (int i = 0; i < managers.length; i++) {
			logger.debug("[PAdESLTVSignature.sign]::Firmando con el alias " + aliases[i]);
			X509Certificate certificate = getCertificate(managers[i], aliases[i]);
			PrivateKey key = getPrivateKey(managers[i], aliases[i]);
			X509Certificate issuer = getTrustedIssuer(certificate, caList);
			byte[] ocsp = getOCSPResponse(certificate, issuer);
			pdf = signPDF(pdf, key, new X509Certificate[] { certificate, issuer }, ocsp, urlTSA, location, contactInfo, 
					reason, visible, image, llx, lly, urx, ury, page);
		}
		return new PAdESLTVSignature(pdf);
	}

	@Override
	public String getSignatureType() {
		return SIGNATURE_TYPE;
	}

	/*
	 * Respuesta OCSP básica (DER) del certificado del firmante, la que se incluye en la firma
	 */
	private static byte[] getOCSPResponse(X509Certificate certificate, X509Certificate issuer) 
			throws NormalizeCertificateException, RetrieveOCSPException, InvalidCertificateException {
		OCSPResponse response;
		try {
			response = new ValidateCertificate(certificate, issuer).getOCSPResponse();
		} catch (IOException e) {
			logger.info("[PAdESLTVSignature.getOCSPResponse]::No hay respuesta OCSP para " + certificate.getSubjectX500Principal(), e);
			throw new RetrieveOCSPException("No es posible obtener la respuesta OCSP del certificado de firma", e);
		}
		if (response.getStatus() == OCSPResponse.STATUS_REVOKED) {
			throw new InvalidCertificateException("El certificado " + certificate.getSubjectX500Principal() + " está revocado");
		}
		try {
			return ((BasicOCSPResp) new OCSPResp(response.getEncoded()).getResponseObject()).getEncoded();
		} catch (IOException | OCSPException e) {
			throw new RetrieveOCSPException("La respuesta OCSP del certificado de firma no es una respuesta básica", e);
		}
	}
}
