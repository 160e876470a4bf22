package es.dalnevo.arangi.device;

import es.dalnevo.arangi.base.device.DeviceManager;
import es.dalnevo.arangi.base.exception.device.*;
import es.dalnevo.arangi.base.device.model.Pkcs11Device;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

/** PENDIENTE (stand-in) */
public class Pkcs11Manager implements DeviceManager {
	public Pkcs11Manager(Pkcs11Device device, String pin) throws ModuleNotFoundException, IncorrectPINException, LockedPINException, OpeningDeviceException, DeviceNotFoundException, IAIKDLLNotFoundException, InitializeProviderException { }
	public static List<Pkcs11Device> getConnectedDevices() throws IAIKDLLNotFoundException { throw new UnsupportedOperationException(); }
	public String[] getAliasNamesList() throws SearchingException { throw new UnsupportedOperationException(); }
	public X509Certificate getCertificate(String alias) throws SearchingException { throw new UnsupportedOperationException(); }
	public PrivateKey getPrivateKey(String alias) throws LoadingObjectException { throw new UnsupportedOperationException(); }
	public void close() { }
}
