package es.dalnevo.arangi.client.validation;

import es.dalnevo.arangi.base.signature.ISignature;
import es.dalnevo.arangi.client.ValidationConstants;
import es.dalnevo.arangi.client.util.I18n;
import es.dalnevo.arangi.base.signature.PKCS7Signature;

import java.io.File;
import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * Factoria concreta para validar pkcs7
 */
public class Pkcs7ValidationFactory extends ArangiClientValidationFactory {

    /**
     * This field shadows the inherited logger, so the inherited validate methods still log under
     * ArangiClientValidationFactory.
     */
    Logger logger = Logger.getLogger(Pkcs7ValidationFactory.class);

    /**
     * Contructor base
     *
     * @param i18n
     */
    public Pkcs7ValidationFactory(I18n i18n) {
        super(i18n);
    }

    /**
     * Devuelve el objeto facade para el tipo de firma pkcs7
     *
     * @param signature El objeto File que contiene la firma
     * @return
     */
    @Override
    protected ISignature getSignatureObject(File signature) throws Exception {

        // Any exception from the PKCS7Signature constructor surfaces from validate as
        // SignatureFormatException.
        return new PKCS7Signature(signature);
    }

    /**
     * Devuelve el objeto facade para el tipo de firma pkcs7
     *
     * @param signature El byte array que contiene la firma
     * @return
     */
    @Override
    protected ISignature getSignatureObject(byte[] signature) throws Exception {

        return new PKCS7Signature(signature);
    }

    /**
     * Devuelve el objeto facade para el tipo de firma pkcs7
     *
     * @param isSignature El objetoInputStream de un fichero de firma
     * @return
     */
    @Override
    protected ISignature getSignatureObject(InputStream isSignature) throws Exception {

        return new PKCS7Signature(isSignature);
    }

    @Override
    protected String getSignatureType() {
        // This string fills {0} in the error messages. It is not the type stored in the
        // ValidationObject.
        return ValidationConstants.SIGNATURE_PKCS7;
    }
}
