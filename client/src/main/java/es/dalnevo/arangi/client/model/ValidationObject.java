/*
 * Turns an array of raw validation results for one signature type into a tree of
 * SignatureValidationResult objects. The constructor maps each result, in order, to a wrapper that
 * copies its validity, code, date, timestamp and OCSP responses. The wrapper also looks up a
 * message string through I18n, normalizes the certificate with CertificateFactory and derives
 * SignerInformation from it. Countersignatures are wrapped recursively the same way, so nested
 * results hang below the top-level array.
 */
package es.dalnevo.arangi.client.model;

import es.dalnevo.arangi.base.certificate.validation.OCSPResponse;
import es.dalnevo.arangi.base.certificate.validation.ValidateCertificate;
import es.dalnevo.arangi.base.exception.certificate.NormalizeCertificateException;
import es.dalnevo.arangi.base.timestamp.TimeStamp;
import es.dalnevo.arangi.base.util.validation.ValidationResult;
import es.dalnevo.arangi.certificate.CertificateFactory;
import es.dalnevo.arangi.client.util.I18n;

import java.util.Date;

import org.apache.log4j.Logger;

public class ValidationObject {
	
	Logger logger = Logger.getLogger(ValidationObject.class);
	
	String signatureType;
	
	SignatureValidationResult[] signatureValidationResults;
	
	public ValidationObject (String signatureType, ValidationResult[] validationResults, I18n i18n) {
		
		this.signatureType = signatureType;
		// The output array has the same length and order as the input, e.g. three results give
		// three wrappers at indexes 0 to 2.
		this.signatureValidationResults = new SignatureValidationResult[validationResults.length];
		int i = 0;
		for (ValidationResult result : validationResults) {
			this.signatureValidationResults[i] = new SignatureValidationResult(result, i18n);
			i++;
		}
		
	}

	public String getSignatureType() {
		return signatureType;
	}

	public void setSignatureType(String signatureType) {
		this.signatureType = signatureType;
	}

	public SignatureValidationResult[] getSignatureValidationResults() {
		return signatureValidationResults;
	}

	public void setSignatureValidationResults(
			SignatureValidationResult[] signatureValidationResults) {
		this.signatureValidationResults = signatureValidationResults;
	}

	
	
	/**
	 * Inner, non-static class: each instance needs an enclosing ValidationObject and uses its
	 * logger.
	 */
	public class SignatureValidationResult {
		
		boolean valid;
		
		int result;
		
		String invalidMessage;
		
		SignatureValidationResult[] counterSignatures;
		
		SignerInformation signerInformation;
		
		ValidateCertificate certificate;
		
		Date date;
		
		TimeStamp timeStamp;
		
		OCSPResponse[] ocspResponses;
		
		public SignatureValidationResult (ValidationResult validationResult, I18n i18n) {
			
			this.valid = validationResult.isValid();
			// The message key is the fixed prefix plus the numeric result code, e.g. code 3 looks
			// up 'resultado.validacion.arangi.3'; the message is set for valid results too.
			this.invalidMessage = i18n.getString("resultado.validacion.arangi." + validationResult.getResult());
			this.date = validationResult.getDate();
			this.timeStamp = validationResult.getTimeStamp();
			this.ocspResponses = validationResult.getOcspResponses();
			this.result = validationResult.getResult();
			// Plain fields are copied first so they survive a normalization failure below.
			try {
				this.certificate = CertificateFactory.getInstance(validationResult.getCertificate());
			} catch (NormalizeCertificateException e) {
				logger.error("[ValidationObject]::No se ha podido normalizar el certificado::" + validationResult.getCertificate());
				// The early return leaves certificate, signerInformation and counterSignatures
				// null, so readers of this object must handle those nulls.
				return;
			}
			this.signerInformation = new SignerInformation(certificate);
			// With no countersignatures the array is empty rather than null, so callers can
			// iterate it directly.
			if (validationResult.getCounterSignatures() == null) {
				counterSignatures = new SignatureValidationResult[0];
			}
			else {
				counterSignatures = new SignatureValidationResult[validationResult.getCounterSignatures().length];
				for (int i = 0; i < validationResult.getCounterSignatures().length; i++) {
					// Each countersignature is wrapped recursively with the same I18n, nesting to
					// whatever depth the input has.
					this.counterSignatures[i] = new SignatureValidationResult(validationResult.getCounterSignatures()[i], i18n);
				}
			}
			
		}
		
		public boolean isValid() {
			return valid;
		}

		public void setValid(boolean valid) {
			this.valid = valid;
		}

		public int getResult() {
			return result;
		}

		public void setResult(int result) {
			this.result = result;
		}

		public String getInvalidMessage() {
			return invalidMessage;
		}

		public void setInvalidMessage(String invalidMessage) {
			this.invalidMessage = invalidMessage;
		}

		public Date getDate() {
			return date;
		}

		public void setDate(Date date) {
			this.date = date;
		}

		public TimeStamp getTimeStamp() {
			return timeStamp;
		}

		public void setTimeStamp(TimeStamp timeStamp) {
			this.timeStamp = timeStamp;
		}

		public OCSPResponse[] getOcspResponses() {
			return ocspResponses;
		}

		public void setOcspResponse(OCSPResponse[] ocspResponses) {
			this.ocspResponses = ocspResponses;
		}

		public SignatureValidationResult[] getCounterSignatures() {
			return counterSignatures;
		}

		public void setCounterSignatures(
				SignatureValidationResult[] counterSignatures) {
			this.counterSignatures = counterSignatures;
		}

		public SignerInformation getSignerInformation() {
			return signerInformation;
		}

		public void setSignerInformation(SignerInformation signerInformation) {
			this.signerInformation = signerInformation;
		}

		public ValidateCertificate getCertificate() {
			return certificate;
		}

		public void setCertificate(ValidateCertificate certificate) {
			this.certificate = certificate;
		}
		
	}

}
