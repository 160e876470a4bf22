package es.dalnevo.arangi.client.validation;

import es.dalnevo.arangi.base.document.ByteArrayDocument;
import es.dalnevo.arangi.base.document.IDocument;
import es.dalnevo.arangi.base.document.InputStreamDocument;
import es.dalnevo.arangi.base.exception.certificate.NormalizeCertificateException;
import es.dalnevo.arangi.base.exception.document.HashingException;
import es.dalnevo.arangi.base.exception.signature.NoDocumentToSignException;
import es.dalnevo.arangi.base.exception.signature.SignatureException;
import es.dalnevo.arangi.base.signature.ISignature;
import es.dalnevo.arangi.base.util.validation.ValidationResult;
import es.dalnevo.arangi.client.exception.SignatureFormatException;
import es.dalnevo.arangi.client.exception.ValidationException;
import es.dalnevo.arangi.client.model.ValidationObject;
import es.dalnevo.arangi.client.util.I18n;
import es.dalnevo.arangi.util.ArangiUtil;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * Clase abstracta para acotar una clase de firma de validacion para un tipo de firma concreto
 */
public abstract class ArangiClientValidationFactory {

    /**
     * Subclasses declare their own logger field, but fields are not overridden, so every method in
     * this class logs under this class's logger.
     */
    Logger logger = Logger.getLogger(ArangiClientValidationFactory.class);

    /**
     * Textos de la aplicación (i18n)
     */
    I18n i18n;

    /**
     * Constructor
     *
     * @param i18n El objeto de internacionalizacion
     */
    public ArangiClientValidationFactory(I18n i18n) {

        this.i18n = i18n;
    }

    /**
     * Verifica validaciones de firmas inmersas entre si a partir de la firma
     *
     * @param signature El objeto que contiene la firma
     * @return
     */
    public ValidationObject validate(File signature) throws SignatureFormatException, ValidationException {

        // There are two phases with distinct errors. Any failure while parsing becomes
        // SignatureFormatException, and any failure while validating becomes ValidationException.
        // Both carry the error.cargando.firma text with getSignatureType() as {0}, and the
        // specific message is kept in the wrapped cause.
        logger.debug("Entrada::" + signature);

        ISignature signatureObject;
        try {
            signatureObject = getSignatureObject(signature);
        } catch (Exception e) {

            logger.error("No se ha podido obtener el objeto firma del tipo '" + getSignatureType() + "'", e);

            throw new SignatureFormatException(i18n.getString("error.cargando.firma", getSignatureType()), e);
        }

        try {
            // Any exception from getValidationResult, checked or runtime, ends up in this catch.
            return getValidationResult(signatureObject);
        } catch (Exception e) {

            logger.error("No se ha podido validar el objeto firma del tipo '" + getSignatureType() + "'", e);

            throw new ValidationException(i18n.getString("error.cargando.firma", getSignatureType()), e);
        }
    }

    /**
     * Verifica validaciones de firmas inmersas entre si a partir de la firma
     *
     * @param signature El objeto que contiene la firma
     * @return
     */
    public ValidationObject validate(byte[] signature) throws SignatureFormatException, ValidationException {

        // String concatenation logs the array's type and identity hash, not its contents.
        logger.debug("Entrada::" + signature);

        ISignature signatureObject;
        try {
            signatureObject = getSignatureObject(signature);
        } catch (Exception e) {

            logger.error("No se ha podido obtener el objeto firma del tipo '" + getSignatureType() + "'", e);

            throw new SignatureFormatException(i18n.getString("error.cargando.firma", getSignatureType()), e);
        }

        try {
            return getValidationResult(signatureObject);
        } catch (Exception e) {

            logger.error("No se ha podido validar el objeto firma del tipo '" + getSignatureType() + "'", e);

            throw new ValidationException(i18n.getString("error.cargando.firma", getSignatureType()), e);
        }
    }

    /**
     * Verifica validaciones de firmas inmersas entre si a partir de la firma
     *
     * @param isSignature El objeto InputStream de un fichero de firma
     * @return
     */
    public ValidationObject validate(InputStream isSignature) throws SignatureFormatException, ValidationException {

        logger.debug("Entrada::" + isSignature);

        ISignature signatureObject;
        try {
            // The stream is handed to the subclass and is not closed by this method.
            signatureObject = getSignatureObject(isSignature);
        } catch (Exception e) {

            logger.error("No se ha podido obtener el objeto firma del tipo '" + getSignatureType() + "'", e);

            throw new SignatureFormatException(i18n.getString("error.cargando.firma", getSignatureType()), e);
        }

        try {
            return getValidationResult(signatureObject);
        } catch (Exception e) {

            logger.error("No se ha podido validar el objeto firma del tipo '" + getSignatureType() + "'", e);

            throw new ValidationException(i18n.getString("error.cargando.firma", getSignatureType()), e);
        }
    }

    /**
     * Verifica validaciones de firmas inmersas entre si a partir de la firma y valida la firma contra un documento detached
     *
     * @param signature La firma
     * @param document  El documento de la firma
     * @return
     * @throws es.dalnevo.arangi.client.exception.SignatureFormatException
     * @throws es.dalnevo.arangi.client.exception.ValidationException
     */
    public ValidationObject validate(File signature, ByteArrayDocument document) throws SignatureFormatException, ValidationException {

        // The document is the detached content the signature is checked against. File and byte[]
        // signatures pair with a ByteArrayDocument.
        logger.debug("Entrada::" + signature);

        ISignature signatureObject;
        try {
            signatureObject = getSignatureObject(signature);
        } catch (Exception e) {

            logger.error("No se ha podido obtener el objeto firma del tipo '" + getSignatureType() + "'", e);

            throw new SignatureFormatException(i18n.getString("error.cargando.firma", getSignatureType()), e);
        }

        try {
            return getValidationResult(signatureObject, document);
        } catch (Exception e) {

            logger.error("No se ha podido validar el objeto firma del tipo '" + getSignatureType() + "'", e);

            throw new ValidationException(i18n.getString("error.cargando.firma", getSignatureType()), e);
        }
    }

    /**
     * Verifica validaciones de firmas inmersas entre si a partir de la firma y valida la firma contra un documento detached
     *
     * @param signature La firma
     * @param document  El documento de la firma
     * @return
     * @throws es.dalnevo.arangi.client.exception.SignatureFormatException
     * @throws es.dalnevo.arangi.client.exception.ValidationException
     */
    public ValidationObject validate(byte[] signature, ByteArrayDocument document) throws SignatureFormatException, ValidationException {

        logger.debug("Entrada::" + signature);

        ISignature signatureObject;
        try {
            signatureObject = getSignatureObject(signature);
        } catch (Exception e) {

            logger.error("No se ha podido obtener el objeto firma del tipo '" + getSignatureType() + "'", e);

            throw new SignatureFormatException(i18n.getString("error.cargando.firma", getSignatureType()), e);
        }

        try {
            return getValidationResult(signatureObject, document);
        } catch (Exception e) {

            logger.error("No se ha podido validar el objeto firma del tipo '" + getSignatureType() + "'", e);

            throw new ValidationException(i18n.getString("error.cargando.firma", getSignatureType()), e);
        }
    }

    /**
     * Verifica validaciones de firmas inmersas entre si a partir de la firma y valida la firma contra un documento detached
     *
     * @param isSignature El objeto InputStream de un fichero de firma
     * @param document    El documento de la firma
     * @return
     * @throws es.dalnevo.arangi.client.exception.SignatureFormatException
     * @throws es.dalnevo.arangi.client.exception.ValidationException
     */
    public ValidationObject validate(InputStream isSignature, InputStreamDocument document) throws SignatureFormatException, ValidationException {

        // Stream signatures pair with an InputStreamDocument. Neither stream is closed by this
        // method.
        logger.debug("Entrada::" + isSignature);

        ISignature signatureObject;
        try {
            signatureObject = getSignatureObject(isSignature);
        } catch (Exception e) {

            logger.error("No se ha podido obtener el objeto firma del tipo '" + getSignatureType() + "'", e);

            throw new SignatureFormatException(i18n.getString("error.cargando.firma", getSignatureType()), e);
        }

        try {
            return getValidationResult(signatureObject, document);
        } catch (Exception e) {

            logger.error("No se ha podido validar el objeto firma del tipo '" + getSignatureType() + "'", e);

            throw new ValidationException(i18n.getString("error.cargando.firma", getSignatureType()), e);
        }
    }

    /**
     * Devuelve el objeto ISignature correspondiente al tipo de firma que valida
     *
     * @param signature Objeto File con la firma
     * @return
     */
    protected abstract ISignature getSignatureObject(File signature) throws Exception;

    /**
     * Devuelve el objeto ISignature correspondiente al tipo de firma que valida
     *
     * @param signature Bytes de la firma
     * @return
     */
    protected abstract ISignature getSignatureObject(byte[] signature) throws Exception;

    /**
     * Devuelve el objeto ISignature correspondiente al tipo de firma que valida
     *
     * @param isSignature Objeto InputStream de un fichero de firma
     * @return
     */
    protected abstract ISignature getSignatureObject(InputStream isSignature) throws Exception;

    /**
     * Devuelve el tipo de firma. Mediante esto se obtendran los mensajes i18n en funcion del mismo
     *
     * @return
     */
    protected abstract String getSignatureType();

    /**
     * Devuelve el resultado (un objeto ValidationResult[]) correspondiente al proceso de validar
     * la firma
     *
     * @param signatureObject El objeto ISignature devuelto para el tipo firma que estamos validando
     * @return
     */
    private ValidationObject getValidationResult(ISignature signatureObject) throws Exception {

        // Each listed library failure is logged and rethrown as a plain Exception with its own
        // i18n message. Because validate wraps it again as ValidationException, that specific
        // message is found in the cause. Exceptions not listed pass through unchanged.
        logger.info("[ArangiClient.getValidationResult]::Entrada::" + signatureObject);

        ValidationResult[] validationResults;
        try {
            // ArangiUtil.getACCVCaList() is called on every validation and its result is passed to
            // isValid.
            validationResults = signatureObject.isValid(ArangiUtil.getACCVCaList());
            logger.info("[ArangiClient.getValidationResult]::Se ha validado la firma");

        } catch (HashingException e) {
            logger.error("[ArangiClient.getValidationResult]::Error obteniendo el hash del documento", e);
            throw new Exception(i18n.getString("error.hash.documento"), e);
        } catch (SignatureException e) {
            logger.error("[ArangiClient.getValidationResult]::Error tratando el objeto firma", e);
            throw new Exception(i18n.getString("error.tratando.firma"), e);
        } catch (NormalizeCertificateException e) {
            logger.error("[ArangiClient.getValidationResult]::Error normalizando el certificado", e);
            throw new Exception(i18n.getString("error.normalizando.certificado.firma"), e);
        } catch (NoDocumentToSignException e) {
            // This branch is only reached on the overload without a document. A detached signature
            // needs the overload that takes the document.
            logger.error("[ArangiClient.getValidationResult]::La firma es detached y por tanto no hay documento", e);
            throw new Exception(i18n.getString("error.validar.attached"), e);
        }

        // The stored type comes from the parsed signature object, not from this factory's
        // getSignatureType string.
        return new ValidationObject(signatureObject.getSignatureType(), validationResults, i18n);
    }

    /**
     * Devuelve el resultado (un objeto ValidationResult[]) correspondiente al proceso de validar
     * la firma
     *
     * @param signatureObject El objeto ISignature devuelto para el tipo firma que estamos validando
     * @param document        El objeto documento de la firma detached a validar
     * @return
     */
    private ValidationObject getValidationResult(ISignature signatureObject, IDocument document) throws Exception {

        logger.info("[ArangiClient.getValidationResult]::Entrada::" + Arrays.asList(signatureObject, document));

        ValidationResult[] validationResults;
        try {
            // There is no NoDocumentToSignException branch here because the document is supplied.
            // Anything else thrown passes straight to validate.
            validationResults = signatureObject.isValid(document, ArangiUtil.getACCVCaList());
            logger.info("[ArangiClient.getValidationResult]::Se ha validado la firma");

        } catch (HashingException e) {
            logger.error("[ArangiClient.getValidationResult]::Error obteniendo el hash del documento", e);
            throw new Exception(i18n.getString("error.hash.documento"), e);
        } catch (SignatureException e) {
            logger.error("[ArangiClient.getValidationResult]::Error tratando el objeto firma", e);
            throw new Exception(i18n.getString("error.tratando.firma"), e);
        } catch (NormalizeCertificateException e) {
            logger.error("[ArangiClient.getValidationResult]::Error normalizando el certificado", e);
            throw new Exception(i18n.getString("error.normalizando.certificado.firma"), e);
        }

        return new ValidationObject(signatureObject.getSignatureType(), validationResults, i18n);
    }
}
