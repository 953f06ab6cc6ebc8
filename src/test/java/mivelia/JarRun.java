/*
 * Launches the jar under test in a fresh JVM from the running JDK and captures its exit code,
 * standard output and standard error as UTF-8 strings. runWith builds the command, sets the
 * environment and creates the data folder, then starts the process. It drains both output streams
 * on background threads before it writes and closes stdin, so a child that fills a pipe cannot
 * stall the wait. The result is fixed in a JarRun whose toString shows all three parts in
 * assertion messages.
 */
package mivelia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Starts the built jar in a child JVM, as its users do: {@code java -jar security.jar ARGS}, in a
 * working folder, with AFRL_EW_DATA pointing at a data folder and no display (text mode).
 */
public final class JarRun {
	public final int exit;
	public final String out;
	public final String err;

	private JarRun(int exit, String out, String err) {
		this.exit = exit;
		this.out = out;
		this.err = err;
	}

	public static Path jar() {
		// The security.jar system property overrides the default path, and a relative path
		// resolves against the test JVM's working folder, not the child's.
		return Paths.get(System.getProperty("security.jar", "target/security.jar")).toAbsolutePath();
	}

	/** Runs the jar in {@code work}, with data folder {@code work/data}, feeding {@code stdin}. */
	public static JarRun run(Path work, String stdin, String... args) throws IOException, InterruptedException {
		return runWith(work, Map.of(), stdin, args);
	}

	public static JarRun runWith(Path work, Map<String, String> env, String stdin, String... args)
			throws IOException, InterruptedException {
		final List<String> cmd = new ArrayList<>(List.of(
				Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-jar", jar().toString()));
		cmd.addAll(Arrays.asList(args));
		final ProcessBuilder pb = new ProcessBuilder(cmd).directory(work.toFile());
		// Removing DISPLAY gives the child no display even when the test machine has one.
		pb.environment().remove("DISPLAY");
		pb.environment().put("AFRL_EW_DATA", work.resolve("data").toString());
		// Caller entries go in last, so they can override AFRL_EW_DATA or any inherited variable.
		pb.environment().putAll(env);
		Files.createDirectories(work.resolve("data"));
		final Process p = pb.start();
		final CompletableFuture<String> o = drain(p.getInputStream()), e = drain(p.getErrorStream());
		if (stdin != null)
			p.getOutputStream().write(stdin.getBytes(StandardCharsets.UTF_8));
		// Stdin is closed even when nothing was fed, so the child sees end of input instead of
		// waiting for more.
		p.getOutputStream().close();
		// A child still running after 180 seconds is killed, and the run fails with the full
		// command in the message.
		if (!p.waitFor(180, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			throw new IllegalStateException("timed out: " + cmd);
		}
		// Each join waits for its drain, which ends once the exited process's pipe reaches end of
		// stream.
		return new JarRun(p.exitValue(), o.join(), e.join());
	}

	private static CompletableFuture<String> drain(InputStream in) {
		// The stream is read to its end on the common pool. A read error becomes the result text
		// instead of failing the future.
		return CompletableFuture.supplyAsync(() -> {
			try (in) {
				final ByteArrayOutputStream b = new ByteArrayOutputStream();
				in.transferTo(b);
				return b.toString(StandardCharsets.UTF_8);
			} catch (IOException x) {
				return x.toString();
			}
		});
	}

	@Override
	public String toString() {
		return "exit " + exit + "\n--- out\n" + out + "\n--- err\n" + err;
	}
}
