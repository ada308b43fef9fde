/*
 * Drives the document view panel without a display. Each test loads waste-record XML documents,
 * clicks buttons and compares the visible rows, the navigation bar and the document indices sent
 * to the listener against expected lists. The helpers flatten the panel's components into strings,
 * so one list can state a whole screen. The tests cover party tabs, child forms with a back
 * button, amended AE values, layer and document switching, XPath filtering and a signer array of
 * the wrong length.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import welroren.xml.dsig.XPathTransformFilter;

class DocumentViewPanelTest {
	static {
		// The property is set in the static initializer so that it holds before the panel field is
		// built for each test instance.
		System.setProperty("java.awt.headless", "true");
	}

	// A Begleitschein with two layers, the parties, UNS numbers and an AE given twice (the second
	// amends the Menge), and a Sammelentsorgungsnachweis without layers.
	static final String DOC1 = "<BGSDokument xmlns:lib=\"urn:lib\"><ErzeugerLayer lib:ATBRolle=\"ERZ\"><Daten>"
		+ "<PaginierNr>1234</PaginierNr><DatumUebergabe>2024-03-15</DatumUebergabe>"
		+ "<IndicatorBeseitigung>true</IndicatorBeseitigung><IndicatorEntscheidung>false</IndicatorEntscheidung>"
		+ "<Menge Einheit=\"t\">3,5</Menge></Daten>"
		+ "<Abfallerzeuger><Name1>Erzeuger GmbH</Name1></Abfallerzeuger>"
		+ "<Befoerderer><LfdNrBefoerderer>1</LfdNrBefoerderer><Name1>Trans A</Name1></Befoerderer>"
		+ "<Befoerderer><LfdNrBefoerderer>2</LfdNrBefoerderer><Name1>Trans B</Name1></Befoerderer>"
		+ "<UNSNummer>U1</UNSNummer><UNSNummer>U2</UNSNummer>"
		+ "<AE><Abfall><Menge>1</Menge></Abfall></AE><AE><Abfall><Menge>2</Menge></Abfall></AE></ErzeugerLayer>"
		+ "<EntsorgerLayer><Daten><DatumEB>20-03-2024</DatumEB></Daten></EntsorgerLayer></BGSDokument>";
	static final String DOC2 = "<ENSNDokument><IndicatorEN>false</IndicatorEN><NachweisNr>EN123</NachweisNr></ENSNDokument>";
	static final String SIGNED = "Das Dokument wurde unterzeichnet von: Max Muster";

	/**
	 * Collects each document index the panel reports, in order, so that document switches can be
	 * checked.
	 */
	final List<Integer> heard = new ArrayList<Integer>();
	final DocumentViewPanel panel = new DocumentViewPanel(800, heard::add);

	void load(XPathTransformFilter[][] filters) throws ParseException {
		// Only the first document has a signer name, so only its rows carry the SIGNED line.
		byte[][] data = {DOC1.getBytes(StandardCharsets.UTF_8), DOC2.getBytes(StandardCharsets.UTF_8)};
		// No algorithms given: the panel's defaults are used.
		panel.load(new String[] {"Max Muster", ""}, new String[2], new String[2], data, new String[] {"UTF-8", null}, null, filters, 0);
	}

	/** The shown rows: labels, "=value" of the text area beside them, "[button]". */
	static List<String> rows(Container container) {
		// A text area has no row of its own; it is joined to the label added just before it, so a
		// text area before any label would fail with an index error.
		List<String> rows = new ArrayList<String>();
		for (Component c : container.getComponents())
			if (c instanceof JLabel && ((JLabel) c).getText().trim().length() > 0)
				rows.add(((JLabel) c).getText().trim());
			else if (c instanceof JTextArea)
				rows.set(rows.size() - 1, rows.get(rows.size() - 1) + "=" + ((JTextArea) c).getText());
			else if (c instanceof JButton)
				rows.add("[" + ((JButton) c).getText() + "]");
		return rows;
	}

	/**
	 * Collects every component depth-first, each parent before its children, into the list passed
	 * in.
	 */
	static List<Component> walk(Container container, List<Component> found) {
		for (Component c : container.getComponents()) {
			found.add(c);
			if (c instanceof Container)
				walk((Container) c, found);
		}
		return found;
	}

	void press(String text) {
		// Clicks the first visible button in walk order whose text matches exactly, so hidden
		// buttons are skipped.
		for (Component c : walk(panel, new ArrayList<Component>()))
			if (c instanceof AbstractButton && c.isVisible() && ((AbstractButton) c).getText().equals(text)) {
				((AbstractButton) c).doClick();
				return;
			}
		throw new AssertionError("no button " + text);
	}

	/** Texts of the visible labels in the navigation bar. */
	List<String> bar() {
		List<String> texts = new ArrayList<String>();
		// Any visible component that is not a label is cast to JButton, so another type would fail
		// here.
		for (Component c : panel.layerPanel.getComponents())
			if (c.isVisible())
				texts.add(c instanceof JLabel ? ((JLabel) c).getText() : ((JButton) c).getText());
		return texts;
	}

	@Test
	void showsAndNavigatesWasteRecords() throws Exception {
		load(null);
		// On the first layer no '-' appears. The second document has no layer label, since its XML
		// has no layers.
		assertEquals(List.of("Layer 1: ErzeugerLayer ERZ", "+", "Dokument 1 von 2", "+"), bar());
		List<String> party = List.of("Angaben zu den Abfallwirtschaftsbeteiligten", "[Abfallerzeuger]", "[Bef\u00f6rderer 1]",
			"[Bef\u00f6rderer 2]");
		List<String> children = List.of("Ende der Angaben zum Abfallwirtschaftsbeteiligten", "weitere Angaben:",
			"[Liste der \u00dcbernahmescheinnummern]", "[Annahmeerkl\u00e4rung (AE)]");
		// These seven header rows stay the same when another tab is chosen. 'true' shows as Ja,
		// 'false' for IndicatorEntscheidung shows only as a label, and 2024-03-15 shows as
		// 15.03.2024.
		List<String> expected = new ArrayList<String>(List.of("ErzeugerLayer", SIGNED, "BGS-Nr./PZ=1234",
			"\u00dcbergabedatum=15.03.2024", "Beseitigung (Ja) od. Verwertung (Nein)=Ja", "Antrag nicht stattgegeben",
			"Menge in t=3,5 t"));
		expected.addAll(party);
		expected.addAll(List.of("Abfallerzeuger", "Name=Erzeuger GmbH"));
		expected.addAll(children);
		assertEquals(expected, rows(panel.contentPanel));

		press("Bef\u00f6rderer 2");
		// The subList keeps the seven header rows, so only the tab content between the party list
		// and the trailing rows changes.
		List<String> second = new ArrayList<String>(expected.subList(0, 7));
		second.addAll(party);
		second.addAll(List.of("Bef\u00f6rderer 2", "lfd. Nr. Bef\u00f6rderer=2", "Name=Trans B"));
		second.addAll(children);
		assertEquals(second, rows(panel.contentPanel));

		// The second AE amends the Menge of the first: shown red in the one merged form.
		press("Annahmeerkl\u00e4rung (AE)");
		// A single AE form is shown, with the Menge of the second AE (2) in place of the first
		// (1).
		assertEquals(List.of("Annahmeerkl\u00e4rung (AE)", "Allgemeine Angaben zum Abfall", "Menge in t=2", "[zur\u00fcck]"),
			rows(panel.contentPanel));
		assertTrue(walk(panel.contentPanel, new ArrayList<Component>()).stream()
			.anyMatch(c -> c instanceof JTextArea && c.getForeground().equals(Color.red)));
		press("zur\u00fcck");
		assertEquals(second, rows(panel.contentPanel));
		press("Liste der \u00dcbernahmescheinnummern");
		assertEquals(List.of("Liste der \u00dcbernahmescheinnummern", "\u00dcbernahmeschein-Nummer=U1",
			"\u00dcbernahmeschein-Nummer=U2", "[zur\u00fcck]"), rows(panel.contentPanel));
		press("zur\u00fcck");

		// A new layer scrolls the navigation bar back to its start.
		panel.layerScroll.getVerticalScrollBar().setValues(5, 1, 0, 20);
		panel.nextLayerButton.doClick();
		// Waits until events already queued on the event thread have run, so a deferred scroll
		// reset has happened before the value is read.
		SwingUtilities.invokeAndWait(() -> {});
		assertEquals(0, panel.layerScroll.getVerticalScrollBar().getValue());
		assertEquals(List.of("-", "Layer 2: EntsorgerLayer", "Dokument 1 von 2", "+"), bar());
		assertEquals(List.of("EntsorgerLayer", SIGNED, "Durch die Beh\u00f6rde best. Eingangsdatum=20.03.2024"),
			rows(panel.contentPanel));

		panel.nextDocButton.doClick();
		// Moving to the second document reports index 1, and going back reports 0.
		assertEquals(List.of(1), heard);
		assertEquals(List.of("-", "Dokument 2 von 2"), bar());
		assertEquals(List.of("Sammelentsorgungsnachweis (SN)", "EN-Nr./PZ=EN123"), rows(panel.contentPanel));
		panel.prevDocButton.doClick();
		assertEquals(List.of(1, 0), heard);
		assertEquals(expected, rows(panel.contentPanel));
	}

	@Test
	void keepsAmendedValuesToTheirDocument() throws Exception {
		String other = "<BGSDokument><ErzeugerLayer><AE><Abfall><Menge>3</Menge></Abfall></AE></ErzeugerLayer></BGSDokument>";
		panel.load(new String[2], new String[2], new String[2], new byte[][] {DOC1.getBytes(StandardCharsets.UTF_8),
			other.getBytes(StandardCharsets.UTF_8)}, new String[2], null, null, 0);
		// The other document's only AE has Menge 3. Switching back and forth must show 3 there and
		// 2 for DOC1, so each merged value stays with its own document.
		for (String menge : List.of("3", "2")) {
			(menge.equals("3") ? panel.nextDocButton : panel.prevDocButton).doClick();
			press("Annahmeerkl\u00e4rung (AE)");
			assertEquals(List.of("Annahmeerkl\u00e4rung (AE)", "Allgemeine Angaben zum Abfall", "Menge in t=" + menge,
				"[zur\u00fcck]"), rows(panel.contentPanel));
			press("zur\u00fcck");
		}
	}

	static String transporters(int count) {
		StringBuilder parties = new StringBuilder();
		for (int i = 1; i <= count; i++)
			parties.append("<Befoerderer><LfdNrBefoerderer>" + i + "</LfdNrBefoerderer><Name1>T" + i + "</Name1></Befoerderer>");
		return parties.toString();
	}

	@Test
	void startsEachDocumentAndParentAtItsOwnTab() throws Exception {
		// Two tabs at the root, three in its EB, whose Quittung is a third level.
		String nested = "<BGSDokument><ErzeugerLayer>" + transporters(2) + "<EB>" + transporters(3)
			+ "<Quittung><Menge>1</Menge></Quittung></EB></ErzeugerLayer></BGSDokument>";
		String single = "<BGSDokument><ErzeugerLayer>" + transporters(1) + "</ErzeugerLayer></BGSDokument>";
		panel.load(new String[2], new String[2], new String[2], new byte[][] {nested.getBytes(StandardCharsets.UTF_8),
			single.getBytes(StandardCharsets.UTF_8)}, new String[2], null, null, 0);
		// The root is left at its second tab. Going two levels down, changing tab there and coming
		// back twice must show the same root rows.
		press("Bef\u00f6rderer 2");
		List<String> root = rows(panel.contentPanel);
		press("Eingangsbest\u00e4tigung (EB)");
		press("Bef\u00f6rderer 3");
		press("Quittung");
		press("zur\u00fcck");
		press("zur\u00fcck");
		assertEquals(root, rows(panel.contentPanel));

		// A document left in a child form, at its third tab, opens the next at its root and first tab.
		press("Eingangsbest\u00e4tigung (EB)");
		press("Bef\u00f6rderer 3");
		panel.nextDocButton.doClick();
		// With a single Beförderer no tab buttons are listed, only that party's own rows.
		assertEquals(List.of("ErzeugerLayer", "Angaben zu den Abfallwirtschaftsbeteiligten", "Bef\u00f6rderer 1",
			"lfd. Nr. Bef\u00f6rderer=1", "Name=T1", "Ende der Angaben zum Abfallwirtschaftsbeteiligten"),
			rows(panel.contentPanel));
	}

	@Test
	void showsOnlyFilteredNodes() throws Exception {
		// Only the first document gets a filter. Intersecting with //EntsorgerLayer drops the
		// Erzeuger layer, so the first form shown is the Entsorger layer.
		load(new XPathTransformFilter[][] {
			{new XPathTransformFilter(XPathTransformFilter.FilterType.INTERSECT, "//EntsorgerLayer")}, null});
		assertEquals(List.of("EntsorgerLayer", SIGNED, "Durch die Beh\u00f6rde best. Eingangsdatum=20.03.2024"),
			rows(panel.contentPanel));
	}

	@Test
	void rejectsSignersOfWrongLength() {
		// Only one signer entry is given for two documents.
		assertThrows(ParseException.class, () -> panel.load(new String[1], new String[2], new String[2],
			new byte[2][], new String[2], null, null, 0));
	}
}
