package es.dalnevo.arangi.base.signature;

import es.dalnevo.arangi.base.certificate.Certificate;
import es.dalnevo.arangi.base.document.IDocument;
import es.dalnevo.arangi.base.exception.certificate.NormalizeCertificateException;
import es.dalnevo.arangi.base.exception.document.HashingException;
import es.dalnevo.arangi.base.exception.signature.NoDocumentToSignException;
import es.dalnevo.arangi.base.exception.signature.SignatureException;
import es.dalnevo.arangi.base.util.validation.ValidationResult;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Firma electrónica de cualquiera de los formatos de Arangí.
 */
public interface ISignature {

	/**
	 * Obtiene los certificados de todos los firmantes, contrafirmantes incluidos.
	 * 
	 * @return los certificados
	 */
	Certificate[] getCertificates();

	/**
	 * Valida la firma con el documento que contiene.
	 * 
	 * @param caList certificados de las CAs de confianza
	 * @return un resultado por firma
	 * @throws HashingException no se puede obtener el hash del documento
	 * @throws SignatureException la firma no se puede tratar
	 * @throws NormalizeCertificateException un certificado no puede ser normalizado
	 * @throws NoDocumentToSignException la firma es detached y no contiene el documento
	 */
	ValidationResult[] isValid(List<X509Certificate> caList) throws HashingException, SignatureException,
			NormalizeCertificateException, NoDocumentToSignException;

	/**
	 * Valida la firma con el documento firmado.
	 * 
	 * @param document documento firmado
	 * @param caList certificados de las CAs de confianza
	 * @return un resultado por firma
	 * @throws HashingException no se puede obtener el hash del documento
	 * @throws SignatureException la firma no se puede tratar
	 * @throws NormalizeCertificateException un certificado no puede ser normalizado
	 */
	ValidationResult[] isValid(IDocument document, List<X509Certificate> caList) throws HashingException,
			SignatureException, NormalizeCertificateException;

	/**
	 * @return el tipo de firma
	 */
	String getSignatureType();
}
