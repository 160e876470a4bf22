package es.dalnevo.arangi.base.signature;

import es.dalnevo.arangi.base.device.DeviceManager;
import es.dalnevo.arangi.base.document.IDocument;
import es.dalnevo.arangi.base.exception.certificate.CertificateCANotFoundException;
import es.dalnevo.arangi.base.exception.device.AliasNotFoundException;
import es.dalnevo.arangi.base.exception.device.LoadingObjectException;
import es.dalnevo.arangi.base.exception.document.HashingException;
import es.dalnevo.arangi.base.exception.signature.InvalidCertificateException;
import es.dalnevo.arangi.base.exception.signature.PDFDocumentException;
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

/**
 * Firma PDF (adbe.pkcs7.detached con SHA-256), invisible o visible, con sello de tiempos
 * opcional.
 */
public class PDFSignature extends BasePDFSignature {

	static Logger logger = Logger.getLogger(PDFSignature.class);

	/**
	 * Tipo de la firma
	 */
	private static final String SIGNATURE_TYPE = "pdf";

	/**
	 * Constructor a partir de un fichero PDF.
	 * 
	 * @param file fichero PDF
	 * @throws IOException no se puede leer el fichero
	 * @throws PDFDocumentException el fichero no es un PDF o es un PDF mal formado
	 */
	public PDFSignature(File file) throws IOException, PDFDocumentException {
		super(Util.loadFile(file));
	}

	/**
	 * Constructor a partir del contenido de un PDF.
	 * 
	 * @param content contenido del PDF
	 * @throws PDFDocumentException el contenido no es un PDF o es un PDF mal formado
	 */
	public PDFSignature(byte[] content) throws PDFDocumentException {
		super(content);
	}

	/**
	 * Constructor a partir de un stream con un PDF.
	 * 
	 * @param is stream con el PDF (no se cierra)
	 * @throws IOException no se puede leer el stream
	 * @throws PDFDocumentException el contenido no es un PDF o es un PDF mal formado
	 */
	public PDFSignature(InputStream is) throws IOException, PDFDocumentException {
		super(is.readAllBytes());
	}

	/**
	 * Firma un PDF de forma invisible.
	 * 
	 * @param managers dispositivos de los firmantes
	 * @param aliases alias de los firmantes, uno por dispositivo
	 * @param document documento PDF
	 * @param urlTSA URL de la TSA que sella las firmas, o null para no sellarlas
	 * @param caList CAs de confianza que deben haber emitido los certificados de los
	 * firmantes, o null para no comprobarlo
	 * @param reason razón de la firma
	 * @return el PDF firmado
	 * @throws AliasNotFoundException un alias no existe en su dispositivo
	 * @throws HashingException no se puede leer el documento u obtener su hash
	 * @throws LoadingObjectException no se puede cargar la clave privada o el certificado
	 * @throws SignatureException no se puede firmar o sellar
	 * @throws PDFDocumentException el documento no es un PDF o es un PDF mal formado
	 * @throws CertificateCANotFoundException el emisor de un firmante no está en caList
	 * @throws InvalidCertificateException nunca en esta firma (la declara el cliente)
	 */
	public static PDFSignature sign(DeviceManager[] managers, String[] aliases, IDocument document, URL urlTSA, 
			List<X509Certificate> caList, String reason) throws AliasNotFoundException, HashingException, 
			LoadingObjectException, SignatureException, PDFDocumentException, CertificateCANotFoundException, InvalidCertificateException {
		return sign(managers, aliases, document, urlTSA, null, null, caList, reason, false, null, 0, 0, 0, 0, 0);
	}

	/**
	 * Firma un PDF, de forma visible o invisible.
	 * 
	 * @param managers dispositivos de los firmantes
	 * @param aliases alias de los firmantes, uno por dispositivo
	 * @param document documento PDF
	 * @param urlTSA URL de la TSA que sella las firmas, o null para no sellarlas
	 * @param location lugar de la firma, o null
	 * @param contactInfo contacto del firmante, o null
	 * @param caList CAs de confianza que deben haber emitido los certificados de los
	 * firmantes, o null para no comprobarlo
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
	 * @throws CertificateCANotFoundException el emisor de un firmante no está en caList
	 * @throws InvalidCertificateException nunca en esta firma (la declara el cliente)
	 */
	public static PDFSignature sign(DeviceManager[] managers, String[] aliases, IDocument document, URL urlTSA, 
			String location, String contactInfo, List<X509Certificate> caList, String reason, boolean visible, 
			byte[] image, float llx, float lly, float urx, float ury, int page) throws AliasNotFoundException, 
			HashingException, LoadingObjectException, SignatureException, PDFDocumentException, CertificateCANotFoundException, 
			InvalidCertificateException {
		byte[] pdf = getContent(document);
		for (int i = 0; i < managers.length; i++) {
			logger.debug("[PDFSignature.sign]::Firmando con el alias " + aliases[i]);
			X509Certificate certificate = getCertificate(managers[i], aliases[i]);
			PrivateKey key = getPrivateKey(managers[i], aliases[i]);
			if (caList != null) {
				getTrustedIssuer(certificate, caList);
			}
			pdf = signPDF(pdf, key, new X509Certificate[] { certificate }, null, urlTSA, location, contactInfo, 
					reason, visible, image, llx, lly, urx, ury, page);
		}
		return new PDFSignature(pdf);
	}

	@Override
	public String getSignatureType() {
		return SIGNATURE_TYPE;
	}
}
