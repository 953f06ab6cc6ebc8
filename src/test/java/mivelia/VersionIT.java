/*
 * Runs the jar with --version and no input. It expects a zero exit and output containing Security
 * and Version 3.5.3, and a failure prints the whole run.
 */
package mivelia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VersionIT {
	@TempDir
	Path work;

	@Test
	void versionPrintsTheManifestTitleAndVersion() throws Exception {
		final JarRun r = JarRun.run(work, null, "--version");
		assertEquals(0, r.exit, r::toString);
		assertTrue(r.out.contains("Security") && r.out.contains("Version 3.5.3"), r::toString);
	}
}
