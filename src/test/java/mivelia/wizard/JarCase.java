package mivelia.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.io.TempDir;

import mivelia.JarRun;

/** What the text-mode tests share: a work folder, and the jar run in it. */
abstract class JarCase {
	/**
	 * JUnit gives each test its own fresh folder and removes it afterwards.
	 */
	@TempDir
	Path work;

	/** Runs the jar in the work folder and checks that it exits with 0. */
	JarRun ok(String stdin, String... args) throws Exception {
		final JarRun r = JarRun.run(work, stdin, args);
		// The supplier builds the message only on failure, then showing the whole run.
		assertEquals(0, r.exit, r::toString);
		return r;
	}

	Path file(String name, String text) throws IOException {
		final Path p = work.resolve(name);
		Files.createDirectories(p.getParent());
		return Files.writeString(p, text);
	}

	String read(String name) throws IOException {
		return Files.readString(work.resolve(name));
	}
}
