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
public class XAdESTSignature extends XAdESBESSignature {
	public XAdESTSignature(File file) throws XMLDocumentException, FileNotFoundException { super(file); }
	public XAdESTSignature(byte[] content) throws XMLDocumentException { super(content); }
	public XAdESTSignature(InputStream is) throws XMLDocumentException { super(is); }
	public static XAdESTSignature signAttached(DeviceManager manager, String alias, IDocument document, URL urlTSA, XAdESDataObjectFormat dof) throws LoadingObjectException, SignatureException, XMLDocumentException { throw new UnsupportedOperationException(); }
	public static XAdESTSignature signDetached(DeviceManager manager, String alias, File document, URL urlTSA, XAdESDataObjectFormat dof) throws LoadingObjectException, SignatureException { throw new UnsupportedOperationException(); }
	public static XAdESTSignature signDetached(DeviceManager manager, String alias, IDocument document, String reference, URL urlTSA, XAdESDataObjectFormat dof) throws LoadingObjectException, SignatureException { throw new UnsupportedOperationException(); }
	public void coSign(DeviceManager manager, String alias, IDocument document, URL urlTSA) throws SignatureNotFoundException, NoDocumentToSignException, HashingException, LoadingObjectException, SignatureException, NoCoincidentDocumentException { throw new UnsupportedOperationException(); }
	public void counterSign(DeviceManager manager, String alias, Certificate signatureToCounterSign, URL urlTSA) throws LoadingObjectException, SignatureException { throw new UnsupportedOperationException(); }
}
