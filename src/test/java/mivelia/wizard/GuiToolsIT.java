package mivelia.wizard;

import static mivelia.wizard.GuiDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import mivelia.ui.HashingOptionsDialog;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Secure delete, file information with hashes and their options, MIME wrap and unwrap. */
class GuiToolsIT {
	@TempDir
	Path work;

	@Test
	void securelyDeletesTheSelection() throws Exception {
		final Path a = write(work.resolve("a.txt"), "alpha"), b = write(work.resolve("b.txt"), "beta");
		start(a.toString(), b.toString());
		select(a);
		act("scrubFile");
		answer("Secure delete", "Erase");
		waitFor(() -> !Files.exists(a), "a.txt erased");
		settle();
		assertEquals(List.of(b), paths());
		assertTrue(Files.exists(b));
	}

	@Test
	void showsFileInfoWithHashesAndTheirOptions() throws Exception {
		final Path a = write(work.resolve("a.txt"), "abc");
		start(a.toString());
		select(a);
		act("info");
		final Window info = dialog("a.txt  -  Encryption Wizard");
		waitFor(() -> texts(info).contains("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad"), "the SHA-256 of abc");
		click(findAll(info, JButton.class, null).stream().filter(x -> textOf(x).isEmpty()).findFirst().orElseThrow());
		final HashingOptionsDialog h = window(HashingOptionsDialog.class);
		click(find(h, JCheckBox.class, "Uppercase"));
		final JTextField sep = find(h, JTextField.class, null);
		type(sep, ":");
		onEdt(() -> { sep.postActionEvent(); return null; });
		click(h, "Close");
		waitFor(() -> texts(info).contains("BA:78:16:BF"), "the hash shown in capitals with colons; shown: " + texts(info));
	}

	@Test
	void fileInfoShowsTheHashOfAnUnreadableFileAsUnavailable() throws Exception {
		// every read of this process's own memory file at offset 0 fails, even for root
		final Path mem = Paths.get("/proc/self/mem").toRealPath();
		start(mem.toString());
		select(mem);
		act("info");
		final Window info = dialog("mem  -  Encryption Wizard");
		waitFor(() -> texts(info).contains("Unavailable"), "the hash shown as unavailable; shown: " + texts(info));
		click(info, "OK");
	}

	@Test
	void wrapsAndUnwrapsMime() throws Exception {
		final Path a = write(work.resolve("a.bin"), "\u0001binary\u00ff".repeat(50));
		start(a.toString());
		act("mimewrap");
		final Path wrapped = work.resolve("wrapped.txt");
		chooseFiles("Save the MIME-wrapped text as", wrapped);
		waitFor(() -> paths0().contains(wrapped), "the wrapped file listed");
		final String text = Files.readString(wrapped);
		assertTrue(text.startsWith("##### MIME BEGINS") && text.contains("##### a.bin ") && text.contains("##### MIME ENDS"), text);

		select(wrapped);
		act("mimeunwrap");
		final Path back = work.resolve("back.bin");
		chooseFiles("Save the unwrapped file as", back);
		waitFor(() -> paths0().contains(back), "the unwrapped file listed");
		assertArrayEquals(Files.readAllBytes(a), Files.readAllBytes(back));
	}

	private static String texts(final Window w) {
		try {
			return findAll(w, JTextArea.class, null).stream().map(JTextArea::getText).collect(Collectors.joining("\n"));
		} catch (Exception e) {
			return "";
		}
	}

	private static List<Path> paths0() {
		try {
			return paths();
		} catch (Exception e) {
			return List.of();
		}
	}
}
