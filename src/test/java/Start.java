import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.gameengine.GameEngine;
import com.ixtenix.backend.BackendStandIn;
import com.ixtenix.engine.EngineApplication;
import com.ixtenix.engine.EngineHelper;
import com.ixtenix.funnetworks.FunNetworks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

/**
 * Plays the engine's part: starts EngineHelper, lets the init steps run, calls the engine commands
 * of the file named by -Dcommands ("Object Method arg..." a line; Object is EngineHelper or a name
 * that EngineHelper hands out through get&lt;Object&gt;(); an argument is converted to its parameter's type, an
 * enum by its constant's name, a Context to the application, "null" to null, any other object named like
 * Object), prints what the engine stand-in receives and the dialog left showing,
 * and writes target/screen.png. The backend stand-in serves the run, and the grid of -Dgrid=FILE. Run: mvn -q test -Dtest=Start -Dcommands=FILE [-Dgrid=FILE]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

	@Test
	public void start() throws Exception {
		BackendStandIn backend = new BackendStandIn().start();
		FunNetworks.setBaseUrl(backend.url());
		String grid = System.getProperty("grid");
		// An empty -Dgrid counts as none.
		if (grid != null && !grid.isEmpty()) {
			backend.serveGrid(new java.io.File(grid));
		}
		EngineHelper main = Robolectric.buildActivity(EngineHelper.class).setup().get();
		// Lets the init steps posted at startup run before the first command.
		idle();
		String file = System.getProperty("commands");
		List<String> lines = file == null || file.isEmpty() ? Collections.<String>emptyList()
				: Files.readAllLines(Paths.get(file));
		for (String line : lines) {
			line = line.trim();
			// Blank lines and lines starting with # are skipped.
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			// Limit 3 keeps all arguments in the third part, e.g. "EngineHelper sendMessage a b c"
			// gives EngineHelper, sendMessage and "a b c"; a one-word line throws.
			String[] parts = line.split("\\s+", 3);
			// Any other name X is fetched by calling main.getX().
			Object target = parts[0].equals("EngineHelper") ? main
					: main.getClass().getMethod("get" + parts[0]).invoke(main);
			String[] args = parts.length > 2 ? parts[2].split("\\s+") : new String[0];
			System.out.println("> " + line + " -> " + call(target, parts[1], args));
			// Each command's posted work settles before the next command.
			idle();
		}
		for (GameEngine.Message message : GameEngine.getMessages()) {
			System.out.println("engine received: " + message);
		}
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// Only the latest dialog is reported, and only while it shows.
		if (dialog != null && dialog.isShowing()) {
			System.out.println("dialog showing: " + dialog.getClass().getName());
		}
		View root = main.getWindow().getDecorView();
		// A zero width or height would make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The target directory must already exist, as it does under Maven.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: target/screen.png");
		backend.stop();
	}

	/** Runs the main loop for about a second of real time, so background work (downloads) can finish. */
	private static void idle() throws InterruptedException {
		// 20 rounds of 50 ms make the second: 20 × 50 = 1000 ms.
		for (int i = 0; i < 20; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
	}

	private static Object call(Object target, String name, String[] args) throws Exception {
		// The first public method with that name and argument count is called; overloads with the
		// same count are not told apart by type.
		for (Method method : target.getClass().getMethods()) {
			if (!method.getName().equals(name) || method.getParameterCount() != args.length) {
				continue;
			}
			Class<?>[] types = method.getParameterTypes();
			Object[] values = new Object[args.length];
			for (int i = 0; i < args.length; i++) {
				values[i] = convert(types[i], args[i]);
			}
			return method.invoke(target, values);
		}
		// E.g. "...EngineHelper.show/2" when no method has that name and count.
		throw new NoSuchMethodException(target.getClass().getName() + "." + name + "/" + args.length);
	}

	private static Object convert(Class<?> type, String value) throws Exception {
		if (type == int.class || type == Integer.class) {
			// decode also reads hex and octal: 0x10 gives 16, 010 gives 8.
			return Integer.decode(value);
		} else if (type == long.class || type == Long.class) {
			return Long.parseLong(value);
		} else if (type == float.class || type == Float.class) {
			return Float.parseFloat(value);
		} else if (type == double.class || type == Double.class) {
			return Double.parseDouble(value);
		} else if (type == boolean.class || type == Boolean.class) {
			// Any word but true, in any case, gives false.
			return Boolean.parseBoolean(value);
		} else if (type.isEnum()) {
			// Needs the exact constant name and throws otherwise.
			return Enum.valueOf(type.asSubclass(Enum.class), value);
		} else if (Context.class.isAssignableFrom(type)) {
			// A Context parameter always gets the application, whatever the argument says.
			return RuntimeEnvironment.getApplication();
		} else if (type != String.class && value.equals("null")) {
			return null;
		} else if (type != String.class) {
			// Other objects are fetched from the running activity, like a line's first word.
			EngineHelper main = EngineApplication.nativeActivity;
			return value.equals("EngineHelper") ? main : main.getClass().getMethod("get" + value).invoke(main);
		}
		// Arguments cannot contain spaces, so a backslash-s stands for one: a\sb becomes "a b".
		return value.replace("\\s", " ");
	}
}
