/*
 * Loads an existing XAdES-XL signature, adds a co-signature or counter-signature through
 * XAdESXLSignature, and returns the updated XML. The four public methods cover co-signing and
 * counter-signing from a File or from bytes, and each runs the same three stages in order. First
 * it loads the signature, then it signs with the key found under keyStoreAlias in deviceManager,
 * using a time-stamp URL built from the inherited urlTSA and the CA list from
 * ArangiUtil.getACCVCaList(), and last it serializes the result into memory. Checked failures at
 * each stage are logged and rethrown as SignatureException with a localized message and the
 * original exception as cause. The methods only read the shared logger, i18n and urlTSA and never
 * assign them.
 */
package es.dalnevo.arangi.client.signature;

import es.dalnevo.arangi.base.certificate.Certificate;
import es.dalnevo.arangi.base.device.DeviceManager;
import es.dalnevo.arangi.base.document.ByteArrayDocument;
import es.dalnevo.arangi.base.document.FileDocument;
import es.dalnevo.arangi.base.exception.device.LoadingObjectException;
import es.dalnevo.arangi.base.exception.document.HashingException;
import es.dalnevo.arangi.base.exception.document.InitDocumentException;
import es.dalnevo.arangi.base.exception.signature.NoCoincidentDocumentException;
import es.dalnevo.arangi.base.exception.signature.NoDocumentToSignException;
import es.dalnevo.arangi.base.exception.signature.SignatureException;
import es.dalnevo.arangi.base.exception.signature.SignatureNotFoundException;
import es.dalnevo.arangi.base.exception.signature.XMLDocumentException;
import es.dalnevo.arangi.base.signature.XAdESXLSignature;
import es.dalnevo.arangi.base.util.Util;
import es.dalnevo.arangi.client.SignatureConstants;
import es.dalnevo.arangi.client.util.I18n;
import es.dalnevo.arangi.util.ArangiUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * Abstract base for XAdES-XL co-signing and counter-signing. Every result is the whole updated
 * signature as Base64 text. i18n must be assigned before any failure path runs, because every
 * error message is looked up through it.
 */
public abstract class XadesXlSignatureFactory extends BaseSignatureFactory {
  /**
   * Instance logger shared by all four operations; every message starts with a bracketed tag
   * naming the operation, then the step reached.
   */
  Logger logger = Logger.getLogger(XadesXlSignatureFactory.class);

  /**
   * Supplies the text of every SignatureException and SignatureNotFoundException thrown here; some
   * keys take one format argument, such as the signature file or the signature type constant. This
   * class never assigns it.
   */
  protected I18n i18n;
  
  
  
  /**
   * A missing signature file is the only failure that leaves as SignatureNotFoundException; every
   * other failure, including a missing signature inside a readable file, becomes
   * SignatureException.
   */
  @Override
  public String coSign(File fSignature, File fDocument, DeviceManager deviceManager, String keyStoreAlias, String reference) throws SignatureException, SignatureNotFoundException {
    // Arrays.asList holds the arguments as objects, so in the byte[] overloads the arrays are
    // logged by identity, not content.
    logger.info("[XadesXLSignatureFactory.coSign]::Entrada::" + Arrays.asList(fSignature, fDocument, deviceManager, keyStoreAlias, reference));
    
    FileDocument fileDocument = null;
    try {
      fileDocument = new FileDocument(fDocument);
    }
    catch (InitDocumentException e) {
      // The document stays null; the co-signature reports the missing document
    }
        
    logger.debug("[XadesXLSignatureFactory.coSign]::Obteniendo la firma");
    // Declared without an initializer: both catch blocks below throw, so the compiler accepts its
    // later use only because the try has to succeed first.
    XAdESXLSignature xadesXLSignature;
    try {
      // A missing signature file is reported as SignatureNotFoundException, not the generic
      // SignatureException. Only the File overloads can raise it.
      xadesXLSignature = new XAdESXLSignature(fSignature);
    }
    catch (XMLDocumentException e) {
      logger.error("[XadesXLSignatureFactory.coSign]::El fichero no parece un XML válido");
      throw new SignatureException(i18n.getString("error.firma.no.xml"), e);
    }
    catch (FileNotFoundException e) {
      logger.error("[XadesXLSignatureFactory.coSign]::No existe el fichero con la firma " + fSignature, e);
      throw new SignatureNotFoundException(i18n.getString("error.no.firma", fSignature), e);
    }
    
    logger.debug("[XadesXLSignatureFactory.coSign]::Cofirmando...");
    // The TSA URL is parsed here, inside the try, on every call. A malformed urlTSA therefore maps
    // to error.url.tsa.mal.formada, and a changed urlTSA takes effect on the next call.
    try {
      // Java evaluates arguments left to right, so a malformed urlTSA throws before the CA list is
      // fetched and before any key is used.
      xadesXLSignature.coSign(deviceManager, keyStoreAlias, fileDocument, new URL(urlTSA), ArangiUtil.getACCVCaList());
    }
    catch (SignatureNotFoundException e) {
      logger.error("[XadesXLSignatureFactory.coSign]::No existe ninguna firma en el fichero de firma " + fSignature, e);
      // Here the file was read but held no signature, so this case is downgraded to plain
      // SignatureException, unlike the missing-file case above which keeps the specific type.
      throw new SignatureException(i18n.getString("error.no.firma.en.firma"), e);
    }
    catch (NoDocumentToSignException e) {
      logger.error("[XadesXLSignatureFactory.coSign]::No existe el documento a cofirmar " + fDocument, e);
      throw new SignatureException(i18n.getString("error.no.documento.firmar"), e);
    }
    catch (HashingException e) {
      logger.error("[XadesXLSignatureFactory.coSign]::Error realizando el hash del documento " + fDocument, e);
      throw new SignatureException(i18n.getString("error.hash"), e);
    }
    catch (LoadingObjectException e) {
      logger.error("[XadesXLSignatureFactory.coSign]::No es posible obtener la clave privada para firmar", e);
      throw new SignatureException(i18n.getString("error.no.clave.privada"), e);
    }
    catch (SignatureException e) {
      logger.error("[XadesXLSignatureFactory.coSign]::Error durante el proceso de cofirma", e);
      // Any SignatureException from coSign not caught by an earlier handler is rewrapped under
      // error.cofirmando, so its own message survives only as the cause.
      throw new SignatureException(i18n.getString("error.cofirmando"), e);
    }
    catch (NoCoincidentDocumentException e) {
      logger.error("[XadesXLSignatureFactory.coSign]::El documento a cofirmar no se corresponde con el documento de la primera firma", e);
      // Raised when the supplied document does not match the one the existing signature covers, so
      // the co-signature is refused.
      throw new SignatureException(i18n.getString("error.documentos.no.coinciden"), e);
    }
    catch (MalformedURLException e) {
      logger.error("[XadesXLSignatureFactory.coSign]::La URL para obtener el sello de tiempos no es correcta: " + urlTSA, e);
      throw new SignatureException(i18n.getString("error.url.tsa.mal.formada"), e);
    }
    logger.debug("[XadesXLSignatureFactory.coSign]::Se ha realizado la cofirma");
  
    // Saving must follow coSign so the serialized XML carries the new signature. It is written to
    // memory and returned Base64-encoded, never to the source file.
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      // The whole document is buffered in a ByteArrayOutputStream, which needs no close, so
      // nothing is left open if save throws.
      xadesXLSignature.save(baos);
    
      return Util.encodeBase64(baos.toByteArray());
    }
    catch (IOException e) {
      // Failures while serializing use the error.lectura.firma key, the same key every operation
      // in this class uses for this stage.
      logger.error("[XadesXLSignatureFactory.coSign]::No se ha podido leer la firma", e);
      throw new SignatureException(i18n.getString("error.lectura.firma"), e);
    }
  }
  

  /**
   * Follows the same stages and error mapping as the File overload, but its throws clause lists
   * only SignatureException, because no step can raise the not-found case.
   */
  @Override
  public String coSign(byte[] bFirma, byte[] bDocumento, DeviceManager deviceManager, String keyStoreAlias, String reference) throws SignatureException {
    logger.info("[XadesXLSignatureFactory.coSign]::Entrada::" + Arrays.asList(bFirma, bDocumento, deviceManager, keyStoreAlias, reference));

    // A null document is passed on as null instead of being wrapped, so XAdESXLSignature.coSign
    // gets no document to check against.
    ByteArrayDocument byteArrayDocument = null;
    if (bDocumento != null) {
      // Unlike FileDocument, this constructor sits outside any try, so the byte overload has no
      // document-initialization failure path.
      byteArrayDocument = new ByteArrayDocument(bDocumento);
    }
    
    logger.debug("[XadesXLSignatureFactory.coSign]::Obteniendo la firma");

    XAdESXLSignature xadesXLSignature;
    try {
      // Unlike the File overload, there is no file to be missing here, so only
      // XMLDocumentException can arise.
      xadesXLSignature = new XAdESXLSignature(bFirma);
    }
    catch (XMLDocumentException e) {
      logger.error("[XadesXLSignatureFactory.coSign]::El fichero no parece un XML válido");
      throw new SignatureException(i18n.getString("error.firma.no.xml"), e);
    }
    
    logger.debug("[XadesXLSignatureFactory.coSign]::Cofirmando...");
    try {
      // The handlers below match the File overload key for key; only the log lines differ, since
      // there are no file names to report.
      xadesXLSignature.coSign(deviceManager, keyStoreAlias, byteArrayDocument, new URL(urlTSA), ArangiUtil.getACCVCaList());
    }
    catch (SignatureNotFoundException e) {
      logger.error("[XadesXLSignatureFactory.coSign]::No existe ninguna firma en el fichero de firma ", e);
      throw new SignatureException(i18n.getString("error.no.firma.en.firma"), e);
    }
    catch (NoDocumentToSignException e) {
      logger.error("[XadesXLSignatureFactory.coSign]::No existe el documento a cofirmar", e);
      throw new SignatureException(i18n.getString("error.no.documento.firmar"), e);
    }
    catch (HashingException e) {
      logger.error("[XadesXLSignatureFactory.coSign]::Error realizando el hash del documento", e);
      throw new SignatureException(i18n.getString("error.hash"), e);
    }
    catch (LoadingObjectException e) {
      logger.error("[XadesXLSignatureFactory.coSign]::No es posible obtener la clave privada para firmar", e);
      throw new SignatureException(i18n.getString("error.no.clave.privada"), e);
    }
    catch (SignatureException e) {
      logger.error("[XadesXLSignatureFactory.coSign]::Error durante el proceso de cofirma", e);
      throw new SignatureException(i18n.getString("error.cofirmando"), e);
    }
    catch (NoCoincidentDocumentException e) {
      logger.error("[XadesXLSignatureFactory.coSign]::El documento a cofirmar no se corresponde con el documento de la primera firma", e);
      throw new SignatureException(i18n.getString("error.documentos.no.coinciden"), e);
    }
    catch (MalformedURLException e) {
      logger.error("[XadesXLSignatureFactory.coSign]::La URL para obtener el sello de tiempos no es correcta: " + urlTSA, e);
      throw new SignatureException(i18n.getString("error.url.tsa.mal.formada"), e);
    }
    logger.debug("[XadesXLSignatureFactory.coSign]::Se ha realizado la cofirma");
  
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      xadesXLSignature.save(baos);
    
      return Util.encodeBase64(baos.toByteArray());
    }
    catch (IOException e) {
      logger.error("[XadesXLSignatureFactory.coSign]::No se ha podido leer la firma", e);
      throw new SignatureException(i18n.getString("error.lectura.firma"), e);
    }
  }

  
  /**
   * Counter-signs the signature read from fSignature; externalSignerCertificate is passed
   * unchanged to XAdESXLSignature.counterSign.
   */
  @Override
  public String counterSign(File fSignature, DeviceManager deviceManager, String keyStoreAlias, Certificate externalSignerCertificate) throws SignatureException {
    logger.info("[XadesSignatureFactory.counterSignXL]::Entrada::" + Arrays.asList(fSignature, deviceManager, keyStoreAlias, externalSignerCertificate));

    XAdESXLSignature xadesXLSignature;
    try {
      // Only this File-based load can raise FileNotFoundException; here it is reported as
      // SignatureException with error.no.documento.leer, not as SignatureNotFoundException as in
      // coSign.
      xadesXLSignature = new XAdESXLSignature(fSignature);
      logger.debug("[XadesSignatureFactory.counterSignXL]::Se ha cargado el objeto firma");
    }
    catch (XMLDocumentException e) {
      logger.error("[XadesSignatureFactory.counterSignXL]::No se ha podido obtener el objeto firma", e);
      // The fixed SIGNATURE_XADES_XL_DETACHED type is passed as the format argument of the
      // error.cargando.firma message.
      throw new SignatureException(i18n.getString("error.cargando.firma", SignatureConstants.SIGNATURE_XADES_XL_DETACHED), e);
    }
    catch (FileNotFoundException e) {
      logger.error("[XadesSignatureFactory.counterSignXL]::No ha sido posible leer la firma en fichero " + fSignature, e);
      throw new SignatureException(i18n.getString("error.no.documento.leer", fSignature), e);
    }
    
    // The URL is built inside this try as well, so a malformed urlTSA falls into the generic
    // Exception handler below and is reported as error.contrafirmando.
    try {
      // Only LoadingObjectException gets its own message in this stage; every other failure,
      // including a malformed urlTSA, reaches the broad handler below.
      xadesXLSignature.counterSign(deviceManager, keyStoreAlias, externalSignerCertificate, new URL(urlTSA), ArangiUtil.getACCVCaList());
      logger.debug("[XadesSignatureFactory.counterSignXL]::Se ha realizado la contrafirma");
    }
    catch (LoadingObjectException e) {
      logger.error("[XadesSignatureFactory.counterSignXL]::No es posible obtener la clave privada para contrafirmar", e);
      throw new SignatureException(i18n.getString("error.no.clave.privada"), e);
    }
    catch (Exception e) {
      // Catching Exception also takes runtime exceptions such as NullPointerException, so the
      // caller receives all of them as error.contrafirmando with the original as cause.
      logger.error("[XadesSignatureFactory.counterSignXL]::No se ha podido realizar la contrafirma", e);
      throw new SignatureException(i18n.getString("error.contrafirmando"), e);
    }
    
    // Serialized after counterSign so the Base64 output includes the new counter-signature.
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      // Serializing must follow counterSign; saving earlier would return the signature without the
      // new counter-signature.
      xadesXLSignature.save(baos);
    
      return Util.encodeBase64(baos.toByteArray());
    }
    catch (IOException e) {
      logger.error("[XadesSignatureFactory.counterSignXL]::No se ha podido leer la firma", e);
      throw new SignatureException(i18n.getString("error.lectura.firma"), e);
    }
  }

  
  /**
   * Same stages and error mapping as the File counter-sign, minus the missing-file branch, because
   * the signature is parsed straight from the bytes.
   */
  @Override
  public String counterSign(byte[] bSignature, DeviceManager deviceManager, String keyStoreAlias, Certificate externalSignerCertificate) throws SignatureException {
    logger.info("[XadesSignatureFactory.counterSignXL]::Entrada::" + Arrays.asList(bSignature, deviceManager, keyStoreAlias, externalSignerCertificate));

    XAdESXLSignature xadesXLSignature;
    try {
      xadesXLSignature = new XAdESXLSignature(bSignature);
      logger.debug("[XadesSignatureFactory.counterSignXL]::Se ha cargado el objeto firma");
    }
    catch (XMLDocumentException e) {
      logger.error("[XadesSignatureFactory.counterSignXL]::No se ha podido obtener el objeto firma", e);
      // Uses the same fixed SIGNATURE_XADES_XL_DETACHED argument as the File overload, so both
      // report a load failure with identical text.
      throw new SignatureException(i18n.getString("error.cargando.firma", SignatureConstants.SIGNATURE_XADES_XL_DETACHED), e);
    }
    
    try {
      // As in the File overload, a malformed urlTSA is reported as error.contrafirmando rather
      // than the TSA-specific key the co-sign methods use.
      xadesXLSignature.counterSign(deviceManager, keyStoreAlias, externalSignerCertificate, new URL(urlTSA), ArangiUtil.getACCVCaList());
      logger.debug("[XadesSignatureFactory.counterSignXL]::Se ha realizado la contrafirma");
    }
    catch (LoadingObjectException e) {
      logger.error("[XadesSignatureFactory.counterSignXL]::No es posible obtener la clave privada para contrafirmar", e);
      throw new SignatureException(i18n.getString("error.no.clave.privada"), e);
    }
    catch (Exception e) {
      logger.error("[XadesSignatureFactory.counterSignXL]::No se ha podido realizar la contrafirma", e);
      throw new SignatureException(i18n.getString("error.contrafirmando"), e);
    }
    
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      xadesXLSignature.save(baos);
    
      // Returns the full updated signature XML Base64-encoded; the byte array passed in is only
      // read, never written back.
      return Util.encodeBase64(baos.toByteArray());
    }
    catch (IOException e) {
      logger.error("[XadesSignatureFactory.counterSignXL]::No se ha podido leer la firma", e);
      throw new SignatureException(i18n.getString("error.lectura.firma"), e);
    }
  }
  
}
