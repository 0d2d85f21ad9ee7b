/*
 * Guides an operator through moving the Firebird databases in c:/ipharma/databases from version
 * 2.1 to version 4, in five numbered panels of buttons. Each button calls one private method that
 * runs Windows commands, moves files or copies resources bundled with the class, then colours its
 * own button green on success or red on failure. The steps share no state beyond the frame and the
 * button fields, so the order is left to the operator. Later steps do rely on files left by
 * earlier ones: the restore scripts copied in step 5.1, and the restored files renamed in step
 * 5.3. Scripts started with "start" run in their own console windows, and Java never waits for
 * them, so green means "launched", not "finished".
 */
package main;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public class Window {

	private JFrame frame;
	private JPanel panelDesactivation;
	private JButton btnDesactiver;
	/**
	 * Windows service names passed to sc; the server name is also what restartFb4 stops and starts
	 * after Firebird 4 is installed.
	 */
	private static String SERVICE_FB_GUARDIAN = "FirebirdGuardianDefaultInstance";
	private static String SERVICE_FB_SERVER = "FirebirdServerDefaultInstance";
	private JButton btnBackupFb2;
	private JPanel panelDeplacement;
	private JLabel lblArchive;
	private JTextField txtArchive;
	private JButton btnArchiver;
	/**
	 * Base names of the five databases; every step appends ".FDB" or a longer suffix and resolves
	 * them inside c:/ipharma/databases/.
	 */
	private static String DB_OFFICINE = "OFFICINE";
	private static String DB_TARIF = "TARIF";
	private static String DB_KMEHR = "KMEHR";
	private static String DB_TRACETICKET = "TRACETICKET";
	private static String DB_DELPHI = "DELPHI-2016-08";
	private JPanel panelInstal;
	private JButton btnDeplacerConf;
	private JButton btnStopstart;
	private JButton btnDeplacerBR;
	private JButton btnRestoreFb4;
	private JButton btnInstallFb4;
	private JButton btnRename;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// Builds and shows the window on the Swing event thread; every handler below therefore
		// also runs on that thread.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					Window window = new Window();
					window.frame.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Create the application.
	 */
	public Window() {
		initialize();
	}

	/**
	 * Initialize the contents of the frame.
	 */
	private void initialize() {
		frame = new JFrame();
		frame.setBounds(100, 100, 680, 650);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// With a null layout nothing is positioned automatically, so each panel and button needs
		// explicit bounds, as set below.
		frame.getContentPane().setLayout(null);
		frame.setTitle("Upgrade FB4");

		JPanel panelBackup = new JPanel();

		panelBackup.setBorder(new TitledBorder(null, "Etape 1 : Backup DB", TitledBorder.LEADING, TitledBorder.TOP,
				null, null));
		panelBackup.setBounds(10, 11, 640, 54);
		frame.getContentPane().add(panelBackup);
		panelBackup.setLayout(null);
		btnBackupFb2 = new JButton("Lancer les backups en FB 2.1");
		btnBackupFb2.setBounds(10, 20, 259, 23);
		panelBackup.add(btnBackupFb2);

		JButton btnHarakiri = new JButton("Couper tous les iPharma");
		btnHarakiri.setBounds(294, 20, 249, 23);
		panelBackup.add(btnHarakiri);
		btnHarakiri.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				harakiri();
			}
		});

		btnBackupFb2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				backupFB2();
			}
		});

		panelDesactivation = new JPanel();
		panelDesactivation.setBorder(new TitledBorder(null, "Etape 2 : Désactivation FB 2.1", TitledBorder.LEADING,
				TitledBorder.TOP, null, null));
		panelDesactivation.setBounds(10, 76, 640, 66);
		frame.getContentPane().add(panelDesactivation);
		panelDesactivation.setLayout(null);
		btnDesactiver = new JButton("Désactiver les services FB 2.1");
		btnDesactiver.setBounds(10, 22, 279, 23);
		panelDesactivation.add(btnDesactiver);

		panelDeplacement = new JPanel();
		panelDeplacement.setBorder(new TitledBorder(null, "Etape 3 : archiver les FDB", TitledBorder.LEADING,
				TitledBorder.TOP, null, null));
		panelDeplacement.setBounds(10, 153, 640, 78);
		frame.getContentPane().add(panelDeplacement);
		panelDeplacement.setLayout(null);

		lblArchive = new JLabel("Archiver dans le dossier :");
		lblArchive.setBounds(10, 26, 150, 14);
		panelDeplacement.add(lblArchive);

		txtArchive = new JTextField();
		// Default archive folder name; archiver refuses an empty field.
		txtArchive.setText("archive FB2");
		txtArchive.setBounds(170, 23, 216, 20);
		panelDeplacement.add(txtArchive);
		txtArchive.setColumns(10);

		btnArchiver = new JButton("Archiver");
		btnArchiver.setBounds(396, 22, 109, 23);
		panelDeplacement.add(btnArchiver);

		panelInstal = new JPanel();
		panelInstal.setBorder(new TitledBorder(null, "Etapte 4 : Installation FB 4", TitledBorder.LEADING,
				TitledBorder.TOP, null, null));
		panelInstal.setBounds(10, 242, 640, 158);
		frame.getContentPane().add(panelInstal);
		panelInstal.setLayout(null);

		btnDeplacerConf = new JButton("2 - Déplacer les fichier .conf");
		btnDeplacerConf.setBounds(10, 58, 235, 23);
		panelInstal.add(btnDeplacerConf);

		btnDeplacerConf.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				deplacerConf();
			}
		});

		btnStopstart = new JButton("3 - Stop/Start du service FB4");
		btnStopstart.setBounds(10, 92, 235, 23);
		panelInstal.add(btnStopstart);

		// Buttons are created out of order, so only their labels ("1 -", "2 -", "3 -") show the
		// intended sequence inside a panel.
		btnInstallFb4 = new JButton("1 - Lancer l'installation de FB 4");
		btnInstallFb4.setBounds(10, 24, 235, 23);
		panelInstal.add(btnInstallFb4);
		btnInstallFb4.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				install();
			}
		});

		JPanel panelRestore = new JPanel();
		panelRestore.setBorder(new TitledBorder(null, "Etape 5 : Restauration en FB4", TitledBorder.LEADING,
				TitledBorder.TOP, null, null));
		panelRestore.setBounds(10, 411, 640, 126);
		frame.getContentPane().add(panelRestore);
		panelRestore.setLayout(null);

		btnDeplacerBR = new JButton("1 - Déplacer les fichiers backup/restore");
		btnDeplacerBR.setBounds(10, 21, 303, 23);
		panelRestore.add(btnDeplacerBR);
		btnDeplacerBR.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				deplacerBackupRestore();
			}
		});

		btnRestoreFb4 = new JButton("2 - Lancer les restaurations en FB 4");
		btnRestoreFb4.setBounds(10, 55, 303, 23);
		panelRestore.add(btnRestoreFb4);

		btnRename = new JButton("3 - Renommer les fichiers en .FDB");
		btnRename.setBounds(10, 89, 303, 23);
		panelRestore.add(btnRename);
		btnRename.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				rename();

			}
		});

		btnRestoreFb4.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				restoreFB4();

			}

		});

		btnStopstart.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				restartFb4();

			}

		});

		btnArchiver.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				archiver();
			}
		});

		btnDesactiver.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				desactiverFB2();
			}
		});
	}

	/**
	 * Reads the ip column of every row in the terminal table of the local officine database.
	 * Class.forName registers the Firebird JDBC driver before DriverManager looks it up. Each
	 * value is trimmed so surrounding spaces do not end up in the host name. An empty table gives
	 * an empty list.
	 */
	private ArrayList<String> getIps() throws Exception {
		ArrayList<String> ips = new ArrayList<>();
		Class.forName("org.firebirdsql.jdbc.FBDriver");
		String sql = "select ip from terminal ";
		try (Connection connection = DriverManager.getConnection("jdbc:firebirdsql://localhost/officine", "SYSDBA",
				"masterkey");
				Statement statement = connection.createStatement();
				ResultSet resultSet = statement.executeQuery(sql)) {
			while (resultSet.next()) {
				ips.add(resultSet.getString("IP").trim());
			}
		}
		return ips;
	}

	// Sends a kill order to every terminal registered in the database
	private void harakiri() {
		try {
			ArrayList<String> ips = getIps();
			for (String ip : ips) {
				try {
					// Each terminal is tried on its own. A refused or unreachable host is only
					// printed, and the loop moves on. No dialog or button colour reports the
					// result.
					Socket socket = new Socket(ip, 18362);
					PrintWriter printWriter = new PrintWriter(socket.getOutputStream(), true);
					// The text goes out without a line ending; closing the writer flushes it and
					// also closes the socket stream.
					printWriter.write("Kill");
					printWriter.close();
					socket.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void install() {

		try {
			// The installer is first extracted from the class path into the databases folder.
			// Desktop.open then launches it through the file's Windows association and returns
			// without waiting for the setup to end.
			File install = loadFile("Firebird-4.0.0.2496-1-x64.exe");
			Desktop.getDesktop().open(install);
			btnInstallFb4.setBackground(Color.GREEN);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(frame, "Erreur : " + e.getMessage());
			e.printStackTrace();
			btnInstallFb4.setBackground(Color.RED);
		}
	}

	private void backupFB2() {
		try {
			// The five backups are launched one after another without waiting, so they run at the
			// same time in separate windows. If neither backup script exists, the first call
			// throws and no backup starts.
			backup(DB_OFFICINE);
			backup(DB_TARIF);
			backup(DB_KMEHR);
			backup(DB_TRACETICKET);
			backup(DB_DELPHI);
			btnBackupFb2.setBackground(Color.GREEN);
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(frame, "Erreur : " + e.getMessage());
			btnBackupFb2.setBackground(Color.RED);
		}
	}

	private void backup(String db) throws Exception {

		// FBBackup.bat is preferred and backup.bat is the fallback; the check is repeated for each
		// database.
		File backup = new File("c:/ipharma/databases/FBBackup.bat");
		if (backup.exists()) {
			// cd moves into the databases folder, then start opens a new console whose /k keeps it
			// open after the script ends. Example for TARIF: FBBackup.bat TARIF.FDB.
			String cmd = "cmd.exe /c cd \"c:/ipharma/databases/\" & start cmd.exe /k " + '"' + "FBBackup.bat " + db
					+ ".FDB" + '"';
			Runtime.getRuntime().exec(cmd);
		} else {
			backup = new File("c:/ipharma/databases/backup.bat");
			if (backup.exists()) {
				String cmd = "cmd.exe /c cd \"c:/ipharma/databases/\" & start cmd.exe /k " + '"' + "backup.bat " + db
						+ ".FDB" + '"';
				Runtime.getRuntime().exec(cmd);
			} else
				throw new Exception("Fichiers de backup FB 2.1 introuvable (backup.bat ou FBBackup.bat)");
		}

	}

	private void restoreFB4() {
		try {
			// Any leftover X.FDB.FBK.FDB from an earlier run is deleted just before X's restore is
			// launched. A failed delete throws and stops the remaining databases.
			deleteRestoreIfExists(DB_OFFICINE);
			restoreDB(DB_OFFICINE);
			deleteRestoreIfExists(DB_TARIF);
			restoreDB(DB_TARIF);
			deleteRestoreIfExists(DB_KMEHR);
			restoreDB(DB_KMEHR);
			deleteRestoreIfExists(DB_TRACETICKET);
			restoreDB(DB_TRACETICKET);
			deleteRestoreIfExists(DB_DELPHI);
			restoreDB(DB_DELPHI);
			btnRestoreFb4.setBackground(Color.GREEN);
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(frame, "Erreur : " + e.getMessage());
			btnRestoreFb4.setBackground(Color.RED);
		}

	}

	private void rename() {
		try {
			renameRestore(DB_OFFICINE);
			renameRestore(DB_TARIF);
			renameRestore(DB_KMEHR);
			renameRestore(DB_TRACETICKET);
			renameRestore(DB_DELPHI);
			btnRename.setBackground(Color.GREEN);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(frame, "Erreur : " + e.getMessage());
			btnRename.setBackground(Color.RED);
			e.printStackTrace();
		}

	}

	private void renameRestore(String db) throws Exception {

		// Example: OFFICINE.FDB.FBK.FDB becomes OFFICINE.FDB. Files.move is called without
		// REPLACE_EXISTING, so it throws if OFFICINE.FDB is still there, for instance when step 3
		// was skipped. That stops the remaining renames and turns the button red. A missing
		// restore file is skipped silently.
		File restore = new File("c:/ipharma/databases/" + db + ".FDB.FBK.FDB");
		File renamed = new File("c:/ipharma/databases/" + db + ".FDB");
		if (restore.exists()) {
			Files.move(restore.toPath(), renamed.toPath());
		}

	}

	private void deleteRestoreIfExists(String db) throws IOException {
		File restore = new File("c:/ipharma/databases/" + db + ".FDB.FBK.FDB");
		if (restore.exists()) {
			Files.delete(restore.toPath());
		}
	}

	private void restoreDB(String db) throws Exception {
		// Passes X.FDB.FBK to restoreFB4.cmd, the script placed in the folder by
		// deplacerBackupRestore. Nothing checks that the script exists, so step 5.1 has to come
		// first.
		String cmd = "cmd.exe /c cd \"c:/ipharma/databases/\" & start cmd.exe /k " + '"' + "restoreFB4.cmd " + db
				+ ".FDB.FBK" + '"';
		Runtime.getRuntime().exec(cmd);
	}

	// Copies a bundled resource into the databases folder
	private File loadFile(String name) throws Exception {
		// The relative resource name is resolved against this class's package. REPLACE_EXISTING
		// overwrites an earlier copy. If the resource is absent, the stream is null, Files.copy
		// throws NullPointerException, and the caller's dialog shows that exception's message.
		File file = new File("c:/ipharma/databases/" + name);
		try (InputStream inputStream = Window.class.getResourceAsStream(name)) {
			Files.copy(inputStream, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}

		return file;
	}

	private void deplacerBackupRestore() {
		try {
			// If the first copy throws, the second script is not copied.
			loadFile("backupFB4.cmd");
			loadFile("restoreFB4.cmd");
			btnDeplacerBR.setBackground(Color.GREEN);
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(frame, "Erreur : " + e.getMessage());
			btnDeplacerBR.setBackground(Color.RED);
		}
	}

	private void restartFb4() {
		try {
			// Passing an argument array avoids having exec split one command string on spaces.
			String script[] = new String[5];
			script[0] = "cmd.exe";
			script[1] = "/c";
			script[2] = "sc";
			script[3] = "stop";
			script[4] = SERVICE_FB_SERVER;
			Runtime.getRuntime().exec(script);
			// Gives the service five seconds to stop before the start command is sent. The event
			// thread is blocked for that time, so the window does not repaint. Neither sc result
			// is checked.
			Thread.sleep(5000);
			String script2[] = new String[5];
			script2[0] = "cmd.exe";
			script2[1] = "/c";
			script2[2] = "sc";
			script2[3] = "start";
			script2[4] = SERVICE_FB_SERVER;
			Runtime.getRuntime().exec(script2);
			btnStopstart.setBackground(Color.GREEN);
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(frame, "Erreur : " + e.getMessage());
			btnStopstart.setBackground(Color.RED);

		}
	}

	/**
	 * Copies the bundled databases.conf and firebird.conf over the ones in the Firebird 4 install
	 * folder. If copying one file throws an IOException, a message is shown, the next file is
	 * still handled and the button turns red.
	 */
	private void deplacerConf() {
		boolean copied = true;
		try {
			File databaseConf = loadFile("databases.conf");
			if (!databaseConf.exists()) {
				JOptionPane.showMessageDialog(frame,
						"Le fichier c:/ipharma/databases/UPGRADE_DB/databases.conf est introuvable!");
				return;
			}
			// Overwrites the file in the Firebird 4 install folder. Writing under Program Files
			// may be refused without administrator rights; the IOException is caught here, so the
			// second file is still tried.
			File dest = new File("c:/Program Files/Firebird/Firebird_4_0/databases.conf");
			try {
				Files.copy(databaseConf.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				copied = false;
				e.printStackTrace();
				JOptionPane.showMessageDialog(frame, "Erreur : " + e.getMessage());
			}

			// An exception thrown by loadFile skips the inner catches and lands in the outer
			// catch, so firebird.conf is not attempted when the first extraction fails.
			File firebirdConf = loadFile("firebird.conf");
			if (!firebirdConf.exists()) {
				JOptionPane.showMessageDialog(frame,
						"Le fichier c:/ipharma/databases/UPGRADE_DB/firebird.conf est introuvable!");
				return;
			}
			File dest1 = new File("c:/Program Files/Firebird/Firebird_4_0/firebird.conf");
			try {
				Files.copy(firebirdConf.toPath(), dest1.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				copied = false;
				e.printStackTrace();
				JOptionPane.showMessageDialog(frame, "Erreur : " + e.getMessage());
			}
			btnDeplacerConf.setBackground(copied ? Color.GREEN : Color.RED);
		} catch (Exception e1) {
			e1.printStackTrace();
			JOptionPane.showMessageDialog(frame, "Erreur : " + e1.getMessage());
			btnDeplacerConf.setBackground(Color.RED);
		}

	}

	private void archiver() {
		// The field text is used as-is, as a folder name relative to the databases folder.
		String dirName = txtArchive.getText();
		String path = "c:/ipharma/databases/";
		if (!dirName.isEmpty()) {
			try {

				File dir = new File(path + dirName);
				if (!dir.exists()) {
					// mkdir creates one level only and its result is ignored. If it fails, the
					// first move of an existing database throws and the button turns red.
					dir.mkdir();
				}
				// The databases are moved independently, so this order differs harmlessly from the
				// other steps.
				archive(path, dirName, DB_OFFICINE);
				archive(path, dirName, DB_DELPHI);
				archive(path, dirName, DB_KMEHR);
				archive(path, dirName, DB_TARIF);
				archive(path, dirName, DB_TRACETICKET);
				btnArchiver.setBackground(Color.GREEN);
			} catch (Exception e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(frame, "Erreur : " + e.getMessage());
				btnArchiver.setBackground(Color.RED);
			}
		} else {
			JOptionPane.showMessageDialog(frame, "Veuillez renseigner un nom de dossier!");
			btnArchiver.setBackground(Color.RED);
		}

	}

	private void archive(String path, String dirName, String db) throws IOException {
		File database = new File(path + db + ".FDB");
		if (database.exists()) {
			// Example: c:/ipharma/databases/OFFICINE.FDB goes to c:/ipharma/databases/archive
			// FB2/OFFICINE.FDB. Missing databases are skipped. Without REPLACE_EXISTING, a file
			// already archived under the same name makes the move throw, and the remaining
			// databases stay in place.
			Files.move(database.toPath(), new File(path + dirName + "/" + db + ".FDB").toPath());
		}
	}

	private void desactiverFB2() {
		try {
			String script[] = new String[5];
			script[0] = "cmd.exe";
			script[1] = "/c";
			script[2] = "sc";
			script[3] = "stop";
			script[4] = SERVICE_FB_SERVER;
			// The server and the guardian are stopped by two sc calls that are not awaited. The
			// two-second pause below lets them stop before the install folder is touched.
			Runtime.getRuntime().exec(script);
			String script2[] = new String[5];
			script2[0] = "cmd.exe";
			script2[1] = "/c";
			script2[2] = "sc";
			script2[3] = "stop";
			script2[4] = SERVICE_FB_GUARDIAN;
			Runtime.getRuntime().exec(script2);
			Thread.sleep(2000);
			File dir = new File("c:/Program Files/Firebird/Firebird_2_1");
			if (dir.exists()) {
				// Renames the 2.1 install folder, which runs only while it still exists. If "OLD
				// Firebird_2_1" is already there, the move throws and the button turns red.
				Files.move(dir.toPath(), new File("c:/Program Files/Firebird/OLD Firebird_2_1").toPath());
			}
			btnDesactiver.setBackground(Color.GREEN);
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(frame, "Erreur : " + e.getMessage());
			btnDesactiver.setBackground(Color.RED);
		}

	}

}
