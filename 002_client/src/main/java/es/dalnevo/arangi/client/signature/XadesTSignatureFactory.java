package es.dalnevo.arangi.client.signature;

import es.dalnevo.arangi.base.certificate.Certificate;
import es.dalnevo.arangi.base.device.DeviceManager;
import es.dalnevo.arangi.base.exception.signature.SignatureException;
import es.dalnevo.arangi.base.exception.signature.SignatureNotFoundException;
import es.dalnevo.arangi.client.util.I18n;

import java.io.File;

/**
 * PENDIENTE: cofirma y contrafirma XAdES-T.
 */
public abstract class XadesTSignatureFactory extends BaseSignatureFactory {

	protected I18n i18n;

	@Override
	public String coSign(File fSignature, File fDocument, DeviceManager dm, String alias, String reference)
			throws SignatureException, SignatureNotFoundException { throw new UnsupportedOperationException(); }

	@Override
	public String coSign(byte[] bSignature, byte[] bDocument, DeviceManager dm, String alias, String reference)
			throws SignatureException { throw new UnsupportedOperationException(); }

	@Override
	public String counterSign(File signatureFile, DeviceManager dm, String alias, Certificate certificate)
			throws SignatureException { throw new UnsupportedOperationException(); }

	@Override
	public String counterSign(byte[] signature, DeviceManager dm, String alias, Certificate certificate)
			throws SignatureException { throw new UnsupportedOperationException(); }
}
