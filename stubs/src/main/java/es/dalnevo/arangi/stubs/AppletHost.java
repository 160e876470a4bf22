package es.dalnevo.arangi.stubs;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Stand-in (sustituto) del navegador que aloja los applets de Arangí: hace la parte del navegador
 * y nada más. Crea el applet, le da sus parámetros &lt;param&gt;, llama siempre primero a init()
 * (no hace falta ponerlo en la línea de órdenes; un init inicial sin argumentos no se repite) y
 * luego llama, en orden, a los métodos públicos indicados, como lo haría el JavaScript de una
 * página, e imprime lo que devuelve cada uno.
 * <p>
 * Uso: AppletHost &lt;clase del applet&gt; [nombre=valor ...] [método [argumento ...]] [-- método [argumento ...]] ...
 * <p>
 * Los métodos se buscan por nombre y número de argumentos. Un argumento se pasa como boolean
 * ("true"/"false") si el parámetro del método es boolean y como String en otro caso. Por la salida
 * estándar sólo sale una línea por cada método que devuelve algo (su valor, "null" si es null);
 * los métodos void no imprimen nada. Lo que el applet escribe en la consola (sus trazas) sale por
 * la salida de error.
 */
@SuppressWarnings("removal")
public class AppletHost {

	static Logger logger = Logger.getLogger(AppletHost.class);

	/** Separador de las llamadas en la línea de órdenes */
	private static final String CALL_SEPARATOR = "--";

	/**
	 * Aloja el applet y hace las llamadas de la línea de órdenes.
	 * 
	 * @param args clase del applet, parámetros nombre=valor y llamadas separadas por "--"
	 * @throws Exception no se puede crear el applet
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.err.println("Uso: AppletHost <clase del applet> [nombre=valor ...] [método [argumento ...]] [-- método [argumento ...]] ...");
			System.exit(2);
		}
		// La consola del applet va a la salida de error; por la estándar sólo salen los resultados
		PrintStream results = System.out;
		System.setOut(System.err);

		Map<String, String> parameters = new HashMap<String, String>();
		int i = 1;
		for (; i < args.length && args[i].contains("="); i++) {
			String[] parameter = args[i].split("=", 2);
			parameters.put(parameter[0], parameter[1]);
		}
		List<List<String>> calls = new ArrayList<List<String>>();
		List<String> call = new ArrayList<String>();
		for (; i < args.length; i++) {
			if (args[i].equals(CALL_SEPARATOR)) {
				calls.add(call);
				call = new ArrayList<String>();
			} else {
				call.add(args[i]);
			}
		}
		calls.add(call);
		if (calls.get(0).equals(List.of("init"))) {
			calls.remove(0);
		}

		Applet applet = (Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		applet.setStub(new HostStub(parameters));
		applet.init();
		for (List<String> methodCall : calls) {
			if (methodCall.isEmpty()) {
				continue;
			}
			String name = methodCall.get(0);
			List<String> arguments = methodCall.subList(1, methodCall.size());
			Method method = getMethod(applet.getClass(), name, arguments.size());
			logger.debug("[AppletHost.main]::Llamando a " + name + arguments);
			try {
				Object result = method.invoke(applet, toParameters(method, arguments));
				if (method.getReturnType() != void.class) {
					results.println(result);
				}
			} catch (InvocationTargetException e) {
				System.err.println("La llamada a " + name + arguments + " lanza una excepción:");
				e.getCause().printStackTrace();
				System.exit(1);
			}
		}
		// Se sale explícitamente porque los hilos de AWT del applet mantienen viva la máquina virtual
		System.exit(0);
	}

	/**
	 * @return el método público del applet con ese nombre y ese número de parámetros
	 */
	private static Method getMethod(Class<?> appletClass, String name, int parameterCount) {
		for (Method method : appletClass.getMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == parameterCount) {
				return method;
			}
		}
		throw new IllegalArgumentException("El applet " + appletClass.getName() + " no tiene un método público " 
				+ name + " con " + parameterCount + " parámetros");
	}

	/**
	 * @return los argumentos convertidos a los tipos de los parámetros del método (boolean o String)
	 */
	private static Object[] toParameters(Method method, List<String> arguments) {
		Object[] parameters = new Object[arguments.size()];
		Class<?>[] types = method.getParameterTypes();
		for (int i = 0; i < parameters.length; i++) {
			String argument = arguments.get(i);
			if (types[i] == boolean.class) {
				if (!argument.equals("true") && !argument.equals("false")) {
					throw new IllegalArgumentException("El argumento " + (i + 1) + " de " + method.getName() 
							+ " debe ser true o false: " + argument);
				}
				parameters[i] = Boolean.valueOf(argument);
			} else {
				parameters[i] = argument;
			}
		}
		return parameters;
	}

	/**
	 * Lo que el navegador da al applet: sus parámetros y, como URL de la página y del código, la
	 * carpeta de trabajo.
	 */
	private static class HostStub implements AppletStub {

		private final Map<String, String> parameters;

		HostStub(Map<String, String> parameters) {
			this.parameters = parameters;
		}

		@Override
		public boolean isActive() {
			return true;
		}

		@Override
		public URL getDocumentBase() {
			try {
				return new File(".").getAbsoluteFile().toURI().toURL();
			} catch (MalformedURLException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public URL getCodeBase() {
			return getDocumentBase();
		}

		@Override
		public String getParameter(String name) {
			return parameters.get(name);
		}

		/**
		 * @return null: no hay página con otros applets ni documentos que mostrar
		 */
		@Override
		public AppletContext getAppletContext() {
			return null;
		}

		/**
		 * No hay página en la que cambiar el tamaño del applet.
		 */
		@Override
		public void appletResize(int width, int height) {
		}
	}
}
