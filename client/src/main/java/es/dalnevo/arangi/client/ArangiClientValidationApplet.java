/*
 * Validates an electronic signature on behalf of the page and returns the result as XML. The
 * setters store the signature, as a file or as bytes, and optionally the detached original
 * document, as a file or as bytes. validateSignature then chooses the ArangiClient overload that
 * matches what was stored and renders its result with getSignatureValidationResultXML. Any failure
 * is kept in the inherited error field and returned as a full stack trace by getError. init must
 * run before validation, because it creates client and i18n.
 */
package es.dalnevo.arangi.client;

import es.dalnevo.arangi.base.exception.signature.SignatureNotFoundException;
import es.dalnevo.arangi.base.util.Util;
import es.dalnevo.arangi.client.util.I18n;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Locale;

import org.apache.log4j.Logger;

public class ArangiClientValidationApplet extends ArangiClientApplet {

    /**
     * Hides the inherited static logger, so calls in this class log under this class's name; it
     * still writes through the root appender that the parent's static block installs.
     */
    static Logger logger = Logger.getLogger(ArangiClientValidationApplet.class);

    private static final long  serialVersionUID = 1L;

    private ArangiClient       client;

    /**
     * Used when setSignatureType is never called.
     */
    private String             signatureType    = ValidationConstants.SIGNATURE_XADES;

    /**
     * Each setter for this pair nulls the other field, so at most one of the two is set at a time.
     */
    private File               signatureFile;
    private byte[]             signatureContent;

    /**
     * Optional. When both detached fields are null, the signature is validated without a separate
     * original document.
     */
    private File               detachedFile;
    private byte[]             detachedContent;

    @Override
    public void init() {
        super.init();

        // Language & Country
        String language = this.getParameter("language");
        String country = this.getParameter("country");

        // Defaults to es/ES when the page passes no language or country parameter.
        if (language == null) language = "es";
        if (country == null) country = "ES";

        // Internacionalizacion
        this.client = new ArangiClient(language, country);
        // i18n supplies the error text thrown in validateSignature. If init has not run, client is
        // null, so validation fails inside the try and returns null with the error stored.
        this.i18n = new I18n(new Locale(language, country));
    }

    /**
     * @param signatureType
     *                Tipo de firma electrónica que debe validar (por defecto
     *                "xades").
     */
    public void setSignatureType(String signatureType) {
        this.signatureType = signatureType;
    }

    /**
     * @param filePath
     *                Ruta al fichero con la firma electrónica a validar
     */
    public void setSignatureFile(String filePath) {
        this.signatureFile = new File(filePath);
        this.signatureContent = null;
    }

    /**
     * @param content
     *                String con la firma electrónica a validar
     */
    public void setSignatureContent(String content) {
        // getBytes() encodes with the platform default charset, so non-ASCII text can give
        // different bytes on different machines.
        this.signatureContent = content.getBytes();
        this.signatureFile = null;
    }

    /**
     * @param contentB64
     *                String con la firma electrónica a validar, en Base64
     */
    public void setSignatureContentBase64(String contentB64) {
        this.signatureContent = Util.decodeBase64(contentB64);
        this.signatureFile = null;
    }

    /**
     * @param detachedFilePath
     *                Ruta al fichero con el documento original firmado.
     */
    public void setDetachedFile(String detachedFilePath) {
        this.detachedFile = new File(detachedFilePath);
        this.detachedContent = null;
    }

    /**
     * @param detachedContent
     *                String con el contenido del documento original firmado.
     */
    public void setDetachedContent(String detachedContent) {
        this.detachedFile = null;
        // Encodes with the platform default charset, as setSignatureContent does.
        this.detachedContent = detachedContent.getBytes();
    }

    /**
     * @param detachedContentB64
     *                String con el contenido del documento original firmado,
     *                en Base64.
     */
    public void setDetachedContentBase64(String detachedContentB64) {
        this.detachedFile = null;
        this.detachedContent = Util.decodeBase64(detachedContentB64);
    }

    /**
     * @return Error, en caso de que haya ocurrido. Devuelve null caso contrario.
     */
    public String getError() {
        if (this.error == null) {
            logger.debug("[ArangiClientValidationApplet.getError]::El error es nulo");
            return null;
        } else {
            logger.debug("[ArangiClientValidationApplet.getError]::El error no es nulo", this.error);
            // printStackTrace writes the exception and its whole cause chain into the string, so
            // the page gets every level rather than just the top-level message.
            final StringWriter writer = new StringWriter();
            final PrintWriter pw = new PrintWriter(writer);
            this.error.printStackTrace(pw);
            return writer.toString();
        }
    }

    /**
     * @return Validación de la firma electrónica, o null si se produce un error
     */
    public String validateSignature() {
        logger.info("[ArangiClientApplet.validateSignature]::Entrada");

        // Reset status
        this.error = null;

        // All branches, including the no-signature case, throw inside this try, so the page only
        // ever receives an XML string or null.
        try {

            // Validar un fichero:
            if (this.signatureFile != null) {
                logger.info("[ArangiClientApplet.validateSignature]::Validando una firma en fichero::" + Arrays.asList(this.signatureFile, this.signatureType));
                // Chooses among three cases: no detached document, a detached file, or detached
                // bytes. The setters keep the detached file and content exclusive, so the order of
                // these checks only matters when neither has been set.
                if (this.detachedFile == null && this.detachedContent == null) {
                    return this.client.getSignatureValidationResultXML(this.client.validateSignature(this.signatureFile, this.signatureType));
                } else if (this.detachedFile != null) {
                    return this.client.getSignatureValidationResultXML(this.client.validateSignature(this.signatureFile, this.detachedFile, this.signatureType));
                } else {
                    return this.client.getSignatureValidationResultXML(this.client.validateSignature(this.signatureFile, this.detachedContent, this.signatureType));
                }

                // Validar un contenido:
            } else if (this.signatureContent != null) {
                logger.info("[ArangiClientApplet.validateSignature]::Validando el contenido de una firma::" + Arrays.asList(this.signatureContent, this.signatureType));
                if (this.detachedFile == null && this.detachedContent == null) {
                    return this.client.getSignatureValidationResultXML(this.client.validateSignature(this.signatureContent, this.signatureType));
                } else if (this.detachedFile != null) {
                    return this.client.getSignatureValidationResultXML(this.client.validateSignature(this.signatureContent, this.detachedFile, this.signatureType));
                } else {
                    return this.client.getSignatureValidationResultXML(this.client.validateSignature(this.signatureContent, this.detachedContent, this.signatureType));
                }

                // No hay nada que validar:
            } else {
                logger.error("[ArangiClientApplet.validateSignature]::No se ha definido la firma a validar");
                // Thrown deliberately so that the catch below records it as the current error.
                throw new SignatureNotFoundException(this.i18n.getString("error.no.firma.validar"));
            }

        } catch (Throwable e) {
            logger.error("[ArangiClientApplet.validateSignature]::ERROR validando", e);
            this.error = e;
            return null;
        }
    }
}
