package es.dalnevo.arangi.base.signature;

import es.dalnevo.arangi.base.certificate.Certificate;
import es.dalnevo.arangi.base.device.DeviceManager;
import es.dalnevo.arangi.base.document.IDocument;
import es.dalnevo.arangi.base.exception.certificate.CertificateCANotFoundException;
import es.dalnevo.arangi.base.exception.certificate.NormalizeCertificateException;
import es.dalnevo.arangi.base.exception.device.AliasNotFoundException;
import es.dalnevo.arangi.base.exception.device.LoadingObjectException;
import es.dalnevo.arangi.base.exception.device.SearchingException;
import es.dalnevo.arangi.base.exception.document.HashingException;
import es.dalnevo.arangi.base.exception.signature.InvalidCertificateException;
import es.dalnevo.arangi.base.exception.signature.NoCoincidentDocumentException;
import es.dalnevo.arangi.base.exception.signature.NoDocumentToSignException;
import es.dalnevo.arangi.base.exception.signature.PDFDocumentException;
import es.dalnevo.arangi.base.exception.signature.RetrieveOCSPException;
import es.dalnevo.arangi.base.exception.signature.SignatureException;
import es.dalnevo.arangi.base.exception.signature.SignatureNotFoundException;
import es.dalnevo.arangi.base.exception.signature.XMLDocumentException;
import es.dalnevo.arangi.base.signature.util.XAdESDataObjectFormat;
import es.dalnevo.arangi.base.util.validation.ValidationResult;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.List;

/** PENDIENTE */
public abstract class XAdESSignature implements ISignature {
	public static ISignature getXAdESObject(File file) throws XMLDocumentException, FileNotFoundException { throw new UnsupportedOperationException(); }
	public static ISignature getXAdESObject(byte[] content) throws XMLDocumentException { throw new UnsupportedOperationException(); }
	public static ISignature getXAdESObject(InputStream is) throws XMLDocumentException { throw new UnsupportedOperationException(); }
	public void save(OutputStream os) throws IOException { throw new UnsupportedOperationException(); }

	// PENDIENTE: lo implementa la incidencia del formato
	@Override
	public Certificate[] getCertificates() { throw new UnsupportedOperationException(); }
	@Override
	public ValidationResult[] isValid(List<X509Certificate> caList) throws HashingException, SignatureException, NormalizeCertificateException, NoDocumentToSignException { throw new UnsupportedOperationException(); }
	@Override
	public ValidationResult[] isValid(IDocument document, List<X509Certificate> caList) throws HashingException, SignatureException, NormalizeCertificateException { throw new UnsupportedOperationException(); }
	@Override
	public String getSignatureType() { throw new UnsupportedOperationException(); }

}
