package mivelia.ui.smartcard;

import static mivelia.wizard.GuiDriver.*;

import java.awt.Container;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import javax.swing.JList;
import javax.swing.JPasswordField;

/**
 * A SoftHSM2 token (label card, user PIN 1234) with an RSA key pair and certificate (alias me,
 * CN=Card Holder) made with softhsm2-util and keytool, in the folder of SOFTHSM2_CONF (set for the
 * test JVM by the failsafe configuration, so the program's PKCS#11 library reads it).
 */
final class Card {
	static final String PIN = "1234";

	private Card() {
	}

	/** Makes the token afresh (before the program loads the library) and returns its certificate as PEM. */
	static Path make() throws Exception {
		final Path conf = Paths.get(System.getenv("SOFTHSM2_CONF"));
		final Path dir = conf.getParent();
		if (Files.exists(dir)) {
			try (Stream<Path> s = Files.walk(dir)) {
				for (final Path p : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) {
					Files.delete(p);
				}
			}
		}
		Files.createDirectories(dir.resolve("tokens"));
		Files.writeString(conf, "directories.tokendir = " + dir.resolve("tokens") + "\n");
		Files.writeString(dir.resolve("p11.cfg"), "name=card\nlibrary=/usr/lib/softhsm/libsofthsm2.so\n");
		run("softhsm2-util", "--init-token", "--free", "--label", "card", "--so-pin", PIN, "--pin", PIN);
		final String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
		final String[] store = { "-keystore", "NONE", "-storetype", "PKCS11", "-storepass", PIN,
				"-providerClass", "sun.security.pkcs11.SunPKCS11", "-providerArg", dir.resolve("p11.cfg").toString() };
		run(cat(new String[] { keytool, "-genkeypair", "-alias", "me", "-keyalg", "RSA", "-keysize", "2048",
				"-dname", "CN=Card Holder" }, store));
		final Path pem = dir.resolve("card.pem");
		run(cat(new String[] { keytool, "-exportcert", "-rfc", "-alias", "me", "-file", pem.toString() }, store));
		return pem;
	}

	/** Waits for the PIN dialog and answers it with pin. */
	static void pin(final String pin) throws Exception {
		final Container d = (Container) dialog("Type your PIN");
		type(d, JPasswordField.class, 0, pin);
		click(d, "Ok");
		waitGone("Type your PIN");
	}

	/** The certificate list of a smart card panel (or of the panel under root). */
	@SuppressWarnings("unchecked")
	static JList<Object> list(final Container root) throws Exception {
		return find(root, JList.class, null);
	}

	/**
	 * Counts, from now on, the card checks of the smart card panel under root that have ended
	 * (the panel tells its listeners once it has listed the card, off the event thread).
	 */
	static AtomicInteger checks(final Container root) throws Exception {
		final SmartCardPanel p = find(root, SmartCardPanel.class, null); // root itself when it is the panel
		final AtomicInteger ended = new AtomicInteger();
		onEdt(() -> {
			p.addActionListener(e -> {
				if ("access check finished".equals(e.getActionCommand())) {
					ended.incrementAndGet();
				}
			});
			return null;
		});
		return ended;
	}

	/** Waits until checks have ended and the card's alias is listed under root, and selects it. */
	static void chooseAlias(final Container root, final AtomicInteger ended, final int checks) throws Exception {
		waitFor(() -> ended.get() >= checks, checks + " card checks to end");
		final JList<Object> l = list(root);
		waitFor(() -> l.getModel().getSize() > 0, "the card's certificates to be listed");
		onEdt(() -> { l.setSelectedIndex(0); return null; });
	}

	private static String[] cat(final String[] a, final String[] b) {
		return Stream.concat(Stream.of(a), Stream.of(b)).toArray(String[]::new);
	}

	private static void run(final String... cmd) throws Exception {
		final Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		final String out = new String(p.getInputStream().readAllBytes());
		if (p.waitFor() != 0) {
			throw new IllegalStateException(String.join(" ", cmd) + ":\n" + out);
		}
	}
}
