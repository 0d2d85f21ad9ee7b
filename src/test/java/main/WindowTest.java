/*
 * Runs the real window end to end against a scratch folder tree that start rebuilds before every
 * test. Clicks are queued on the event thread and the test thread then polls for their effects
 * through await, never sleeping a fixed time. Every helper shares the frame found by start, and
 * several tests read cmd.exe.log, which log() reads and start deletes so each test counts only its
 * own command lines.
 */
package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.junit.Before;
import org.junit.Test;

/**
 * Drives the window as a technician does: each test starts it through Window.main, clicks buttons
 * by their labels and reads the buttons' colours, the files, cmd.exe.log written by stubs/cmd.exe
 * and the message dialogs. The c:/... paths are relative to the working directory, under target/.
 */
public class WindowTest {

	/**
	 * Ends with a slash because paths are built by plain concatenation with file names.
	 */
	private static final String DATABASES = "c:/ipharma/databases/";
	/**
	 * The five database names; consoles builds one expected command line per name, which is why
	 * the backup and restore tests wait for five log lines.
	 */
	private static final String[] DBS = { "OFFICINE", "TARIF", "KMEHR", "TRACETICKET", "DELPHI-2016-08" };
	private Frame frame;

	@Before
	public void start() throws Exception {
		// Removes everything the previous test left under c:, children first, so each test starts
		// with no databases, scripts or Firebird folders.
		delete(new File("c:"));
		new File("cmd.exe.log").delete();
		// touch does not create parent folders, so the databases folder must exist before any test
		// writes into it.
		new File(DATABASES).mkdirs();
		// getFrames keeps returning disposed frames, so old ones are disposed here and the new
		// frame is then picked by isShowing rather than by position.
		for (Frame old : Frame.getFrames()) {
			old.dispose();
		}
		Window.main(null);
		// Polls instead of assuming the frame is visible as soon as main returns.
		await(() -> Arrays.stream(Frame.getFrames()).anyMatch(Frame::isShowing));
		frame = Arrays.stream(Frame.getFrames()).filter(Frame::isShowing).findFirst().get();
	}

	@Test
	public void startOpensTheWindowWithItsFiveStepsAndTenButtons() {
		assertEquals("Upgrade FB4", frame.getTitle());
		// Each step is a panel with a titled border; panels without one are only layout.
		assertEquals(5, all(JPanel.class, frame).stream().filter(p -> p.getBorder() instanceof TitledBorder).count());
		assertEquals(10, all(JButton.class, frame).size());
	}

	@Test
	public void archiverRefusesAnEmptyNameThenMovesTheDatabasesIntoTheFolder() throws Exception {
		touch(DATABASES + "OFFICINE.FDB", DATABASES + "KMEHR.FDB");
		JTextField name = all(JTextField.class, frame).get(0);
		// invokeAndWait makes the text change land before the click that click() queues after it.
		SwingUtilities.invokeAndWait(() -> name.setText(""));
		JButton archiver = click("Archiver");
		assertEquals("Veuillez renseigner un nom de dossier!", dialog());
		assertColor(Color.RED, archiver);
		assertTrue(new File(DATABASES + "OFFICINE.FDB").exists());

		// A name containing a slash must be refused with an error dialog, leaving the databases
		// where they were.
		SwingUtilities.invokeAndWait(() -> name.setText("archives/FB2"));
		click("Archiver");
		assertTrue(dialog().startsWith("Erreur : "));
		assertColor(Color.RED, archiver);
		assertTrue(new File(DATABASES + "OFFICINE.FDB").exists());

		SwingUtilities.invokeAndWait(() -> name.setText("archive FB2"));
		assertColor(Color.GREEN, click("Archiver"));
		assertFalse(new File(DATABASES + "OFFICINE.FDB").exists());
		assertTrue(new File(DATABASES + "archive FB2/OFFICINE.FDB").exists());
		assertTrue(new File(DATABASES + "archive FB2/KMEHR.FDB").exists());
	}

	@Test
	public void renommerRefusesToReplaceADatabaseThenTurnsEachRestoreIntoItsDatabase() throws Exception {
		for (String db : DBS) {
			// Each restored copy ends in .FDB.FBK.FDB, the name the rename step turns back into
			// .FDB.
			touch(DATABASES + db + ".FDB.FBK.FDB");
		}
		touch(DATABASES + "OFFICINE.FDB");
		JButton rename = click("3 - Renommer les fichiers en .FDB");
		assertTrue(dialog().startsWith("Erreur : "));
		assertColor(Color.RED, rename);
		// touch wrote the path as content, so this proves the existing OFFICINE.FDB was not
		// overwritten by the restored copy.
		assertEquals(DATABASES + "OFFICINE.FDB", new String(Files.readAllBytes(Paths.get(DATABASES + "OFFICINE.FDB"))));

		new File(DATABASES + "OFFICINE.FDB").delete();
		assertColor(Color.GREEN, click("3 - Renommer les fichiers en .FDB"));
		for (String db : DBS) {
			assertTrue(new File(DATABASES + db + ".FDB").exists());
			assertFalse(new File(DATABASES + db + ".FDB.FBK.FDB").exists());
		}
	}

	@Test
	public void installCopiesAndOpensTheInstaller() throws Exception {
		assertColor(Color.GREEN, click("1 - Lancer l'installation de FB 4"));
		assertArrayEquals(bundled("Firebird-4.0.0.2496-1-x64.exe"),
				Files.readAllBytes(Paths.get(DATABASES + "Firebird-4.0.0.2496-1-x64.exe")));
		File fb4 = new File("c:/Program Files/Firebird/Firebird_4_0");
		// The Firebird 4 folder may appear after the button turns green, so it is polled before
		// the assertion.
		await(fb4::isDirectory);
		assertTrue(fb4.isDirectory());
	}

	@Test
	public void deplacerConfPutsBothConfFilesInTheFirebird4Folder() throws Exception {
		// The target folder is created first because the step copies into it rather than creating
		// it.
		new File("c:/Program Files/Firebird/Firebird_4_0").mkdirs();
		assertColor(Color.GREEN, click("2 - Déplacer les fichier .conf"));
		for (String conf : new String[] { "databases.conf", "firebird.conf" }) {
			assertArrayEquals(bundled(conf), Files.readAllBytes(Paths.get("c:/Program Files/Firebird/Firebird_4_0/" + conf)));
		}
	}

	@Test
	public void deplacerBackupRestorePutsBothScriptsInTheDatabasesFolder() throws Exception {
		assertColor(Color.GREEN, click("1 - Déplacer les fichiers backup/restore"));
		for (String script : new String[] { "backupFB4.cmd", "restoreFB4.cmd" }) {
			assertArrayEquals(bundled(script), Files.readAllBytes(Paths.get(DATABASES + script)));
		}
	}

	@Test
	public void backupsNeedAScriptAndPreferFBBackup() throws Exception {
		JButton backups = click("Lancer les backups en FB 2.1");
		assertEquals("Erreur : Fichiers de backup FB 2.1 introuvable (backup.bat ou FBBackup.bat)", dialog());
		assertColor(Color.RED, backups);
		// With neither script present no command may run, so the log file must not exist at all.
		assertFalse(new File("cmd.exe.log").exists());

		touch(DATABASES + "backup.bat");
		assertColor(Color.GREEN, click("Lancer les backups en FB 2.1"));
		// Console start order is not fixed, so both sides are sorted before comparing.
		assertEquals(consoles("backup.bat", ".FDB"), sorted(log(5)));

		new File("cmd.exe.log").delete();
		// With both scripts present, FBBackup.bat must be the one used.
		touch(DATABASES + "FBBackup.bat");
		click("Lancer les backups en FB 2.1");
		assertEquals(consoles("FBBackup.bat", ".FDB"), sorted(log(5)));
	}

	@Test
	public void desactiverStopsBothServicesAndRenamesTheFirebird21Folder() throws Exception {
		new File("c:/Program Files/Firebird/Firebird_2_1").mkdirs();
		assertColor(Color.GREEN, click("Désactiver les services FB 2.1"));
		assertEquals(Arrays.asList("sc stop FirebirdGuardianDefaultInstance", "sc stop FirebirdServerDefaultInstance"),
				sorted(log(2)));
		assertFalse(new File("c:/Program Files/Firebird/Firebird_2_1").exists());
		assertTrue(new File("c:/Program Files/Firebird/OLD Firebird_2_1").isDirectory());
	}

	@Test
	public void stopStartStopsThenStartsTheFirebird4Service() throws Exception {
		assertColor(Color.GREEN, click("3 - Stop/Start du service FB4"));
		// Not sorted: the stop must be logged before the start.
		assertEquals(Arrays.asList("sc stop FirebirdServerDefaultInstance", "sc start FirebirdServerDefaultInstance"),
				log(2));
	}

	@Test
	public void restorationsDeleteTheLeftoverAndRestoreEachBackup() throws Exception {
		touch(DATABASES + "TARIF.FDB.FBK.FDB");
		assertColor(Color.GREEN, click("2 - Lancer les restaurations en FB 4"));
		assertFalse(new File(DATABASES + "TARIF.FDB.FBK.FDB").exists());
		assertEquals(consoles("restoreFB4.cmd", ".FDB.FBK"), sorted(log(5)));
	}

	@Test
	public void couperSendsKillToEveryTerminalPastAnUnreachableOne() throws Exception {
		try (Connection connection = DriverManager.getConnection("jdbc:firebirdsql://localhost/officine", "SYSDBA",
				"masterkey");
				PreparedStatement insert = connection.prepareStatement("insert into terminal (ip) values (?)");
				ServerSocket second = listen("127.0.0.2");
				ServerSocket third = listen("127.0.0.3")) {
			connection.createStatement().executeUpdate("delete from terminal");
			for (String ip : new String[] { "127.0.0.4", "127.0.0.2", "127.0.0.3" }) {
				insert.setString(1, ip);
				insert.executeUpdate();
			}
			click("Couper tous les iPharma");
			for (ServerSocket terminal : new ServerSocket[] { second, third }) {
				// accept blocks at most the 20 s timeout set in listen, so a terminal that never
				// gets its order fails the test with a timeout.
				try (Socket order = terminal.accept()) {
					assertEquals("Kill", new BufferedReader(new InputStreamReader(order.getInputStream())).readLine());
				}
			}
		}
	}

	private static ServerSocket listen(String address) throws Exception {
		// Every terminal listens on the same port 18362 at its own loopback address, matching the
		// IPs stored in the terminal table.
		ServerSocket socket = new ServerSocket(18362, 5, InetAddress.getByName(address));
		socket.setSoTimeout(20000);
		return socket;
	}

	private JButton click(String label) {
		for (JButton button : all(JButton.class, frame)) {
			if (button.getText().equals(label)) {
				// Queued with invokeLater so a modal dialog opened by the handler cannot block the
				// test thread; the outcome is read later through assertColor or dialog.
				SwingUtilities.invokeLater(button::doClick);
				return button;
			}
		}
		// A wrong label fails the test instead of silently clicking nothing.
		throw new AssertionError("no button " + label);
	}

	private static void assertColor(Color expected, JButton button) throws Exception {
		// On timeout await returns quietly and the assertion then reports the actual colour.
		await(() -> expected.equals(button.getBackground()));
		assertEquals(expected, button.getBackground());
	}

	/** Waits for the open message dialog, closes it and returns its message. */
	private static String dialog() throws Exception {
		List<JDialog> open = new ArrayList<>();
		await(() -> {
			for (java.awt.Window window : java.awt.Window.getWindows()) {
				if (window instanceof JDialog && window.isShowing()) {
					open.add((JDialog) window);
				}
			}
			// Stops at the first poll that sees a showing dialog; if none ever shows, get(0) below
			// throws after the 20 s wait.
			return !open.isEmpty();
		});
		JOptionPane pane = all(JOptionPane.class, open.get(0)).get(0);
		// Disposed on the event thread so a later dialog() in the same test cannot find this one
		// again.
		SwingUtilities.invokeAndWait(open.get(0)::dispose);
		return String.valueOf(pane.getMessage());
	}

	/** Waits until cmd.exe.log holds count lines and returns them. */
	private static List<String> log(int count) throws Exception {
		Path log = Paths.get("cmd.exe.log");
		await(() -> {
			try {
				// Until the stub has created the file, readAllLines throws and the wait simply
				// continues.
				return Files.readAllLines(log).size() >= count;
			} catch (IOException e) {
				return false;
			}
		});
		// May return more than count lines if more were written meanwhile.
		return Files.readAllLines(log);
	}

	private static List<String> consoles(String script, String suffix) {
		List<String> lines = new ArrayList<>();
		for (String db : DBS) {
			// For backup.bat and ".FDB" the first name gives "start c:/ipharma/databases/:
			// backup.bat OFFICINE.FDB".
			lines.add("start " + DATABASES + ": " + script + " " + db + suffix);
		}
		return sorted(lines);
	}

	private static List<String> sorted(List<String> lines) {
		// Sorts in place and returns the same list, so the caller's list is changed.
		Collections.sort(lines);
		return lines;
	}

	/**
	 * Depth first with each container listed before its descendants, so get(0) means the first
	 * match in layout tree order.
	 */
	private static <T> List<T> all(Class<T> type, Container container) {
		List<T> found = new ArrayList<>();
		for (Component component : container.getComponents()) {
			if (type.isInstance(component)) {
				found.add(type.cast(component));
			}
			if (component instanceof Container) {
				found.addAll(all(type, (Container) component));
			}
		}
		return found;
	}

	private static byte[] bundled(String name) throws Exception {
		return Files.readAllBytes(Paths.get(Window.class.getResource(name).toURI()));
	}

	private static void touch(String... paths) throws Exception {
		for (String path : paths) {
			// Writes the path as the content, which lets a test tell files apart after a move or
			// rename.
			Files.write(Paths.get(path), path.getBytes());
		}
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		// At most 400 polls of 50 ms, about 20 s in all.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
	}

	private static void delete(File file) {
		// listFiles gives null for a plain file or a missing path, which ends the recursion.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		// Runs after the children because a folder must be empty before it can be deleted; a
		// failed delete is ignored.
		file.delete();
	}
}
