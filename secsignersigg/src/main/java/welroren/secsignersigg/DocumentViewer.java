package welroren.secsignersigg;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Example: shows the XML files named on the command line in a {@link DocumentViewPanel}; the
 * window title names the file shown.
 */
public class DocumentViewer {

	public static void main(String[] args) throws IOException {
		int n = args.length;
		byte[][] data = new byte[n][];
		for (int i = 0; i < n; i++)
			data[i] = Files.readAllBytes(Paths.get(args[i]));
		SwingUtilities.invokeLater(() -> {
			JFrame frame = new JFrame(n > 0 ? args[0] : "");
			DocumentViewPanel panel = new DocumentViewPanel(750, index -> frame.setTitle(args[index]));
			try {
				// No signer, algorithm, encoding (UTF-8) or transform filter is given.
				panel.load(new String[n], new String[n], new String[n], data, new String[n], null, null, 0);
			} catch (ParseException ex) {
				System.err.println(ex.getMessage());
				System.exit(1);
			}
			frame.add(panel);
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.setSize(800, 600);
			frame.setVisible(true);
		});
	}
}
