package es.dalnevo.arangi.client;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Contesta desde la prueba, como lo haría el usuario, los diálogos de Swing (JOptionPane y
 * JFileChooser) que muestra el cliente, en el orden en que aparecen, y guarda lo que mostró cada
 * uno. Cuando ya no quedan respuestas pulsa el primer botón de los JOptionPane sin escribir nada
 * (en las confirmaciones del cliente, "sí, cancelar") y cancela los JFileChooser, de modo que una
 * prueba que falla no se queda esperando.
 */
final class DialogAnswerer implements AutoCloseable {

	/** Lo que mostró un diálogo: título, mensaje y opciones de la lista (vacía si no tiene) */
	record Shown(String title, String message, List<String> options) {
	}

	/** Diálogos mostrados, en orden */
	final List<Shown> shown = Collections.synchronizedList(new ArrayList<Shown>());

	private final Deque<Consumer<JComponent>> answers;
	private final Set<JComponent> answered = Collections.newSetFromMap(new IdentityHashMap<JComponent, Boolean>());
	private final Thread thread = new Thread(this::run, "DialogAnswerer");
	private volatile boolean running = true;

	/**
	 * Empieza a contestar los diálogos que se muestren.
	 * 
	 * @param answers respuestas, una por diálogo y en orden
	 */
	@SafeVarargs
	static DialogAnswerer answer(Consumer<JComponent>... answers) {
		DialogAnswerer answerer = new DialogAnswerer(answers);
		answerer.thread.setDaemon(true);
		answerer.thread.start();
		return answerer;
	}

	/** Elige en la lista la primera opción que contiene el texto (si no hay ninguna, cancela) */
	static Consumer<JComponent> choose(String text) {
		return c -> {
			JOptionPane pane = (JOptionPane) c;
			pane.setInputValue(Arrays.stream(pane.getSelectionValues()).filter(v -> v.toString().contains(text))
					.findFirst().orElse(null));
			pane.setValue(JOptionPane.OK_OPTION);
		};
	}

	/** Escribe el texto y acepta */
	static Consumer<JComponent> type(String text) {
		return c -> {
			((JOptionPane) c).setInputValue(text);
			((JOptionPane) c).setValue(JOptionPane.OK_OPTION);
		};
	}

	/** Pulsa el botón de la opción (JOptionPane.OK_OPTION, CANCEL_OPTION, ...) */
	static Consumer<JComponent> press(int option) {
		return c -> ((JOptionPane) c).setValue(option);
	}

	/** Elige el fichero en el JFileChooser */
	static Consumer<JComponent> file(File file) {
		return c -> {
			((JFileChooser) c).setSelectedFile(file);
			((JFileChooser) c).approveSelection();
		};
	}

	private DialogAnswerer(Consumer<JComponent>[] answers) {
		this.answers = new ArrayDeque<Consumer<JComponent>>(Arrays.asList(answers));
	}

	private void run() {
		while (running) {
			try {
				Thread.sleep(50);
				SwingUtilities.invokeAndWait(this::answerShowingDialogs);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private void answerShowingDialogs() {
		for (Window window : Window.getWindows()) {
			if (!(window instanceof JDialog) || !window.isShowing()) {
				continue;
			}
			JComponent component = find(window, JOptionPane.class);
			if (component == null) {
				component = find(window, JFileChooser.class);
			}
			if (component == null || !answered.add(component)) {
				continue;
			}
			if (component instanceof JOptionPane pane) {
				List<String> options = pane.getSelectionValues() == null ? List.of() 
						: Arrays.stream(pane.getSelectionValues()).map(Object::toString).toList();
				shown.add(new Shown(((JDialog) window).getTitle(), String.valueOf(pane.getMessage()), options));
			} else {
				shown.add(new Shown(((JFileChooser) component).getDialogTitle(), null, List.of()));
			}
			Consumer<JComponent> answer = answers.poll();
			if (answer != null) {
				answer.accept(component);
			} else if (component instanceof JOptionPane pane) {
				pane.setValue(0);
			} else {
				((JFileChooser) component).cancelSelection();
			}
		}
	}

	private static <T extends JComponent> T find(Component component, Class<T> type) {
		if (type.isInstance(component)) {
			return type.cast(component);
		}
		if (component instanceof Container container) {
			for (Component child : container.getComponents()) {
				T found = find(child, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Deja de contestar.
	 */
	@Override
	public void close() throws InterruptedException {
		running = false;
		thread.join();
	}
}
