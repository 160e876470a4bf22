package es.dalnevo.arangi.client.signature;

import es.dalnevo.arangi.base.device.DeviceManager;
import es.dalnevo.arangi.base.exception.signature.NoDocumentToSignException;
import es.dalnevo.arangi.base.exception.signature.SignatureException;
import es.dalnevo.arangi.base.signature.ISignature;
import es.dalnevo.arangi.base.signature.XAdESXLSignature;
import es.dalnevo.arangi.client.util.I18n;

import java.io.File;
import java.io.InputStream;

/**
 * PENDIENTE: Factoría de firmas XAdES-XL.
 */
public class XadesXlAttachedSignatureFactory extends XadesXlSignatureFactory {

	public XadesXlAttachedSignatureFactory(final Boolean attached, final I18n i18nParam) {
		i18n = i18nParam;
	}

	@Override
	public String sign(File toSign, DeviceManager dm, String alias, String reference)
			throws NoDocumentToSignException, SignatureException { throw new UnsupportedOperationException(); }

	@Override
	public String sign(byte[] toSign, DeviceManager dm, String alias, String reference)
			throws SignatureException { throw new UnsupportedOperationException(); }

	@Override
	public ISignature getSignatureObject(File signature) throws Exception {
		return new XAdESXLSignature(signature);
	}

	@Override
	public ISignature getSignatureObject(byte[] signature) throws Exception {
		return new XAdESXLSignature(signature);
	}

	@Override
	public ISignature getSignatureObject(InputStream signature) throws Exception {
		return new XAdESXLSignature(signature);
	}
}
