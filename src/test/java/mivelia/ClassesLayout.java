package mivelia;

import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Run from class files, the program accepts its class folder only when a "config" folder sits
 * beside it (Self.getJarInfo); unit tests link the built one there before touching the program.
 */
public final class ClassesLayout {
	private ClassesLayout() {
	}

	public static void prepare() throws Exception {
		// Looks up Self without initializing it, so none of its static code runs before the link
		// below exists.
		final Path classes = Path.of(Class.forName("mivelia.Self", false, ClassesLayout.class.getClassLoader())
				.getProtectionDomain().getCodeSource().getLocation().toURI());
		final Path config = classes.resolveSibling("config");
		if (!Files.isDirectory(config)) {
			try {
				// The link points at the config folder copied into the built class folder.
				Files.createSymbolicLink(config, classes.resolve("config"));
			} catch (FileAlreadyExistsException e) {
				// made meanwhile
			}
		}
	}
}
