package es.dalnevo.arangi.base.device.model;

import java.security.cert.X509Certificate;

/** PENDIENTE (stand-in) */
public class Pkcs11Device {
	public Token getToken() { throw new UnsupportedOperationException(); }
	public String getManufacturerId() { throw new UnsupportedOperationException(); }
	public String getModel() { throw new UnsupportedOperationException(); }
	public X509Certificate[] getCertificates() { throw new UnsupportedOperationException(); }
	public String[] getAliases() { throw new UnsupportedOperationException(); }
	public static class Token { public Slot getSlot() { throw new UnsupportedOperationException(); } }
	public static class Slot { public long getSlotID() { throw new UnsupportedOperationException(); } }
}
