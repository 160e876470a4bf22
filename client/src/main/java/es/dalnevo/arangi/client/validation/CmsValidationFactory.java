/*
 * Adds CMS parsing to the shared validate flow. Each getSignatureObject overload wraps the File,
 * bytes or stream in a CMSSignature, and the base class then validates that object. The base class
 * turns a failure while building it into SignatureFormatException and a failure while validating
 * into ValidationException.
 */
package es.dalnevo.arangi.client.validation;

import es.dalnevo.arangi.base.signature.CMSSignature;
import es.dalnevo.arangi.base.signature.ISignature;
import es.dalnevo.arangi.client.ValidationConstants;
import es.dalnevo.arangi.client.util.I18n;

import java.io.File;
import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * Factoria concreta para validar cliente pkcs7 CMS
 */
public class CmsValidationFactory extends ArangiClientValidationFactory {

    Logger logger = Logger.getLogger(CmsValidationFactory.class);

    /**
     * Contructor base
     *
     * @param i18n El objeto i18n
     */
    public CmsValidationFactory(I18n i18n) {
        super(i18n);
    }

    @Override
    protected ISignature getSignatureObject(File signature) throws Exception {

        // The CMSSignature constructor runs inside validate's first try block, so anything it
        // throws reaches the caller only as SignatureFormatException.
        return new CMSSignature(signature);
    }

    @Override
    protected ISignature getSignatureObject(byte[] signature) throws Exception {

        return new CMSSignature(signature);
    }

    @Override
    protected ISignature getSignatureObject(InputStream isSignature) throws Exception {

        return new CMSSignature(isSignature);
    }

    @Override
    protected String getSignatureType() {
        // The base class puts this constant in place of {0} in the error.cargando.firma message,
        // so it names the format in user-facing errors.
        return ValidationConstants.SIGNATURE_CMS;
    }
}
