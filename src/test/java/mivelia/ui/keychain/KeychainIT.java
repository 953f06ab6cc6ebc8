/*
 * Drives the running application's windows through a keychain's whole life, one strictly ordered
 * script in which each step acts on the tree and files the previous steps left behind. It builds
 * the tree through the manager's menus, then edits, finds, copies, cuts, pastes, drags and sorts
 * it. It saves the keychain under a passphrase, exports it, encrypts a file to one person's
 * entries and decrypts that file through separate command-line runs. It then renames and imports
 * the export, and finally starts a second JVM running Reopen against the saved file. The pick and
 * path helpers locate nodes by name prefixes, and dump renders the tree as indented text for
 * comparison against TREE.
 */
package mivelia.ui.keychain;

import static mivelia.ui.Steps.*;
import static mivelia.wizard.GuiDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import mivelia.JarRun;
import mivelia.ui.bits.PostProcInputHandling;
import mivelia.ui.wizards.KeyChooserTabPanel;
import mivelia.wizard.Keys;
import mivelia.wizard.prefs.ConfigManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A keychain made and edited in its manager, saved as .wzk and exported as XML, used by the
 * encrypt dialog's keychain tab, imported from the XML, and opened with its passphrase in a new start.
 */
class KeychainIT {
	/**
	 * ALICE holds &, < and >, so the export assertion below can check that all three come out
	 * escaped; PASS is the keychain passphrase that Reopen types again in the second JVM.
	 */
	private static final String PASS = "correct horse battery", ALICE = "alice & <pass> phrase 1", PIN = Keys.PIN;
	/**
	 * Expected dump after sorting by type, one leading space per depth; it is also compared
	 * against Reopen's output and, minus the Tester line, against the import.
	 */
	private static final String TREE = "Team\n Pals\n  Alice\n   Tester\n   Passphrase(a***1)\n"
			+ " Shop (https://shop.example)\n  carol\n Corp\n  pc1\n   bob&co\n   carol\n";

	@TempDir
	Path work;

	@Test
	void makesSavesExportsUsesImportsAndReopensKeychain() throws Exception {
		final Path wzk = work.resolve("team.wzk"), xml = work.resolve("team.xml"), p12 = Keys.p12(work);
		final Path a = write(work.resolve("a.txt"), "alpha");
		start();
		final ConfigManager cm = ConfigManager.getPreferences();
		// Preferences are set before any action, because the encrypt step later expects its report
		// right after Next with no other prompt in between.
		cm.set_prompt_for_metadata(false);
		cm.set_post_proc_inputs(PostProcInputHandling.NOTHING);
		cm.set_file_ask_output(false);

		act("keychainCreate");
		input("Keychain Name", "Team");
		final KeychainMgrDialog d = (KeychainMgrDialog) dialog("Team Keychain");
		final JTree t = find(d, KeychainTree.class, null);
		addEntry(d, t, "Add Group", "Add Group", "Friends");
		pick(t, "Friends");
		menu(d, "Add Person");
		final Window person = dialog("Enter Information");
		type(person, JTextField.class, 0, "Alice");
		click(person, "OK");
		// The next pick must wait until the person dialog has closed.
		waitFor(() -> !person.isShowing(), "the person added");
		addEntry(d, t, "Add Passphrase", "Passphrase", ALICE, "Friends", "Alice");
		pick(t, "Friends", "Alice");
		menu(d, "Add Public Certificate");
		click(dialog("Choose PKI source"), "File");
		choose("Open", work.resolve("me.pem"));
		// The certificate node, shown as Tester, appears asynchronously, so the test polls the
		// dump rather than asserting at once.
		waitFor(() -> dump(t).contains("Tester"), "the certificate added");
		addEntry(d, t, "Add Network Account", "Network", "Corp");
		addEntry(d, t, "Add Computer Account", "Computer", "pc1", "Corp");
		addEntry(d, t, "Add Username", "Username", "bob&co", "Corp", "pc1");
		pick(t);
		menu(d, "Add Website Account");
		final Window site = dialog("Enter Information");
		type(site, JTextField.class, 0, "Shop");
		type(site, JTextField.class, 1, "https://shop.example");
		click(site, "OK");
		waitFor(() -> !site.isShowing(), "the website added");
		addEntry(d, t, "Add Username", "Username", "carol", "Shop");
		addEntry(d, t, "Add Group", "Add Group", "Temp");
		pick(t, "Temp");
		menu(d, "Delete");
		pick(t, "Friends");
		menu(d, "Edit");
		input("Edit Group", "Pals");
		pick(t);
		menu(d, "Find");
		input("Find", "BOB");
		// The search text BOB selects bob&co, so the match ignores case; polling the selection
		// path shows where Find landed.
		waitFor(() -> String.valueOf(t.getSelectionPath()).equals("[Team, Corp, pc1, bob&co]"), "bob found");
		pick(t, "Shop", "carol");
		// Copy carol from Shop into pc1, then cut bob&co from pc1 and paste it into Shop, which
		// leaves carol under both parents.
		key(t, "copy");
		pick(t, "Corp", "pc1");
		key(t, "paste");
		// Matching works by prefix, so "bob" reaches bob&co.
		pick(t, "Corp", "pc1", "bob");
		key(t, "cut");
		pick(t, "Shop");
		key(t, "paste");
		waitFor(() -> dump(t).contains("Shop (https://shop.example)\n  carol\n  bob&co\n"), "bob moved to Shop: " + dump(t));
		// The real mouse drag puts bob&co back under pc1, after carol.
		drag(t, new String[] { "Shop", "bob" }, new String[] { "Corp", "pc1" });
		waitFor(() -> dump(t).contains("  pc1\n   carol\n   bob&co\n"), "bob dragged back to pc1: " + dump(t));
		menu(d, "Alphabetical");
		// Alphabetical order puts Corp before Pals and Shop under the root.
		waitFor(() -> dump(t).startsWith("Team\n Corp\n"), "sorted by name: " + dump(t));
		menu(d, "Type");
		waitFor(() -> dump(t).equals(TREE), "sorted by type");

		menu(d, "Save");
		choose("Save", wzk);
		// The save passphrase is entered on a glass-pane panel, and the second field repeats the
		// first.
		final KeyChooserTabPanel k = glass(KeyChooserTabPanel.class);
		type(k, JPasswordField.class, 0, PASS);
		type(k, JPasswordField.class, 1, PASS);
		click(k, "Add");
		click(k, "Next");
		answer("Option", "Yes");
		// Waiting on both conditions ensures the write finished and the dialog recorded it as
		// saved.
		waitFor(() -> Files.exists(wzk) && !d.isDirty(), "the keychain saved");
		menu(d, "Export");
		choose("Save", xml);
		waitFor(() -> Files.exists(xml), "the keychain exported");
		final String exported = Files.readString(xml);
		assertTrue(exported.contains("<passphrase>alice &amp; &lt;pass&gt; phrase 1</passphrase>")
				&& exported.contains("<website name=\"Shop\" url=\"https://shop.example\">"), exported);

		// the encrypt dialog's keychain tab encrypts to Alice's passphrase and certificate
		add(a);
		select(a);
		act("encrypt");
		final KeyChooserTabPanel e = glass(KeyChooserTabPanel.class);
		final JTabbedPane tabs = find(e, JTabbedPane.class, null);
		// Switching to the keychain's tab happens on the event thread, looked up by the tab title
		// Team.
		onEdt(() -> { tabs.setSelectedIndex(tabs.indexOfTab("Team")); return null; });
		final JTree kt = find(e, KeychainTree.class, null);
		pick(kt, "Pals", "Alice");
		click(e, "Add");
		// The list may not exist yet, so a lookup failure counts as not ready; a size of two means
		// the passphrase and the certificate.
		waitFor(() -> { try { return find(e, mivelia.ui.filelist.FastList.class, null).getModel().getSize() == 2; }
				catch (Exception x) { return false; } }, "Alice's two keys listed");
		click(e, "Next");
		assertTrue(report().contains("1 file encrypted successfully"));
		Files.delete(a);
		final Path wzd = work.resolve("a.txt.wzd");
		// The plaintext is deleted first, so its reappearance proves that this run decrypted it.
		final JarRun byPass = JarRun.run(work, null, "-d", "-p", ALICE, wzd.toString());
		assertEquals("alpha", Files.readString(a), byPass.toString());
		Files.delete(a);
		final JarRun byKey = JarRun.run(work, null, "-d", "-k", p12.toString(), "-P", PIN, wzd.toString());
		assertEquals("alpha", Files.readString(a), byKey.toString());

		// renaming the root renames the keychain, which frees the name for the import
		pick(t);
		// invokeLater lets the modal edit dialog open without blocking this thread, which then
		// answers it through input.
		SwingUtilities.invokeLater(() -> d.actionPerformed(new ActionEvent(t, 0, "edit")));
		input("Edit Group", "Old");
		act("keychainImport");
		choose("Open", xml);
		// The title can be Team again only because the renamed original is now called Old.
		final KeychainMgrDialog imported = (KeychainMgrDialog) dialog("Team Keychain");
		// the XML names a certificate without holding it, so the import leaves it out
		assertEquals(TREE.replace("   Tester\n", ""), dump(find(imported, KeychainTree.class, null)));
		// a name that is no XML element name still exports as XML that the import reads
		final JTree it = find(imported, KeychainTree.class, null);
		pick(it);
		SwingUtilities.invokeLater(() -> imported.actionPerformed(new ActionEvent(it, 0, "edit")));
		input("Edit Group", "Our Team");
		menu(imported, "Export");
		final Path spaced = work.resolve("our.xml");
		choose("Save", spaced);
		waitFor(() -> Files.exists(spaced), "the renamed keychain exported");
		act("keychainImport");
		choose("Open", spaced);
		// Exporting "Our Team" and importing it back gives a keychain named Our_Team.
		dialog("Our_Team Keychain");

		// a new start opens the saved keychain with its passphrase, and quitting asks about changes
		final ProcessBuilder pb = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"--add-opens", "java.base/java.io=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
				Reopen.class.getName(), wzk.toString()).redirectErrorStream(true).redirectOutput(work.resolve("reopen.txt").toFile());
		// Points this variable at a directory inside the temporary work folder for the child JVM.
		pb.environment().put("AFRL_EW_DATA", work.resolve("data").toString());
		final Process p = pb.start();
		// The run may take up to 120 seconds, and a zero exit is checked, with the captured output
		// as the failure message.
		assertTrue(p.waitFor(120, TimeUnit.SECONDS));
		final String reopened = Files.readString(work.resolve("reopen.txt"));
		assertEquals(0, p.exitValue(), reopened);
		// The markers isolate the printed tree, and the prompt text shows that quitting noticed
		// the unsaved group.
		assertTrue(reopened.contains("TREE\n" + TREE + "END") && reopened.contains("Changes have been made to Team that have not been saved"), reopened);
	}

	/** The new start: opens the keychain, prints its tree, changes it and quits. */
	static final class Reopen {
		/**
		 * Adding the group New marks the reopened keychain as changed, so the quit brings up the
		 * Unsaved Changes dialog. The main thread then sleeps for 60 seconds while that quit
		 * proceeds.
		 */
		public static void main(final String[] args) throws Exception {
			start();
			act("keychainOpen");
			choose("Open", Paths.get(args[0]));
			final KeyChooserTabPanel k = glass(KeyChooserTabPanel.class);
			type(k, JPasswordField.class, 0, PASS);
			click(k, "OK");
			final KeychainMgrDialog d = (KeychainMgrDialog) dialog("Team Keychain");
			final JTree t = find(d, KeychainTree.class, null);
			System.out.println("TREE\n" + dump(t) + "END");
			addEntry(d, t, "Add Group", "Add Group", "New");
			act("quit");
			System.out.println("ASKED " + describe(dialog("Unsaved Changes")));
			click(dialog("Unsaved Changes"), "No");
			Thread.sleep(60_000);
		}
	}

	/**
	 * An empty under array picks the root, so the entry is added at the top level.
	 */
	private static void addEntry(final KeychainMgrDialog d, final JTree t, final String item, final String title,
			final String text, final String... under) throws Exception {
		pick(t, under);
		menu(d, item);
		input(title, text);
	}

	/** Selects the node reached from the root through children whose names start with these. */
	private static void pick(final JTree t, final String... names) throws Exception {
		onEdt(() -> {
			t.setSelectionPath(path(t, names));
			return null;
		});
	}

	/**
	 * Starts from the root and, for each name, takes the first child whose text begins with it,
	 * failing the test when none does. No names gives a path holding only the root. For example,
	 * Corp then pc1 then bob yields [Team, Corp, pc1, bob&co].
	 */
	private static TreePath path(final JTree t, final String... names) {
		TreeNode n = (TreeNode) t.getModel().getRoot();
		final List<Object> p = new ArrayList<>(List.of(n));
		for (final String s : names) {
			TreeNode next = null;
			for (int i = 0; i < n.getChildCount() && next == null; i++) {
				next = n.getChildAt(i).toString().startsWith(s) ? n.getChildAt(i) : null;
			}
			assertNotNull(next, s + " under " + n);
			p.add(n = next);
		}
		return new TreePath(p.toArray());
	}

	/** The tree's node names, one a line, indented a space per level. */
	private static String dump(final JTree t) {
		final StringBuilder sb = new StringBuilder();
		dump((TreeNode) t.getModel().getRoot(), "", sb);
		return sb.toString();
	}

	private static void dump(final TreeNode n, final String indent, final StringBuilder sb) {
		// A child of pc1 is indented three spaces, e.g. "   carol".
		sb.append(indent).append(n).append('\n');
		for (int i = 0; i < n.getChildCount(); i++) {
			dump(n.getChildAt(i), indent + " ", sb);
		}
	}

	/** Runs the tree's key binding (copy, cut, paste) as its keys do. */
	private static void key(final JTree t, final String name) throws Exception {
		onEdt(() -> {
			// The action runs on the event thread, straight from the tree's action map rather than
			// through keystrokes.
			t.getActionMap().get(name).actionPerformed(new ActionEvent(t, 0, name));
			return null;
		});
	}

	/** Drags the node at one path onto the node at another with the mouse. */
	private static void drag(final JTree t, final String[] from, final String[] to) throws Exception {
		// Bounds are read on the event thread, and each point is a row's centre on screen, e.g.
		// origin (10,20) and row (0,32,60,16) give (40,60).
		final Point[] at = onEdt(() -> {
			final Point o = t.getLocationOnScreen();
			final Rectangle f = t.getPathBounds(path(t, from)), g = t.getPathBounds(path(t, to));
			return new Point[] { new Point(o.x + f.x + f.width / 2, o.y + f.y + f.height / 2),
					new Point(o.x + g.x + g.width / 2, o.y + g.y + g.height / 2) };
		});
		final Robot r = new Robot();
		// 40 ms passes between robot events.
		r.setAutoDelay(40);
		r.mouseMove(at[0].x, at[0].y);
		r.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		// Ten intermediate moves give a gradual drag; i=5 lands halfway between the two centres.
		for (int i = 1; i <= 10; i++) {
			r.mouseMove(at[0].x + (at[1].x - at[0].x) * i / 10, at[0].y + (at[1].y - at[0].y) * i / 10);
		}
		r.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
	}
}
