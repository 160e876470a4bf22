package es.dalnevo.arangi.client.util;

import es.dalnevo.arangi.base.certificate.Certificate;
import es.dalnevo.arangi.base.device.model.Pkcs11Device;

/**
 * Clase para albergar el alias, proveedor y dispositivo PKCS#11 de un certificado
 */
public class DeviceAndAlias {

    /**
     * Plain mutable holder. The fields are package-private and all have setters, so any value can
     * change after construction.
     */
    String keystoreType;
    String alias;
    Pkcs11Device pkcs11Device;
    Certificate certificate;
    String pin;

    public DeviceAndAlias(String keystoreType, String alias, Pkcs11Device pkcs11Device, Certificate certificate, String pin) {
        this.keystoreType = keystoreType;
        this.alias = alias;
        this.pkcs11Device = pkcs11Device;
        this.certificate = certificate;

        // All five values are stored exactly as passed. None is checked for null, and the
        // references are kept rather than copied.
        this.pin = pin;
    }

    public String getKeystoreType() {
        return keystoreType;
    }

    public void setKeystoreType(String keystoreType) {
        this.keystoreType = keystoreType;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /**
     * Obtiene el dispositivo PKCS#11 al que pertenece el certificado
     *
     * @return
     */
    public Pkcs11Device getPkcs11Device() {
        return pkcs11Device;
    }

    /**
     * Establece el dispositivo PKCS#11 al que pertenece el certificado
     *
     * @param pkcs11Device
     */
    public void setPkcs11Device(Pkcs11Device pkcs11Device) {
        this.pkcs11Device = pkcs11Device;
    }

    public Certificate getCertificate() {
        return certificate;
    }

    public void setCertificate(Certificate certificate) {
        this.certificate = certificate;
    }

    /**
     * @return the pin
     */
    public String getPin() {
        return pin;
    }

    /**
     * @param pin the pin to set
     */
    public void setPin(String pin) {
        this.pin = pin;
    }

}
