package mivelia.wizard;

import java.nio.file.Path;
import java.nio.file.Paths;

/** A PKCS#12 key file and its certificate (me.p12, me.pem, subject CN=Tester) made with keytool. */
public final class Keys {
	public static final String PIN = "secret1";

	private Keys() {
	}

	/** Makes me.p12 and me.pem in dir and returns the PKCS#12 file. */
	public static Path p12(final Path dir) throws Exception {
		final String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
		final Path p12 = dir.resolve("me.p12");
		// A PKCS#12 store keeps one password, so keypass matches storepass; 3650 days keeps the
		// certificate valid through any test run.
		run(keytool, "-genkeypair", "-alias", "me", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=Tester",
				"-validity", "3650", "-storetype", "PKCS12", "-keystore", p12.toString(), "-storepass", PIN, "-keypass", PIN);
		run(keytool, "-exportcert", "-rfc", "-alias", "me", "-keystore", p12.toString(), "-storepass", PIN,
				"-file", dir.resolve("me.pem").toString());
		return p12;
	}

	private static void run(final String... cmd) throws Exception {
		// Merging stderr into stdout lets one read drain all output before waitFor, so a full pipe
		// cannot stall keytool.
		final Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		final String out = new String(p.getInputStream().readAllBytes());
		if (p.waitFor() != 0) {
			throw new IllegalStateException(String.join(" ", cmd) + ":\n" + out);
		}
	}
}
