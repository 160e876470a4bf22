package es.dalnevo.arangi.base.certificate.validation;

import es.dalnevo.arangi.base.certificate.Certificate;
import es.dalnevo.arangi.base.exception.certificate.NormalizeCertificateException;
import es.dalnevo.arangi.base.util.Util;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Respuesta OCSP sobre el estado de un certificado.
 */
public class OCSPResponse {

	static Logger logger = Logger.getLogger(OCSPResponse.class);

	/** El certificado no está revocado */
	public static final int STATUS_GOOD = 0;
	/** El certificado está revocado */
	public static final int STATUS_REVOKED = 1;
	/** El responder no conoce el certificado */
	public static final int STATUS_UNKNOWN = 2;

	OCSPResp ocspResp;
	BasicOCSPResp basicResponse;

	/**
	 * Constructor a partir de la respuesta codificada (DER).
	 * 
	 * @param encoded respuesta OCSP
	 * @throws IOException no es una respuesta OCSP correcta
	 */
	public OCSPResponse(byte[] encoded) throws IOException {
		ocspResp = new OCSPResp(encoded);
		if (ocspResp.getStatus() != OCSPResp.SUCCESSFUL) {
			throw new IOException("La respuesta OCSP no es correcta: estado " + ocspResp.getStatus());
		}
		try {
			basicResponse = (BasicOCSPResp) ocspResp.getResponseObject();
		} catch (OCSPException | ClassCastException e) {
			throw new IOException("La respuesta OCSP no es una respuesta básica", e);
		}
		if (basicResponse == null || basicResponse.getResponses().length == 0) {
			throw new IOException("La respuesta OCSP no contiene respuestas");
		}
	}

	/**
	 * Pide al responder OCSP el estado de un certificado y comprueba que la respuesta
	 * está firmada por su emisor y que es sobre el certificado.
	 * 
	 * @param url URL del responder OCSP
	 * @param certificate certificado
	 * @param issuer certificado del emisor
	 * @return la respuesta
	 * @throws IOException no hay respuesta o la respuesta no es válida
	 */
	public static OCSPResponse request(URL url, X509Certificate certificate, X509Certificate issuer) throws IOException {
		try {
			CertificateID certificateID = new CertificateID(
					new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1),
					new JcaX509CertificateHolder(issuer), certificate.getSerialNumber());
			OCSPReqBuilder builder = new OCSPReqBuilder();
			builder.addRequest(certificateID);
			builder.setRequestExtensions(new org.bouncycastle.asn1.x509.Extensions(new Extension(
					OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false,
					new DEROctetString(new BigInteger(64, new SecureRandom()).toByteArray()))));
			OCSPReq request = builder.build();
			logger.debug("[OCSPResponse.request]::Petición OCSP a " + url + " del certificado " + certificate.getSerialNumber());

			OCSPResponse response = new OCSPResponse(Util.sendPost(url, "application/ocsp-request", request.getEncoded()));
			if (!response.basicResponse.isSignatureValid(new JcaContentVerifierProviderBuilder().build(issuer.getPublicKey()))) {
				throw new IOException("La respuesta OCSP no está firmada por el emisor del certificado");
			}
			if (!response.basicResponse.getResponses()[0].getCertID().equals(certificateID)) {
				throw new IOException("La respuesta OCSP no es sobre el certificado pedido");
			}
			return response;
		} catch (OCSPException | CertificateException | org.bouncycastle.operator.OperatorCreationException e) {
			throw new IOException("No es posible obtener la respuesta OCSP", e);
		}
	}

	/**
	 * @return estado del certificado: STATUS_GOOD, STATUS_REVOKED o STATUS_UNKNOWN
	 */
	public int getStatus() {
		SingleResp response = basicResponse.getResponses()[0];
		Object status = response.getCertStatus();
		if (status == CertificateStatus.GOOD) {
			return STATUS_GOOD;
		}
		if (status instanceof RevokedStatus) {
			return STATUS_REVOKED;
		}
		return STATUS_UNKNOWN;
	}

	/**
	 * @return fecha en que se produjo la respuesta
	 */
	public Date getProducedAt() {
		return basicResponse.getProducedAt();
	}

	/**
	 * @return la respuesta codificada (DER)
	 * @throws IOException no se puede codificar
	 */
	public byte[] getEncoded() throws IOException {
		return ocspResp.getEncoded();
	}

	/**
	 * @return el certificado con que se firmó la respuesta, o null si la respuesta no lo contiene
	 */
	public Certificate getSignatureCertificate() {
		X509CertificateHolder[] certificates = basicResponse.getCerts();
		if (certificates.length == 0) {
			return null;
		}
		try {
			return new Certificate(new JcaX509CertificateConverter().getCertificate(certificates[0]));
		} catch (CertificateException | NormalizeCertificateException e) {
			logger.info("[OCSPResponse.getSignatureCertificate]::El certificado de la respuesta no es válido", e);
			return null;
		}
	}
}
