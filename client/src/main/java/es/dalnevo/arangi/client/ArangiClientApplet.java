package es.dalnevo.arangi.client;

import es.dalnevo.arangi.base.ArangiObject;
import es.dalnevo.arangi.base.util.Util;
import es.dalnevo.arangi.client.util.I18n;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.security.Policy;

import javax.swing.JApplet;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.UIManager;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class ArangiClientApplet extends JApplet {

	private static final long serialVersionUID = 1L;

	// Logger
	protected static Logger logger = Logger.getLogger(ArangiClientSignatureApplet.class);

	protected I18n i18n;
	protected Throwable error;

	/** Path actual para guardar ficheros. */
	File currentSaveDirectory;

	/** Path actual para seleccionar ficheros. */
	File currentGetPathDirectory;

	/*
	 * Static Initialization
	 */
	static {

		// Cargar la política de seguridad incluida en el applet
		System.out.println("Modificando el policy");
		String policyPath = getPolicyPath();
		if (policyPath != null) {
			System.setProperty("java.security.policy", policyPath);
		}
		Policy.getPolicy().refresh();

		// Log4j init
		System.setProperty("log4j.defaultInitOverride", "true");

		// Create console appender and add layout
		ConsoleAppender appender = new ConsoleAppender();
		appender.setWriter(new PrintWriter(System.out));
		appender.setThreshold(Level.DEBUG);

		String pattern = "[%d{dd-MM-yyyy HH:mm:ss}] %m%n";
		PatternLayout layout = new PatternLayout();
		layout.setConversionPattern(pattern);

		appender.setLayout(layout);

		// Add it to root logger and set root logger level
		Logger.getRootLogger().addAppender(appender);
		Logger.getRootLogger().setLevel(Level.DEBUG);

		// Remove appenders from our logger and use the new appender
		logger = Logger.getLogger(ArangiClientApplet.class);
		logger.removeAllAppenders();
		logger.addAppender(appender);
		logger.debug("Log listo");

		// Look&feel
		String lookandfeel = UIManager.getSystemLookAndFeelClassName();
		try {
			UIManager.setLookAndFeel(lookandfeel);
			logger.debug("Establecido el skin '" + lookandfeel + "'");
		} catch (Throwable e) {
			logger.info("No se ha podido establecer el skin '" + lookandfeel + "'", e);
		}
		JDialog.setDefaultLookAndFeelDecorated(true);
		JFrame.setDefaultLookAndFeelDecorated(true);

	}

	/**
	 * Extrae la politica de seguridad a un fichero temporal y devuelve el path
	 * 
	 * @return Path del fichero de política, o null si no se ha podido guardar
	 */
	private static String getPolicyPath() {
		InputStream is = ArangiClient.class.getClassLoader().getResourceAsStream("java.policy");

		// Extraer la política a fichero temporal
		try {
			File file = ArangiObject.saveToArangiTemporalFolder(is, "java.policy");
			return file.getAbsolutePath();
		} catch (IOException e) {
			logger.info("[getPolicyPath]::No se ha podido guardar el fichero de política", e);
			return null;
		}

	}

	public boolean save(String documentB64) {

		logger.info("[ArangiClientSignatureApplet.save]::Entrada");

		error = null;

		JFileChooser jfc = new JFileChooser(currentSaveDirectory);
		jfc.setDialogTitle(i18n.getString("titulo.elegir.path.guardar"));
		int ret = jfc.showSaveDialog(null);
		if (ret == JFileChooser.APPROVE_OPTION) {
			String path = jfc.getSelectedFile().getAbsolutePath();
			logger.debug("[ArangiClientSignatureApplet.save]::Se guardará en: " + path);
			File file = new File(path);
			try {
				Util.saveFile(file, Util.decodeBase64(documentB64));
				logger.info("[ArangiClientSignatureApplet.save]::Documento guardado en " + file);
				currentSaveDirectory = file.getParentFile();
				return true;
			} catch (IOException e) {
				logger.error("[ArangiClientSignatureApplet.save]::ERROR guardando", e);
				error = e;
				return false;
			}
		} else {
			logger.info("[ArangiClientSignatureApplet.save]::El usuario no elige un path donde guardar la firma");
			return false;
		}

	}
}
