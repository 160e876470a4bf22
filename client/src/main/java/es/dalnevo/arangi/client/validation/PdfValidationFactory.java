/*
 * Adds PDF parsing to the shared validate flow. Each getSignatureObject overload hands the File,
 * bytes or stream to BasePDFSignature.getPDFObject, and the base class validates the returned
 * object. The base class reports a parse failure as SignatureFormatException and a validation
 * failure as ValidationException.
 */
package es.dalnevo.arangi.client.validation;

import es.dalnevo.arangi.base.signature.BasePDFSignature;
import es.dalnevo.arangi.base.signature.ISignature;
import es.dalnevo.arangi.client.ValidationConstants;
import es.dalnevo.arangi.client.util.I18n;

import java.io.File;
import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * Factoria concreta para validar clientes pdf
 */
public class PdfValidationFactory extends ArangiClientValidationFactory {

    Logger logger = Logger.getLogger(PdfValidationFactory.class);

    /**
     * Contructor base
     *
     * @param i18n El objeto i18n
     */
    public PdfValidationFactory(I18n i18n) {
        super(i18n);
    }

    @Override
    protected ISignature getSignatureObject(File signature) throws Exception {

        // A static factory, not a constructor, builds the object here, so getPDFObject decides
        // which ISignature implementation the base validation receives.
        return BasePDFSignature.getPDFObject(signature);
    }

    @Override
    protected ISignature getSignatureObject(byte[] signature) throws Exception {

        return BasePDFSignature.getPDFObject(signature);
    }

    @Override
    protected ISignature getSignatureObject(InputStream isSignature) throws Exception {

        return BasePDFSignature.getPDFObject(isSignature);
    }

    @Override
    protected String getSignatureType() {
        // This constant replaces {0} in the error.cargando.firma message shown for either kind of
        // failure.
        return ValidationConstants.SIGNATURE_PDF;
    }
}
