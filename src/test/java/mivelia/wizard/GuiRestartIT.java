/*
 * Has a child program choose restart with full logging and pick a log file. It then waits for
 * debug lines in that file and for exactly one process whose command line names it.
 */
package mivelia.wizard;

import static mivelia.wizard.GuiDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Restart with full logging ends the program and starts it again, logging everything to the chosen file. */
class GuiRestartIT {
	@TempDir
	Path work;

	@Test
	void restartsWithFullLogging() throws Exception {
		wipeData();
		final Path out = work.resolve("child.txt");
		final Path log = work.resolve("debug.log");
		// The child's exit code 0 only shows that the first run ended; the restarted run is
		// checked below.
		assertEquals(0, child(out, "restart;Restart with full logging>Choose log file;Save:=" + log), () -> GuiSmartIT.read(out));
		List<ProcessHandle> again = List.of();
		try {
			waitFor(() -> GuiSmartIT.read(log).contains("DEBUG"), "debug lines in the chosen log; output: " + GuiSmartIT.read(out));
			again = ProcessHandle.allProcesses()
					.filter(p -> p.info().commandLine().orElse("").contains(log.toString())).collect(Collectors.toList());
			assertEquals(1, again.size(), "the program running again");
		} finally {
			for (final ProcessHandle p : ProcessHandle.allProcesses()
					.filter(p -> p.info().commandLine().orElse("").contains(log.toString())).collect(Collectors.toList())) {
				p.destroy();
			}
		}
	}
}
