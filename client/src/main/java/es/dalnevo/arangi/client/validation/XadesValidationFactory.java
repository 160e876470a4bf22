/*
 * Adds XAdES parsing to the shared validate flow. Each getSignatureObject overload hands the File,
 * bytes or stream to XAdESSignature.getXAdESObject, and the base class validates the returned
 * object. The base class reports a parse failure as SignatureFormatException and a validation
 * failure as ValidationException.
 */
package es.dalnevo.arangi.client.validation;

import es.dalnevo.arangi.base.signature.ISignature;
import es.dalnevo.arangi.base.signature.XAdESSignature;
import es.dalnevo.arangi.client.ValidationConstants;
import es.dalnevo.arangi.client.util.I18n;

import java.io.File;
import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * Factoria concreta para validar clientes xades
 */
public class XadesValidationFactory extends ArangiClientValidationFactory {

    Logger logger = Logger.getLogger(XadesValidationFactory.class);

    /**
     * Contructor base
     *
     * @param i18n El objeto i18n
     */
    public XadesValidationFactory(I18n i18n) {
        super(i18n);
    }

    @Override
    protected ISignature getSignatureObject(File signature) throws Exception {

        // A static factory, not a constructor, builds the object here, so getXAdESObject decides
        // which ISignature instance the base validation receives.
        return XAdESSignature.getXAdESObject(signature);
    }

    @Override
    protected ISignature getSignatureObject(byte[] signature) throws Exception {

        return XAdESSignature.getXAdESObject(signature);
    }

    @Override
    protected ISignature getSignatureObject(InputStream isSignature) throws Exception {

        return XAdESSignature.getXAdESObject(isSignature);
    }

    @Override
    protected String getSignatureType() {
        // This constant replaces {0} in the error.cargando.firma message shown for either kind of
        // failure.
        return ValidationConstants.SIGNATURE_XADES;
    }
}
