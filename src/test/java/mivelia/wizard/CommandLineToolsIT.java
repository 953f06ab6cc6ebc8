/*
 * Runs the jar as a separate process through JarRun for its text-mode tools, and checks what each
 * run prints to standard output or standard error, its exit value and the files it leaves in work.
 * Each test first writes its inputs into work, then runs the jar one or more times and compares
 * the output with fixed text, so changes to help wording, hash formatting or list order will break
 * these checks. Runs that must end with a given nonzero exit use JarRun.run directly, so that exit
 * value can be asserted.
 */
package mivelia.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import mivelia.JarRun;

/** Text-mode jobs of the jar besides the transforms: help, information, hashes, inputs, passphrases,
    platform script, secure delete, logging and ADDFLAGS. */
class CommandLineToolsIT extends JarCase {
	@Test
	void helpFormsPrintTheirTextAndExit() throws Exception {
		final JarRun help = ok(null, "--help");
		assertTrue(help.out.contains("Usage:") && help.out.contains("--encrypt"), help::toString);
		// Verbose help is only required to be longer than the plain help, not to match any
		// particular text.
		assertTrue(ok(null, "-v", "--help").out.length() > help.out.length());
		assertTrue(ok(null, "--help-explain").out.contains("The exit value will be 0"));
		assertTrue(ok(null, "--match=help").out.contains("SYN:PAT[:DIR]"));
		assertTrue(ok(null, "--meta={help}").out.contains("T    Title"));
		assertTrue(ok(null, "--secure-delete=help").out.contains("excl   Exclusive action"));
		assertTrue(ok(null, "--hash=help").out.contains("TYPE can be"));
		assertTrue(ok(null, "--run-platform=help").out.contains("genscript:FILE"));
		// -L? prints its help to standard error and ends with exit value 5, so it goes through
		// JarRun.run, where the exit value can be checked.
		final JarRun logHelp = JarRun.run(work, null, "-L?");
		assertEquals(5, logHelp.exit, logHelp::toString);
		assertTrue(logHelp.err.contains("controls") && logHelp.err.contains("f:file"), logHelp::toString);
		final JarRun info = ok(null, "--sys-info");
		// The data path shown must be work/data, the same folder whose config-ew subfolder the
		// ADDFLAGS test writes into.
		assertTrue(info.out.contains("== Encryption Wizard ==") && info.out.contains("Data Path: " + work.resolve("data")), info::toString);
		assertTrue(ok(null, "--cryptotest").out.contains("Probe for AES capabilities"));
	}

	@Test
	void hashesForSeveralAlgorithmsAndFilesInTheAskedFormat() throws Exception {
		file("h.txt", "abc");
		// An empty file checks that zero-length input still gets a digest line for each algorithm.
		file("e.txt", "");
		final JarRun r = ok(null, "-Hmd5", "-Hsha256", "h.txt", "e.txt");
		// Lines are grouped by file in argument order and, within each file, follow the order of
		// the -H options; without -v a line is only the name and lowercase hex.
		assertEquals(List.of(
				"h.txt: 900150983cd24fb0d6963f7d28e17f72",
				"h.txt: ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
				"e.txt: d41d8cd98f00b204e9800998ecf8427e",
				"e.txt: e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855"), r.out.lines().toList());
		// -v adds the algorithm in brackets; upper case plus the ':' separator turns the digest
		// into colon-separated byte pairs.
		assertEquals("h.txt [MD5]: 90:01:50:98:3C:D2:4F:B0:D6:96:3F:7D:28:E1:7F:72",
				ok(null, "-Hmd5", "--hash-case=upper", "--hash-sep=:", "-v", "h.txt").out.strip());
		// With -vv the given name is replaced by the real absolute path; toRealPath keeps the
		// comparison right when the temp folder sits behind a symlink.
		assertEquals(work.resolve("h.txt").toRealPath() + " [MD5]: 900150983cd24fb0d6963f7d28e17f72",
				ok(null, "-Hmd5", "-vv", "h.txt").out.strip());
	}

	@Test
	void listInputsExpandsMatchesAndArgfiles() throws Exception {
		file("tree/t1.txt", "1");
		file("tree/sub/t2.txt", "2");
		file("tree/sub/t3.dat", "3");
		file("args", "tree/t1.txt tree/sub/t3.dat");
		// The walk order is not fixed, so the lines are sorted first; ** reaches into tree/sub, so
		// both .txt files are listed and t3.dat is not.
		assertEquals(List.of("tree/sub/t2.txt", "tree/t1.txt"),
				ok(null, "--list-inputs", "-M", "glob:**.txt:tree").out.lines().sorted().toList());
		assertEquals(List.of("tree/sub/t3.dat"), ok(null, "--list-inputs", "-M", "regex:.*\\.dat:tree").out.lines().toList());
		// The list goes to list.out, and the @args file expands into its two paths, kept in their
		// order.
		ok(null, "--list-inputs=list.out", "@args");
		assertEquals(List.of("tree/t1.txt", "tree/sub/t3.dat"), Files.readAllLines(work.resolve("list.out")));
	}

	@Test
	void generatedPassphrasesFollowTheirRules() throws Exception {
		assertEquals(3, ok(null, "-G3").out.lines().count());
		// The five numbers are a length and four minimum counts, checked below against uppercase,
		// lowercase, digits and other characters.
		final List<String> pws = ok(null, "-G5", "--genpass-param={20,3,3,2,2}").out.lines().toList();
		assertEquals(5, pws.size(), pws::toString);
		for (String pw : pws) {
			assertEquals(20, pw.length(), pw);
			assertTrue(pw.chars().filter(Character::isUpperCase).count() >= 3, pw);
			assertTrue(pw.chars().filter(Character::isLowerCase).count() >= 3, pw);
			assertTrue(pw.chars().filter(Character::isDigit).count() >= 2, pw);
			assertTrue(pw.chars().filter(c -> !Character.isLetterOrDigit(c)).count() >= 2, pw);
		}
		// -S: at least TOTAL characters, none of the look-alikes, only the plainest specials
		final List<String> safe = ok(null, "-G3", "-S20").out.lines().toList();
		assertEquals(3, safe.size(), safe::toString);
		assertTrue(safe.stream().allMatch(pw -> pw.length() >= 20 && pw.matches("[^olOI10]*[%_+:~@*$][^olOI10]*")
				&& pw.replaceAll("[A-Za-z0-9%_+:~@*$]", "").isEmpty()), safe::toString);
		final JarRun none = ok(null, "-G4", "--genpass-param={12,2,2,0,1}");
		// With a zero in the fourth place, every passphrase must hold only letters and digits.
		assertTrue(none.out.lines().allMatch(pw -> pw.length() == 12 && pw.chars().allMatch(Character::isLetterOrDigit)), none::toString);
	}

	@Test
	void generatedWrapperScriptStartsTheJar() throws Exception {
		ok(null, "--run-platform=genscript:" + work.resolve("ew.sh"));
		file("h.txt", "abc");
		// The script is run by bash from work, and must pass its arguments on to the jar and end
		// with exit value 0.
		final Process p = new ProcessBuilder("bash", work.resolve("ew.sh").toString(), "-Hmd5", "h.txt")
				.directory(work.toFile()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		assertEquals("h.txt: 900150983cd24fb0d6963f7d28e17f72", new String(p.getInputStream().readAllBytes()).strip());
		assertEquals(0, p.waitFor());
	}

	@Test
	void exclusiveSecureDeleteOverwritesThenDeletes() throws Exception {
		file("s.txt", "sierra-secret");
		// A hard link shares the file's data, so it shows what was left on disk after the name
		// s.txt is removed.
		Files.createLink(work.resolve("s.link"), work.resolve("s.txt"));
		final JarRun r = ok(null, "--secure-delete=excl", "-v", "s.txt");
		assertTrue(r.out.contains("100.0%... done"), r::toString);
		assertFalse(Files.exists(work.resolve("s.txt")));
		final byte[] left = Files.readAllBytes(work.resolve("s.link"));
		// The link still holds 13 bytes, the length of "sierra-secret", but different content, so
		// the data was overwritten in place.
		assertEquals(13, left.length);
		assertNotEquals("sierra-secret", new String(left, java.nio.charset.StandardCharsets.ISO_8859_1));
		// a folder cannot be erased: the exit code is EXIT.SECDELETE
		Files.createDirectories(work.resolve("folder"));
		assertEquals(7, JarRun.run(work, null, "--secure-delete=excl", "folder").exit);
	}

	@Test
	void logFileQuietAndAddflags() throws Exception {
		file("h.txt", "abc");
		ok(null, "-Lf:run.log", "-Hmd5", "h.txt");
		assertTrue(read("run.log").contains("INIT; command"));
		// Decrypting a missing file under -q must end with exit value 3 and print nothing to
		// standard output.
		final JarRun quiet = JarRun.run(work, null, "-q", "-d", "-p", "x", "missing.wzd");
		assertEquals(3, quiet.exit, quiet::toString);
		assertEquals("", quiet.out);
		// the configuration folder is AFRL_EW_DATA/config-ew; ADDFLAGS adds one argument a line, once
		final Path addflags = file("data/config-ew/ADDFLAGS", "-Hmd5\n");
		// No -H is given here, so the MD5 line can only come from the ADDFLAGS file; the file is
		// gone after the run, so it applies to one run only.
		assertEquals("h.txt: 900150983cd24fb0d6963f7d28e17f72", ok(null, "h.txt").out.strip());
		assertFalse(Files.exists(addflags));
	}
}
