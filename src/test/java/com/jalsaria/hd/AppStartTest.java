/*
 * Two Robolectric tests. One starts the app through UserShell and checks the main activity, its
 * application class and six named views on screen. The other scans every source file for
 * R.type.name uses and checks each one against the listed R classes and the app's resources.
 */
package com.jalsaria.hd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;

import com.jalsaria.hd.droidguard.MainActivity;
import com.jalsaria.hd.main.AppSupport;
import com.jalsaria.hd.shell.UserShell;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void launcherBringsUpTheMainScreen() throws Exception {
		UserShell user = new UserShell(System.out);
		Activity main = user.start();
		assertTrue(main instanceof MainActivity);
		assertTrue(main.getApplication() instanceof AppSupport);
		String[] shown = {"site_list", "display_windows1", "display_windows2", "display_windows3", "display_windows4", "toolbar_icon"};
		for (String id : shown) {
			View v = main.findViewById(main.getResources().getIdentifier(id, "id", main.getPackageName()));
			// A view passes only when it is shown and laid out with a width above zero; the id
			// names the failure.
			assertTrue(id, v.isShown() && v.getWidth() > 0);
		}
		user.close();
	}

	/** Each R.type.name the sources use names the resource of that type and name, under all three given R classes. */
	@Test
	public void everyResourceTheCodeUsesHasItsFixedId() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		// The lookbehind skips android.R uses, which refer to platform resources.
		Pattern use = Pattern.compile("(?<!android\\.)\\bR\\.(\\w+)\\.(\\w+)");
		String[] rClasses = {"com.jalsaria.hd.droidguard.ui.R", "com.jalsaria.hd.droidguard.R", "com.jalsaria.droidguard.R"};
		try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
			// R.java files are skipped because they define the fields rather than use them.
			for (Path f : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java") && !p.endsWith("R.java"))::iterator) {
				Matcher m = use.matcher(read(f));
				while (m.find()) {
					for (String r : rClasses) {
						Field field;
						try {
							field = Class.forName(r + "$" + m.group(1)).getField(m.group(2));
						} catch (ReflectiveOperationException e) {
							// A class or field missing from this R class is skipped, so a use is
							// checked only in the R classes where it exists.
							continue;
						}
						int id = field.getInt(null);
						// The id is turned back into its type and entry names; e.g. a use of
						// R.id.site_list must give id/site_list.
						assertEquals(f + ": " + m.group(), m.group(1) + "/" + m.group(2),
								res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id));
					}
				}
			}
		}
	}

	private static String read(Path f) throws IOException {
		return new String(Files.readAllBytes(f), "UTF-8");
	}
}
