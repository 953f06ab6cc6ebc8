/*
 * Runs the jar in text mode as a child process in the temporary folder (work, from JarCase), and
 * checks files on disk, exit codes and output. Successful runs go through ok, whose first argument
 * is the text given to a prompt. Runs expected to fail call JarRun.run directly and assert the
 * exit code: 2 for a wrong passphrase, key password or output clash, and 3 for missing inputs or
 * an unknown option. Within a test, later runs read the outputs of earlier ones.
 */
package mivelia.wizard;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import mivelia.JarRun;

/** Text-mode jobs of the jar that encrypt, decrypt, archive and expand, with their error paths. */
class CommandLineModeIT extends JarCase {
	@Test
	void passphraseRoundTripsFromOptionFileAndPrompt() throws Exception {
		file("a.txt", "alpha");
		file("b.txt", "bravo");
		// The padding and newline are trimmed, so the later decryption with "from-file" works.
		file("pf", "  from-file  \n");
		Files.createDirectories(work.resolve("out"));
		// several files, compressed, with -p; decrypted into -t DIR
		ok(null, "-e", "-c", "-p", "secret", "a.txt", "b.txt");
		// With several inputs, -t names a folder and each output keeps its input's name.
		ok(null, "-d", "-p", "secret", "-t", "out", "a.txt.wzd", "b.txt.wzd");
		assertEquals("alpha", read("out/a.txt"));
		assertEquals("bravo", read("out/b.txt"));
		// --pass-file (trimmed), then -o overwrites the earlier output
		ok(null, "-e", "-o", "--pass-file=pf", "a.txt");
		// -o is needed because out/a.txt already exists from the first decryption.
		ok(null, "-d", "-o", "-p", "from-file", "-t", "out", "a.txt.wzd");
		assertEquals("alpha", read("out/a.txt"));
		// typed at the prompt: no console, so the passphrase is read from stdin (twice to encrypt)
		ok("typed\ntyped\n", "-e", "-o", "b.txt");
		// With one input, -t names the output file itself.
		final JarRun r = ok("typed\n", "-d", "-t", "typed.txt", "b.txt.wzd");
		assertTrue(r.out.contains("File(s) decrypted successfully."), r::toString);
		assertEquals("bravo", read("typed.txt"));
	}

	@Test
	void certificateEncryptsAndKeyStoreDecrypts() throws Exception {
		file("c.txt", "charlie");
		Keys.p12(work);
		ok(null, "-e", "-k", "me.pem", "c.txt");
		ok(null, "-d", "-k", "me.p12", "-P", Keys.PIN, "-t", "c.out", "c.txt.wzd");
		assertEquals("charlie", read("c.out"));
		final JarRun bad = JarRun.run(work, null, "-d", "-k", "me.p12", "-P", "wrong", "-t", "c.bad", "c.txt.wzd");
		// A wrong key store password exits 2 and leaves no output behind.
		assertEquals(2, bad.exit, bad::toString);
		assertFalse(Files.exists(work.resolve("c.bad")));
	}

	@Test
	void metadataGoesInWithEncryptionAndOutWithDecryption() throws Exception {
		file("m.txt", "mike");
		// Metadata given as {T:...; A:...} comes back in the -m output file as Title= and Author=
		// lines.
		ok(null, "-e", "-p", "s", "--strict-fips", "-m", "{T:My Title; A:Me}", "m.txt");
		ok(null, "-d", "-p", "s", "-m", "meta.out", "-t", "m.out", "m.txt.wzd");
		final String meta = read("meta.out");
		assertTrue(meta.contains("Title=My Title") && meta.contains("Author=Me"), meta);
		assertEquals("mike", read("m.out"));
	}

	@Test
	void deleteInputsErasesSecurelyOnlyWhenAsked() throws Exception {
		// a hard link keeps the contents visible after the input is gone
		file("on.txt", "secure-on");
		file("off.txt", "secure-off");
		// A hard link shares the file's contents, so after the input's name is deleted the link
		// shows whether its bytes were overwritten.
		Files.createLink(work.resolve("on.link"), work.resolve("on.txt"));
		Files.createLink(work.resolve("off.link"), work.resolve("off.txt"));
		ok(null, "-e", "-p", "s", "-D", "-ron", "on.txt");
		ok(null, "-e", "-p", "s", "-D", "--secure-delete=off", "off.txt");
		assertFalse(Files.exists(work.resolve("on.txt")) || Files.exists(work.resolve("off.txt")));
		// ISO-8859-1 maps every byte to a character, so overwritten bytes are compared without
		// decoding errors.
		assertNotEquals("secure-on", new String(Files.readAllBytes(work.resolve("on.link")), StandardCharsets.ISO_8859_1));
		assertEquals("secure-off", read("off.link"));
		ok(null, "-d", "-p", "s", "on.txt.wzd");
		assertEquals("secure-on", read("on.txt"));
	}

	@Test
	void randomPassphrasePerFileDecryptsEachFile() throws Exception {
		file("g1.txt", "golf-1");
		file("g2.txt", "golf-2");
		// every file gets the common -p passphrase as well as its own random one
		ok(null, "-e", "-g", "pw.txt", "-p", "common", "g1.txt", "g2.txt");
		final List<String> lines = Files.readAllLines(work.resolve("pw.txt"));
		assertEquals(2, lines.size(), lines::toString);
		for (String line : lines) {
			final String[] pw = line.split("\t");
			ok(null, "-d", "-p", pw[0], "-t", pw[1] + ".out", pw[1] + ".wzd");
			assertEquals(read(pw[1]), read(pw[1] + ".out"));
			// The same file also opens with the common -p passphrase.
			ok(null, "-d", "-p", "common", "-t", pw[1] + ".c", pw[1] + ".wzd");
			assertEquals(read(pw[1]), read(pw[1] + ".c"));
		}
	}

	@Test
	void keySizeOptionSetsTheCipherThatDiagReports() throws Exception {
		file("k.txt", "kilo");
		ok(null, "-e", "-p", "s", "-K", "128", "k.txt");
		// --file reports on the encrypted file without decrypting it, including its format and
		// cipher.
		final JarRun r = ok(null, "--file", "k.txt.wzd");
		assertTrue(r.out.contains("WZD") && r.out.contains("AES-128"), r::toString);
	}

	@Test
	void archiveOfFilesAndFolderExpandsWithItsTree() throws Exception {
		file("top.txt", "top");
		file("tree/t1.txt", "one");
		file("tree/sub/deep/t2.txt", "two");
		ok(null, "-abk", "-p", "s", "top.txt", "tree");
		// The archive name bk.wza follows from -abk; -xex then expands it into the ex folder.
		assertTrue(Files.exists(work.resolve("bk.wza")));
		ok(null, "-xex", "-p", "s", "bk.wza");
		// again over the folders now there, overwriting the files
		ok(null, "-xex", "-o", "-p", "s", "bk.wza");
		assertEquals("top", read("ex/top.txt"));
		assertEquals("one", read("ex/tree/t1.txt"));
		assertEquals("two", read("ex/tree/sub/deep/t2.txt"));
	}

	@Test
	void spoiledMacIsKeptOnlyWhenIgnored() throws Exception {
		final byte[] data = new byte[5000];
		// Seed 17 makes the 5000 bytes the same on every run, so the ignored-error output can be
		// compared with them.
		new java.util.Random(17).nextBytes(data);
		Files.write(work.resolve("big.bin"), data);
		ok(null, "-e", "-p", "s", "big.bin");
		final byte[] wzd = Files.readAllBytes(work.resolve("big.bin.wzd"));
		// Flipping the low bit of the last byte spoils the file's tail while the rest still
		// decrypts.
		wzd[wzd.length - 1] ^= 1;
		Files.write(work.resolve("bad.wzd"), wzd);
		// With delete the run fails and del.bin is removed; with ignore the output is kept and
		// equals the original bytes.
		final JarRun del = JarRun.run(work, null, "-d", "-p", "s", "--hmac-e17=delete", "-t", "del.bin", "bad.wzd");
		assertNotEquals(0, del.exit, del::toString);
		assertFalse(Files.exists(work.resolve("del.bin")));
		final JarRun ign = ok(null, "-d", "-p", "s", "--hmac-e17=ignore", "-t", "ign.bin", "bad.wzd");
		assertTrue(ign.out.contains("error 17 ignored"), ign::toString);
		assertArrayEquals(data, Files.readAllBytes(work.resolve("ign.bin")));
	}

	@Test
	void failuresExitNonZeroWithAMessage() throws Exception {
		file("w.txt", "whiskey");
		ok(null, "-e", "-p", "right", "w.txt");
		final JarRun wrong = JarRun.run(work, null, "-d", "-p", "wrong", "-t", "w.out", "w.txt.wzd");
		assertEquals(2, wrong.exit, wrong::toString);
		assertTrue(wrong.out.contains("Invalid passphrase"), wrong::toString);
		assertFalse(Files.exists(work.resolve("w.out")));
		// Without -v, the error output suggests adding --verbose.
		assertTrue(wrong.err.contains("adding '--verbose'"), wrong::toString);
		// with -v the hint to add --verbose is not given
		final JarRun verbose = JarRun.run(work, null, "-v", "-d", "-p", "wrong", "-t", "w.out", "w.txt.wzd");
		assertEquals(2, verbose.exit, verbose::toString);
		assertFalse(verbose.err.contains("adding '--verbose'"), verbose::toString);
		// --nofaildelete leaves the failed output behind
		assertEquals(2, JarRun.run(work, null, "--nofaildelete", "-d", "-p", "wrong", "-t", "w.out", "w.txt.wzd").exit);
		// The two earlier failed runs left no w.out, so it exists only because of --nofaildelete.
		assertTrue(Files.exists(work.resolve("w.out")));

		final JarRun missing = JarRun.run(work, null, "-e", "-p", "s", "nosuch.txt");
		assertEquals(3, missing.exit, missing::toString);
		assertTrue(missing.out.contains("nosuch.txt") && missing.out.contains("No input files given"), missing::toString);

		final JarRun bogus = JarRun.run(work, null, "-e", "--bogus", "w.txt");
		assertEquals(3, bogus.exit, bogus::toString);
		assertTrue(bogus.err.contains("'--bogus'") && bogus.err.contains("Usage:"), bogus::toString);
	}

	@Test
	void outputCheckFailsWhicheverInputClashes() throws Exception {
		// the second input's output would be the first input: the check stops before writing anything
		file("x.txt", "x-ray");
		ok(null, "-e", "-p", "s", "x.txt");
		// x.txt.wzd would become x.txt.wzd.wzd, and x.txt would become x.txt.wzd, which is the
		// first input. The clash exits 2 before anything is written, so even the first output is
		// absent.
		final JarRun r = JarRun.run(work, null, "-e", "-p", "s", "x.txt.wzd", "x.txt");
		assertEquals(2, r.exit, r::toString);
		assertFalse(Files.exists(work.resolve("x.txt.wzd.wzd")), r::toString);
	}

	@Test
	void childJvmForExtraLibrariesWorksInTheCallersFolder() throws Exception {
		// config/extraLibs.txt on the class path makes the GUI start in a child JVM
		file("xl/config/extraLibs.txt", "res/dictionary.txt\n");
		file("in.txt", "india");
		// The xl folder comes before the jar on the class path, so config/extraLibs.txt is found
		// there, and the working directory is work.
		final ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", work.resolve("xl") + java.io.File.pathSeparator + JarRun.jar(), "mivelia.Launch",
				"--usermode=gui", "--list-inputs", "in.txt").directory(work.toFile());
		// The child runs without a display variable, and the data folder is set under work.
		pb.environment().remove("DISPLAY");
		pb.environment().put("AFRL_EW_DATA", work.resolve("data").toString());
		final Process p = pb.start();
		final String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		final String err = new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, p.waitFor(), err);
		// Only the relative input name is printed, which shows in.txt was resolved in the caller's
		// folder.
		assertEquals("in.txt", out.strip(), err);
	}
}
