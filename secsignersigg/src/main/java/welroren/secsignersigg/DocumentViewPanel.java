/*
 * Shows one or more signed XML documents in a Swing panel as read-only rows of labelled values,
 * with a top bar for stepping through layers and documents. load checks and stores parallel
 * per-document arrays, and parseDocument parses the selected document, optionally narrowing it to
 * the nodes the signature transform filters select, then finds its layer elements. showLayer
 * rebuilds the content panel for the current layer through the recursive addElements, which turns
 * elements into rows, a tabbed party section and buttons for nested forms. The listeners change
 * the document, layer, party tab or nested view, keeping the parent, layer and tab stacks in step,
 * and then call showLayer again. Layout is absolute: each step advances cursorY.
 */
package welroren.secsignersigg;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import welroren.xml.dsig.XPathTransformFilter;

class DocumentViewPanel
    extends JPanel
{

    /**
     * documentIndex selects the entry used from every per-document array; load sets it and
     * DocumentNavListener moves it within 0..documentCount-1.
     */
    private int documentCount;
    private int documentIndex = 0;
    /**
     * Parallel arrays, one entry per document, all indexed by documentIndex; load only checks the
     * lengths of the data, signer and encoding arrays.
     */
    private String[] signers;
    private String[] hashAlgorithms;
    private String[] signAlgorithms;
    private byte[][] documentData;
    private String[] encodings;
    private String[] refIds;
    private XPathTransformFilter[][] transformFilters;
    /**
     * Sentence naming the signer, shown below the header in the top-level view only; null when the
     * signer is null or empty.
     */
    private String signerText;
    /**
     * transporterCount is the number of party groups (tabs) in the current layer; transporterIndex
     * is the selected tab and is used by partyIndex and addPartySection.
     */
    private int transporterCount = 0;
    private int transporterIndex = 0;
    /**
     * Set by document navigation so the next showLayer scrolls the content to the top instead of
     * keeping the previous offset; showLayer clears it after reading it.
     */
    private boolean resetScroll = false;

    /**
     * The defaults give totalWidth 250 + 490 + 10 = 750 pixels: a label column, a value column
     * starting at labelWidth + margin = 260, and the margin between them.
     */
    private int labelWidth = 250;        // width of the label component
    private int valueWidth = 490;        // width of the value component
    private int transporterWidth = 140;  // width of one transporter component
    private int buttonWidth = 260;       // width of one button component
    private int margin = 10;             // margin between components

    /**
     * Top edge for the next component; showLayer resets it to 0, each row adds its height plus a
     * gap, and the final value becomes the panel height.
     */
    private int cursorY;                 // vertical position in display
    private int rowHeight = 30;          // height of one row of elements
    private int totalWidth = labelWidth + valueWidth + margin;
    private int totalHeight = 800;
    /**
     * Either the parsed document or, when transform filters are given, a synthetic element named
     * "Root" that holds the filtered nodes.
     */
    private XmlElement rootNode;
    /**
     * currentNode is the element whose view is shown (the root or a nested form); currentLayer is
     * the entry of layers, taken from currentNode, whose rows are drawn.
     */
    private XmlElement currentNode;
    private XmlElement currentLayer;
    /**
     * Layer elements of currentNode from getLayers, or the node itself when it has none;
     * layerIndex selects one and layerCount is the array length.
     */
    private XmlElement[] layers;
    private int layerCount;
    private int layerIndex = 0;
    private String rootTitle;
    JButton prevLayerButton;
    JButton nextLayerButton;
    private JLabel layerLabel;
    JButton prevDocButton;
    JButton nextDocButton;
    private JLabel docLabel;
    /**
     * Parents of the nested views. layerIndexStack and transporterIndexStack hold the layer index
     * and transporter tab each parent was left at; the three stacks grow and shrink together.
     */
    private Vector<XmlElement> parentStack = new Vector<XmlElement>();
    private Vector<Integer> layerIndexStack = new Vector<Integer>();
    private Vector<Integer> transporterIndexStack = new Vector<Integer>();
    /**
     * Form elements and alias containers met while drawing the current layer; each gets a button
     * in the lower part of the view, and ChildNodeListener opens the one clicked.
     */
    private Vector<XmlElement> childNodes = new Vector<XmlElement>();
    private int childCount = 0;
    private JButton[] transporterButtons;
    private XmlElement[][] transporters;
    private JButton[] childButtons;
    private JButton backButton = new JButton("zur\u00fcck");
    /**
     * Ensures the party section is drawn only once per view, at the place where the first party
     * element appears.
     */
    private boolean headerShown;
    private Font normalFont;
    private Font boldFont;
    private Font headerFont;
    /**
     * These maps are static, so every instance of the panel shares them; the lookup tables are
     * filled once in the static block, while fieldValues, pendingFields and displayedComponents
     * are rewritten while views are drawn.
     */
    private static final HashMap<String, String> partyTypes = new HashMap<String, String>();
    private static final HashMap<String, String> containerAliases;
    private static final HashMap<String, String> formTypes;
    private static final HashMap<String, String> sectionTypes;
    private static final HashMap<String, FieldEntry> fieldValues;
    private static final HashMap<String, HashSet<String>> pendingFields;
    private static final HashMap<String, String> textOnlyNodes;
    private static final HashMap<String, String> groupNodes;
    /**
     * Maps a row key (layer path, element name and first-attribute suffix) to the value area or
     * label already drawn for it, so a repeated key updates that row instead of adding a new one.
     */
    private static final HashMap<String, JComponent> displayedComponents;
    private static final HashMap<String, String> hiddenNodes;
    private static final HashMap<String, String> labelTitles;
    private static final HashMap<String, String> attributeLabels;
    private static final Color darkColor;    // borders,texts
    private static final Color mediumColor;  // elements
    private static final Color lightColor;   // elements
    private static final Color paleColor;    // background
    private static final Color accentColor;  // accent
     
    JPanel layerPanel = new JPanel();
    JScrollPane layerScroll = new JScrollPane();
    JPanel contentPanel = new JPanel();
    JScrollPane contentScroll = new JScrollPane();
    DocumentChangeListener documentListener;

    /**
     * Builds the fixed navigation bar (layer and document steppers) above a scrollable content
     * panel that uses absolute positioning; load must be called before any content appears.
     */
    public DocumentViewPanel(int width, DocumentChangeListener documentListener)
    {

        // create the panels
        layerPanel = new JPanel();
        layerScroll = new JScrollPane();
        layerScroll.setViewportView(layerPanel);

        contentScroll = new JScrollPane();
        contentPanel = new JPanel();
        contentScroll.setViewportView(contentPanel);
        this.documentListener = documentListener;

        // Caps the panel width at 750 pixels, whatever width the caller passes.
        if (width > totalWidth) {
            totalWidth = Math.min(width, 750);
        }

        normalFont = getFont();
        boldFont = normalFont.deriveFont(Font.BOLD);
        headerFont = normalFont.deriveFont(Font.BOLD, normalFont.getSize() + 2);

        // build the layer navigation bar
        layerPanel.setLayout(null);
        layerPanel.setSize(totalWidth, rowHeight);
        layerPanel.setBackground(paleColor);

        // layer navigation button 'previous'
        LayerNavListener layerNavListener = new LayerNavListener();
        prevLayerButton = new JButton("-");
        prevLayerButton.setBackground(mediumColor);
        prevLayerButton.setOpaque(true);
        prevLayerButton.setForeground(darkColor);
        prevLayerButton.setFocusPainted(false);
        prevLayerButton.setBorderPainted(false);
        prevLayerButton.setHorizontalAlignment(SwingConstants.LEFT);
        prevLayerButton.setHorizontalTextPosition(SwingConstants.LEFT);
        prevLayerButton.setFont(headerFont);
        // Layer stepper at x 0..50 ("-"), label at 50..350 (labelWidth + 50 = 300 wide), "+" at
        // 350..400, all one rowHeight (30) tall.
        prevLayerButton.setBounds(0, 0, 50, rowHeight);
        prevLayerButton.addActionListener(layerNavListener);
        layerPanel.add(prevLayerButton);

        // layer navigation prompt
        layerLabel = new JLabel();
        layerLabel.setBackground(mediumColor);
        layerLabel.setOpaque(true);
        layerLabel.setForeground(darkColor);
        layerLabel.setFont(headerFont);
        layerLabel.setHorizontalAlignment(SwingConstants.CENTER);
        layerLabel.setBounds(50, 0, labelWidth + 50, rowHeight);
        layerPanel.add(layerLabel);

        // layer navigation button 'next'
        nextLayerButton = new JButton("+");
        nextLayerButton.setBackground(mediumColor);
        nextLayerButton.setOpaque(true);
        nextLayerButton.setForeground(darkColor);
        nextLayerButton.setFocusPainted(false);
        nextLayerButton.setBorderPainted(false);
        nextLayerButton.setHorizontalAlignment(SwingConstants.LEFT);
        nextLayerButton.setHorizontalTextPosition(SwingConstants.LEFT);
        nextLayerButton.setFont(headerFont);
        nextLayerButton.setBounds(labelWidth + 100, 0, 50, rowHeight);
        nextLayerButton.addActionListener(layerNavListener);
        layerPanel.add(nextLayerButton);

        // document navigation button 'previous'
        DocumentNavListener docNavListener = new DocumentNavListener();
        prevDocButton = new JButton("-");
        prevDocButton.setBackground(mediumColor);
        prevDocButton.setOpaque(true);
        prevDocButton.setForeground(darkColor);
        prevDocButton.setFocusPainted(false);
        prevDocButton.setBorderPainted(false);
        prevDocButton.setHorizontalAlignment(SwingConstants.LEFT);
        prevDocButton.setHorizontalTextPosition(SwingConstants.LEFT);
        prevDocButton.setFont(headerFont);
        // Document stepper: "-" at x 430, label at 480 with width transporterWidth + 10 = 150, "+"
        // at 630; uses the starting transporterWidth of 140.
        prevDocButton.setBounds(labelWidth + 180, 0, 50, rowHeight);
        prevDocButton.addActionListener(docNavListener);
        layerPanel.add(prevDocButton);

        // document navigation prompt
        docLabel = new JLabel();
        docLabel.setBackground(mediumColor);
        docLabel.setOpaque(true);
        docLabel.setForeground(darkColor);
        docLabel.setFont(headerFont);
        docLabel.setHorizontalAlignment(SwingConstants.CENTER);
        docLabel.setBounds(labelWidth + 230, 0, transporterWidth + 10, rowHeight);
        layerPanel.add(docLabel);

        // document navigation button 'next'
        nextDocButton = new JButton("+");
        nextDocButton.setBackground(mediumColor);
        nextDocButton.setOpaque(true);
        nextDocButton.setForeground(darkColor);
        nextDocButton.setFocusPainted(false);
        nextDocButton.setBorderPainted(false);
        nextDocButton.setHorizontalAlignment(SwingConstants.LEFT);
        nextDocButton.setHorizontalTextPosition(SwingConstants.LEFT);
        nextDocButton.setFont(headerFont);
        nextDocButton.setBounds(labelWidth + 230 + transporterWidth + 10, 0, 50, rowHeight);
        nextDocButton.addActionListener(docNavListener);
        layerPanel.add(nextDocButton);

        // laying out the document viewer area
        layerScroll.setPreferredSize(new Dimension(totalWidth, rowHeight));
        // A null layout means every child needs explicit bounds, which is why showLayer sets size
        // and preferred size itself so the scroll pane knows the extent.
        contentPanel.setLayout(null);

        // set the width of the document view area
        // make this component fill the window
        contentScroll.setMinimumSize(new Dimension(totalWidth, 0));
        contentPanel.setSize(new Dimension(totalWidth, totalHeight));
        setLayout(new BorderLayout());
        this.add(layerScroll, BorderLayout.NORTH);
        this.add(contentScroll, BorderLayout.CENTER);
        // The one back button is reused in every nested view, so its listener is attached only
        // here.
        BackListener backListener = new BackListener();
        backButton.addActionListener(backListener);
    }
    /**
     * Stores the per-document arrays and shows the document at index; throws ParseException when
     * no data is given or the signer or encoding array is null or of a different length than the
     * data array.
     */
    public void load(String[] signerNames, String[] hashNames, String[] signNames, byte[][] dataBytes, String[] encodingNames, String[] refIdNames, XPathTransformFilter[][] filterGroups, int index)
        throws ParseException
    {

        // A null data array counts as zero documents, which ends up in the first exception.
        documentCount = (null == dataBytes) ? 0 : dataBytes.length;
        if (documentCount == 0) {
            throw new ParseException("No data provided", 0);
        } else if ((null == signerNames) || (documentCount != signerNames.length)) {
            throw new ParseException("Signer array has wrong length", 0);
        } else if ((null == encodingNames) || (documentCount != encodingNames.length)) {
            throw new ParseException("Charset array has wrong length", 0);
        }
        
        signers = signerNames;
        hashAlgorithms = hashNames;
        signAlgorithms = signNames;
        documentData = dataBytes;
        encodings = encodingNames;
        refIds = refIdNames;
        transformFilters = filterGroups;
        documentIndex = index;
        // parseDocument reads the arrays at documentIndex with the layerIndex already in the
        // field, so index must lie inside the arrays.
        this.parseDocument();
    }

    /**
     * Parses the document at documentIndex, optionally replaces the tree with transform-filtered
     * nodes, finds its layers, resets the view state and draws it; called by load and by document
     * navigation.
     */
    public void parseDocument()
        throws ParseException
    {

        byte[] data = documentData[documentIndex];
        String encoding = encodings[documentIndex];
        String signer = signers[documentIndex];
        String hashAlgorithm = hashAlgorithms[documentIndex];
        String signAlgorithm = signAlgorithms[documentIndex];
        // The reference id and filter arrays are optional as a whole; when absent the full parsed
        // document is shown.
        String ref = (null == refIds) ? null : refIds[documentIndex];
        XPathTransformFilter[] filters = (null == transformFilters) ? null : transformFilters[documentIndex];

        signerText = ((null == signer) || (signer.length() == 0)) ? null : ("Das Dokument wurde unterzeichnet von: " + signer);
        if (null == data) {
            throw new ParseException("No XML data provided.", 0);
        }
        // The encoding falls back to UTF-8 when this document has none.
        XmlElement doc = XmlParser.parse(data, (encoding != null) ? encoding : "UTF-8", true);
        this.rootNode = doc;
        // The title comes from the parsed document before any filtering, so the header keeps the
        // document's name even when rootNode becomes the synthetic "Root".
        rootTitle = nodeTitle(rootNode);

        // process any possible transform filters
        if (null != filters) {
            // "Root" is listed in hiddenNodes, so the synthetic container itself never becomes a
            // row; only the nodes it collects are shown.
            this.rootNode = new XmlElement(null, "Root");
            XmlNode node;
            // Hash and signature algorithm names default to sha256 and rsa when this document has
            // none.
            for (Iterator i = XadesSignature.getEnvelopedTransformNodes(doc, ref, filters, (null == hashAlgorithm) ? "sha256" : hashAlgorithm, (null == signAlgorithm) ? "rsa" : signAlgorithm).iterator(); i.hasNext(); ) {
                node = (XmlNode)i.next();
                if (node instanceof XmlElement)
                    rootNode.addElement((XmlElement)node);
                else if (node instanceof XmlText)
                    rootNode.addText((XmlText)node);
                else if (node instanceof XmlAttribute)
                    rootNode.addAttribute((XmlAttribute)node);
                else {
                    Log.trace("Filter returned unknown node type: " + node, 0);
                }
            }
        }
        layers = getLayers(rootNode);
        // A layer set is needed before drawing; getLayers returns the node itself when no layers
        // are found.
        if (null == layers)
            throw new ParseException("Empty layer node", 0);
        else {
            layerCount = layers.length;
            Log.trace("Found " + layerCount + " layers.", 40);
            currentNode = rootNode;
            // The layer is taken at the current layerIndex, which document navigation sets to 0
            // before this is called.
            currentLayer = layers[layerIndex];
            // Amended values belong to the forms of the document just left, as on a layer change.
            fieldValues.clear();
            pendingFields.clear();
            // The document is shown from its root, at the first transporter tab.
            transporterIndex = 0;
            parentStack.clear();
            layerIndexStack.clear();
            transporterIndexStack.clear();
            this.showLayer();
        }
    }

    /**
     * Maps the element name through labelTitles; for an ENSNDokument whose single IndicatorEN
     * descendant reads "false" the title changes, and any lookup failure (none or several
     * IndicatorEN) is logged and leaves the mapped title.
     */
    private final String nodeTitle(XmlElement element)
    {
        String name = element.getName();
        String title = name;

        if (labelTitles.containsKey(name))
            title = labelTitles.get(name);
        if (name.equalsIgnoreCase("ENSNDokument"))
            try {
                XmlElement eNElement = getChild(element, "IndicatorEN");
                if ((null != eNElement) && (eNElement.getTextValue().equalsIgnoreCase("false")))
                    title = "Sammelentsorgungsnachweis (SN)";
            }
            catch (Exception ex) {
                Log.error("ZKSPanel could not get the title: " + ex.getMessage());
                Log.exception(ex);
            }
        return title;
    }

    /**
     * Rebuilds the content panel for currentLayer: header, optional signer line, element rows
     * through addElements, buttons for child forms, the back button in nested views, then sizes,
     * navigation state and scroll position.
     */
    private final void showLayer()
    {
        JLabel selection;

        // transporters must be ready before addElements runs, because partyIndex and
        // addPartySection read transporters[transporterIndex].
        transporters = groupTransporters(currentLayer);
        transporterCount = (null == transporters) ? 0 : transporters.length;
        Log.trace((transporterCount > 0) ? ("Transporter " + transporterIndex + " of " + transporterCount + ".") : "No transportes.", 40);

        // save old scroll offset
        int oldScrollOffset = resetScroll ? 0 : contentScroll.getVerticalScrollBar().getValue();
        resetScroll = false; // reset scroll next time

        contentPanel.removeAll();
        int minWidth = transporterCount * transporterWidth;

        // Shrinks the tab width until all tabs fit into 750 pixels; 6 tabs of 140 give 840, so the
        // loop stops at 125 (6 × 125 = 750) and totalWidth becomes 750. The reduced
        // transporterWidth stays in the field for later views.
        if (minWidth > totalWidth) {
            while (minWidth > 750) {
                transporterWidth--;
                minWidth = transporterCount * transporterWidth;
            }
            totalWidth = minWidth;
        }
        contentPanel.setBackground(paleColor);

        // set the height that will be needed
        cursorY = 0;
        // The top view takes the title from the layer name or, for a non-layer root, from
        // rootTitle; nested views use the element name, and both are then mapped through
        // labelTitles.
        String name = (parentStack.size() == 0) ? layerTitle(currentLayer) : currentLayer.getName();

        if (labelTitles.containsKey(name))
            name = labelTitles.get(name);

        // add the header field
        selection = new JLabel(" " + name);
        selection.setBackground(mediumColor);
        selection.setOpaque(true);
        selection.setForeground(darkColor);
        selection.setFont(headerFont);
        selection.setBounds(0, cursorY, labelWidth + margin + valueWidth, 26);
        contentPanel.add(selection);
        cursorY += 32;

        // add the signer line
        if ((parentStack.size() == 0) && (null != signerText)) {
            JLabel signature = new JLabel(" " + signerText);
            signature.setBackground(paleColor);
            signature.setOpaque(true);
            signature.setForeground(darkColor);
            signature.setFont(normalFont);
            signature.setBounds(0, cursorY, labelWidth + margin + valueWidth, 20);
            contentPanel.add(signature);
            cursorY += 26;
        }
        childCount = 0;
        childNodes.removeAllElements();
        headerShown = false;
        // Row keys are valid for one drawing pass only, so the map is emptied before addElements
        // fills it again.
        displayedComponents.clear();
        String prefix = currentLayer.getName();
        // Only layers whose name ends in "Layer" give rows a path prefix ("Layer"); other views
        // start with a null path, so their rows are not registered in displayedComponents.
        prefix = prefix.endsWith("Layer") ? "Layer" : null;

        // AE and VE views pass their name as field key so addElements can show the values amended
        // from repeated sections of that name; other views pass null.
        String key = sectionTypes.containsKey(currentLayer.getName()) ? currentLayer.getName() : null;

        addElements(currentLayer, prefix, key);
        childCount = childNodes.size();
        // The "further details" label is drawn 6 pixels lower, and cursorY is set back so the
        // first button row lands 26 pixels below the original cursor.
        if (childCount > 0) {
            cursorY += 6;
            name = " weitere Angaben:";

            // selection element to show more children
            selection = new JLabel(name);
            selection.setBackground(paleColor);
            selection.setOpaque(true);
            selection.setForeground(darkColor);
            selection.setFont(boldFont);
            selection.setBounds(0, cursorY, labelWidth + margin + valueWidth, 20);
            contentPanel.add(selection);
            cursorY -= 6;

            // selection buttons
            ChildNodeListener childListener = new ChildNodeListener();
            childButtons = new JButton[childCount];
            for (int ci = 0; ci < childCount; ci++) {
                name = (childNodes.get(ci)).getName();
                if (labelTitles.containsKey(name))
                    name = labelTitles.get(name);
                childButtons[ci] =
                    new JButton((null == name)
                                ? (childNodes.get(ci)).getName()
                                : name);
                childButtons[ci].setBackground(accentColor);
                childButtons[ci].setForeground(Color.white);
                childButtons[ci].setOpaque(true);
                childButtons[ci].setFont(normalFont);
                // Buttons run in two columns: column 0 at x = 10, column 1 at x = 10 + 260 + 10 =
                // 280; the cursor moves down 26 before each even index, so buttons 0 and 1 share a
                // row.
                int column = (ci % 2);
                if (column == 0)
                    cursorY += 26;
                childButtons[ci].setBounds(margin + column * (buttonWidth + margin), cursorY, buttonWidth, 20);
                childButtons[ci].addActionListener(childListener);
                contentPanel.add(childButtons[ci]);
            }
            cursorY += 26;
        }

        // selection element to return to the parent
        if (parentStack.size() > 0) {
            backButton.setBackground(accentColor);
            backButton.setForeground(Color.white);
            backButton.setOpaque(true);
            backButton.setFont(normalFont);
            backButton.setBounds(margin, cursorY, labelWidth, 20);
            contentPanel.add(backButton);
            cursorY += 26;
        }
        // set sizes of the content panel so that the scroll pane knows them
        totalHeight = cursorY;
        Dimension dim = new Dimension(totalWidth, totalHeight);
        contentPanel.setSize(dim);
        contentPanel.setPreferredSize(dim);
        contentPanel.revalidate();

        // The steppers hide at the ends of their ranges, and the layer label hides when there is
        // only one layer; the listeners repeat the same bounds checks.
        prevLayerButton.setVisible(layerIndex > 0);
        nextLayerButton.setVisible(layerIndex + 1 < layerCount);
        buildLayerLabel();
        layerLabel.setText("Layer " + (1 + layerIndex) + ": " + buildLayerLabel());
        layerLabel.setVisible(layerCount > 1);
        prevDocButton.setVisible(documentIndex > 0);
        nextDocButton.setVisible(documentIndex + 1 < documentCount);
        docLabel.setText("Dokument " + (documentIndex + 1) + " von " + documentCount);
        layerScroll.revalidate();
        // Scroll values are applied later on the event thread, after the revalidated layout has
        // given the panels their new sizes; the layer bar always returns to the top.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                layerScroll.getVerticalScrollBar().setValue(0);
            }
        });
        // restore the previous scroll offset after the layout is done
        contentScroll.revalidate();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                contentScroll.getVerticalScrollBar().setValue(oldScrollOffset);
            }
        });
    }

    /**
     * Returns the layer's own name when it ends in "Layer", otherwise the document title, which is
     * also used when layerNode is null.
     */
    private final String layerTitle(XmlElement layerNode)
    {
        return ((null != layerNode) && (layerNode.getName().endsWith("Layer"))) ? layerNode.getName() : rootTitle;
    }

    /**
     * Label text for the current layer: its name (mapped through containerAliases) followed by the
     * values of the lib:ATBRolle and lib:ATBBefLfdNummer attributes when present.
     */
    private final String buildLayerLabel()
    {
        String label = layers[layerIndex].getName();

        if (containerAliases.containsKey(label))
            label = containerAliases.get(label);
        String role = layers[layerIndex].getAttributeValue("lib:ATBRolle");
        if (null != role)
            label = label + " " + role;
        role = layers[layerIndex].getAttributeValue("lib:ATBBefLfdNummer");
        if (null != role)
            label = label + " " + role;
        return label;
    }

    /**
     * Walks the children of element in document order and, depending on the child's name, files it
     * as a child form, groups it into an alias container, draws the party section, or draws a row
     * and recurses. parentPath builds the row keys for displayedComponents; fieldKey (non-null
     * only in AE/VE views) is the prefix for looking up amended values in fieldValues.
     */
    private final void addElements(XmlElement element, String parentPath, String fieldKey)
    {

        // The set comes straight out of pendingFields, so names removed below stay removed until
        // the maps are cleared on a layer or document change.
        HashSet pendingNames = (null == fieldKey) ? null : pendingFields.get(fieldKey);
        Iterator eNodes = (null == element) ? null : element.children();
        if (null != eNodes) {
            XmlElement eNode;
            String name;
            boolean inLayer;
            String fieldName;
            String key;
            boolean isDisplayed;
            Iterator aNodes;
            Object aName;
            JComponent component;
            
            while (eNodes.hasNext()) {

                Object oNode = eNodes.next();

                if (!(oNode instanceof XmlElement)) {
                    continue;
                }
                eNode = (XmlElement)oNode;

                name = eNode.getName();
                // Forms are not drawn inline; addUnique adds them to the child buttons, and for
                // AE/VE it merges a repeated occurrence into the first one.
                if (formTypes.containsKey(name)) {
                    addUnique(childNodes, eNode, sectionTypes.containsKey(name));
                } else if (containerAliases.containsKey(name) && (!element.getName().equalsIgnoreCase(containerAliases.get(name)))) {
                    String tName = containerAliases.get(name);
                    XmlElement child = findNode(childNodes, tName);
                    if (null == child){
                        child = new XmlElement("", tName);
                        childNodes.add(child);
                    }
                    child.addElement(eNode);
                } else if ((partyIndex(eNode) >= 0) && (fieldKey == null)) {
                    if (!headerShown) {
                        addPartySection((null != parentPath) ? (parentPath + ":" + name) : null);
                        headerShown = true;
                    }
                } else {
                    // A row key joins the layer path with the element name and its first-attribute
                    // suffix; layer elements use the bare name. inLayer is true only while a path
                    // is known.
                    inLayer = (null != parentPath);
                    fieldName = name + elementSuffix(eNode);
                    key = parentPath + ":" + (name.endsWith("Layer") ? name : fieldName);
                    // Hidden names draw no row, but the element is still descended into below, so
                    // its visible descendants still appear.
                    isDisplayed = isDisplayable(name);

                    if (isDisplayed) {

                        String fieldTitle = labelTitles.get(name);
                        if (null == fieldTitle)
                            fieldTitle = name;
                        else if (fieldTitle.length() == 0)
                            fieldTitle = "";

                        // check whether the element has a value
                        boolean valueExists = false;
                        try {
                            if (textOnlyNodes.containsKey(name)) {
                                String content = eNode.getTextValue();
                                valueExists = (null != content) && (content.length() > 0);
                            } else
                                valueExists = hasTextContent(eNode);
                        }
                        catch (Exception ex) {
                            Log.warning("ZKSPanel.showElements() could not check for content: " + ex.getMessage());
                            Log.exception(ex);
                        }
                        if (valueExists) {
                            String fieldValue = eNode.getTextValue();
                            boolean hasContent = null != fieldValue;
                            // Any element whose name contains "datum" in any case gets its value
                            // reordered into dotted day-month-year form by formatDate.
                            if ((hasContent) && (name.toLowerCase().indexOf("datum") >= 0))
                                fieldValue = formatDate(fieldValue);
                            // Indicator values become "Ja" only for "true" (any case) and "Nein"
                            // otherwise; when the title has %s, the statement is put into the
                            // title instead (" nicht" when false) and hasContent is cleared so the
                            // row is one bold full-width label.
                            if (name.toLowerCase().startsWith("indicator")) {
                                boolean indicate = hasContent ? fieldValue.equalsIgnoreCase("true") : false;
                                if (fieldTitle.indexOf("%s") < 0)
                                    fieldValue = indicate ? "Ja" : "Nein";
                                else {
                                    fieldTitle = StringUtil.replace(fieldTitle, "%s", (indicate) ? "" : " nicht");
                                    hasContent = false;
                                }
                                // An indicator without a labelTitles entry keeps its raw name as
                                // title; the first 9 characters ("Indicator") are cut, so
                                // IndicatorFoo shows as "Foo".
                                if (fieldTitle.toLowerCase().startsWith("indicator"))
                                    fieldTitle = fieldTitle.substring(9);
                            }
                            aNodes = eNode.attributeNames();

                            // add any interesting attributes to the value
                            if ((null != aNodes) && (aNodes.hasNext())) {
                                aName = aNodes.next();
                                if ((null != aName) && ((aName instanceof String))) {
                                    String aTag = (String)aName;
                                    int aPos = aTag.indexOf(":");
                                    aTag = (aPos < 0) || (aPos >= aTag.length()) ? aTag : aTag.substring(aPos + 1);
                                    if (attributeLabels.containsKey(aTag)) {
                                        String value = (eNode.getAttributeNode((String)aName)).getValue(false);
                                        if (null == value)
                                            Log.warning("Node " + eNode.getName() + " contains attribute " + aTag + " without value.");
                                        else
                                            fieldValue = fieldValue + " " + value;
                                    }
                                }
                                if (aNodes.hasNext())
                                    Log.warning("Node " + eNode.getName() + " contains several attributes. Only the first one is being displayed.");
                            }
                            JTextArea txtArea = null;
                            JLabel lbl = null;
                            // A key that is already on screen updates that row: a label with a
                            // different title turns red with the new title, and an existing value
                            // area gets the new value below.
                            if (displayedComponents.containsKey(key)) {
                                component = displayedComponents.get(key);
                                if ((component instanceof JTextArea)) {
                                    txtArea = (JTextArea)component;
                                }
                                if ((component instanceof JLabel)) {
                                    lbl = (JLabel)component;
                                    if (!lbl.getText().equals(" " + fieldTitle)) {
                                        lbl.setForeground(Color.red);
                                        lbl.setText(" " + fieldTitle);
                                    }
                                }
                            } else {
                                lbl = new JLabel(" " + fieldTitle);
                                lbl.setBackground(paleColor);
                                lbl.setOpaque(true);
                                lbl.setForeground(darkColor);
                                lbl.setFont(hasContent ? normalFont : boldFont);
                                lbl.setBounds(0, cursorY, labelWidth + (hasContent ? 0 : margin + valueWidth), 20);
                                contentPanel.add(lbl);
                            }
                            int height = 20;

                            // add the value field
                            if (null != txtArea) {
                                txtArea.setForeground(Color.red);
                                String displayText = StringUtil.toDisplayText(fieldValue);
                                txtArea.setText(displayText.equals("---") ? "" : displayText);
                                int grow = txtArea.getPreferredSize().height - txtArea.getHeight();
                                txtArea.setSize(valueWidth, txtArea.getPreferredSize().height);
                                height = Math.max(txtArea.getHeight(), 20);
                                shiftComponents(txtArea.getY(), grow);
                            }
                            else if (hasContent) {
                                // In AE/VE views the value amended from a later section with the
                                // same key replaces the element's own value and is drawn in red;
                                // "---" is shown as an empty area.
                                FieldEntry colorizedField = null == fieldKey ? null : fieldValues.get(fieldKey + ":" + fieldName);
                                String fieldFill = (null == colorizedField) || (null == colorizedField.getValue()) ? StringUtil.toDisplayText(fieldValue) :
                                                   (colorizedField.getValue().equals("---") ? "" : colorizedField.getValue());

                                txtArea = new JTextArea(fieldFill);
                                txtArea.setSize(valueWidth, 20);
                                txtArea.setFont(normalFont);
                                txtArea.setLineWrap(true);
                                txtArea.setEditable(false);
                                txtArea.setBackground(Color.white);
                                txtArea.setForeground((null == colorizedField) ? Color.black : Color.red);
                                // The area is sized to its preferred height for the wrapped text,
                                // so long values take several lines and the row height follows.
                                txtArea.setBounds(labelWidth + margin, cursorY, valueWidth, txtArea.getPreferredSize().height);
                                contentPanel.add(txtArea);
                                height = Math.max(txtArea.getHeight(), 20);
                            }
                            // Removing the name marks the amended value as shown, so the loop
                            // after the children does not draw it a second time.
                            if ((null != pendingNames) && (pendingNames.contains(fieldName))) {
                                pendingNames.remove(fieldName);
                            }
                            // Rows are registered only while a path is known, which is what lets a
                            // repeated key find the row drawn first.
                            if (inLayer) {
                                if (null != txtArea)
                                    displayedComponents.put(key, txtArea);
                                else if (null != lbl)
                                    displayedComponents.put(key, lbl);
                            }
                            cursorY += height + 6;
                        }
                    }
                    // Group elements (Daten, BGSNumber) restart the path with their own name;
                    // otherwise the path extends only inside a known path. The amended-value key
                    // grows the same way amendValues builds it: fieldKey + ":" + name + suffix.
                    String nextPath = groupNodes.containsKey(name) ? name : inLayer ? key : null;
                    String nextKey = (null == fieldKey) ? null : fieldKey + ":" + name + elementSuffix(eNode);

                    addElements(eNode, nextPath, nextKey);
                }
            }
        }

        // show the amended values that are not yet displayed
        if ((null != pendingNames) && (!pendingNames.isEmpty())) {
            for (Iterator i = pendingNames.iterator(); i.hasNext(); ) {
                String name = (String)i.next();
                FieldEntry colorizedField = null == name ? null : fieldValues.get(fieldKey + ":" + name);
                if (null != colorizedField) {
                    boolean hasContent = true;
                    String fieldTitle = colorizedField.getTitle();
                    JLabel labelField = new JLabel(" " + fieldTitle);
                    labelField.setBackground(paleColor);
                    labelField.setOpaque(true);
                    labelField.setForeground(darkColor);
                    labelField.setFont(hasContent ? normalFont : boldFont);
                    labelField.setBounds(0, cursorY, labelWidth + (hasContent ? 0 : margin + valueWidth), 20);
                    contentPanel.add(labelField);

                    JTextArea fieldArea = new JTextArea(colorizedField.getValue());
                    fieldArea.setSize(valueWidth, 20);
                    fieldArea.setFont(normalFont);
                    fieldArea.setLineWrap(true);
                    fieldArea.setEditable(false);
                    fieldArea.setBackground(Color.white);
                    fieldArea.setForeground(Color.black);
                    fieldArea.setBounds(labelWidth + margin, cursorY, valueWidth, fieldArea.getPreferredSize().height);
                    contentPanel.add(fieldArea);
                    int height = Math.max(fieldArea.getHeight(), 20);
                    cursorY += height + 6;
                }
            }
        }
    }

    /**
     * Moves every component lying below y0 down by dy pixels; a dy of zero or less leaves the
     * layout unchanged.
     */
    private final void shiftComponents(int y0, int dy)
    {
        if (dy < 1) {
            return;
        }
        // The tree lock keeps the component list stable while positions are changed.
        synchronized (contentPanel.getTreeLock()) {
            Component[] comps = contentPanel.getComponents();
            for (Component comp : comps) {
                if (comp.getY() > y0) {
                    comp.setLocation(comp.getX(), comp.getY() + dy);
                }
            }
        }
    }

    /**
     * Appends node unless an element of the same name (ignoring case) is already listed; when
     * amend is set, the node's values are merged into the listed one and no second button is made.
     * Without amend, a same-named node is still dropped. A null list is ignored.
     */
    private final void addUnique(Vector<XmlElement> addedNodes, XmlElement node, boolean amend)
    {

        if (null == addedNodes) {
            return;
        }
        String name = node.getName();
        boolean append = true;
        int nodeCount = addedNodes.size();

        for (int n = 0; n < nodeCount; n++) {

            XmlElement setNode = addedNodes.elementAt(n);
            if (setNode.getName().equalsIgnoreCase(name)) {

                if (amend) {
                    amendValues(setNode, node, name);
                    append = false;
                }
                break;
            }
        }
        
        if (append) {
            addedNodes.add(node);
        }
    }

    /**
     * Merges the descendants of element into target: for each child it finds a target child of the
     * same name whose attributes match (values ignoring case) or creates one with those
     * attributes, records displayable values in fieldValues and pendingFields under prefix, and
     * recurses with the extended prefix.
     */
    private final void amendValues(XmlElement target, XmlElement element, String prefix)
    {

        Iterator eNodes = (null == element) ? null : element.children();
        if (null != eNodes) {

            while (eNodes.hasNext()) {

                Object oNode = eNodes.next();
                if ((oNode instanceof XmlElement)) {

                    XmlElement eNode = (XmlElement)oNode;
                    String name = eNode.getName();
                    // Nested forms and alias elements are left out of the merge, matching how
                    // addElements files them separately.
                    if (formTypes.containsKey(name)) {
                        continue;
                    }
                    if ((containerAliases.containsKey(name)) && (!element.getName().equalsIgnoreCase(containerAliases.get(name)))) {
                        continue;
                    }
                    boolean targetFound = false;
                    // A target child matches when it has every attribute of the source child with
                    // an equal value; a source child without attributes matches the first target
                    // child of that name.
                    XmlElement[] tNodes = target.getChildren(null, name);
                    XmlElement tNode = null;

                    if (null != tNodes) {
                        for (XmlElement tn : tNodes) {
                            boolean hasSameAttribs = true;
                            Iterator aNodes = (eNode.getAttributes()).iterator();
                            while (aNodes.hasNext()) {
                                XmlAttribute aNode = (XmlAttribute)aNodes.next();
                                XmlAttribute tNodeAttrib = tn.getAttributeNode(aNode.getName());
                                if ((null == tNodeAttrib) || (!tNodeAttrib.getValue(false).equalsIgnoreCase(aNode.getValue(false)))) {
                                    hasSameAttribs = false;
                                    break;
                                }
                            }
                            if (hasSameAttribs) {
                                targetFound = true;
                                tNode = tn;
                                break;
                            }
                        }
                    }

                    if (!targetFound) {

                        // Without a match, an empty copy with the same namespace, name and
                        // attributes is appended so the recursion below has a place to merge into.
                        tNode = new XmlElement(eNode.getNamespace(), eNode.getName());
                        Iterator aNodes = (eNode.getAttributes()).iterator();
                        while (aNodes.hasNext()) {
                            XmlAttribute aNode = (XmlAttribute)aNodes.next();
                            tNode.setAttribute(aNode.getName(), aNode.getValue(false));
                        }
                        target.addElement(tNode);
                    }

                    String tKey = elementSuffix(eNode);
                    String fieldTitle;
                    if (isDisplayable(name)) {
                        fieldTitle = labelTitles.get(name);
                        if (null == fieldTitle)
                            fieldTitle = name;
                        else if (fieldTitle.length() == 0)
                            fieldTitle = "";

                        boolean valueExists = false;
                        try {
                            if (textOnlyNodes.containsKey(name)) {
                                String content = eNode.getTextValue();
                                valueExists = (null != content) && (content.length() > 0);
                            } else
                                valueExists = hasTextContent(eNode);
                        }
                        catch (Exception ex) {
                            Log.warning("ZKSPanel.amendValues() could not check for content: " + ex.getMessage());
                            Log.exception(ex);
                        }
                        if (valueExists) {
                            String fieldValue = eNode.getTextValue();
                            boolean hasContent = null != fieldValue;
                            if ((hasContent) && (name.toLowerCase().indexOf("datum") >= 0)) {
                                fieldValue = formatDate(fieldValue);
                            }
                            // Only the Ja/Nein mapping is applied here; titles with %s keep the
                            // raw text value.
                            if (name.toLowerCase().startsWith("indicator")) {
                                boolean indicate = hasContent ? fieldValue.equalsIgnoreCase("true") : false;
                                if (fieldTitle.indexOf("%s") < 0) {
                                    fieldValue = indicate ? "Ja" : "Nein";
                                }
                            }
                            // The key is prefix:name+suffix, the same form addElements builds as
                            // fieldKey + ":" + fieldName, for example "AE:Menge:Einheit:t" for a
                            // Menge child with Einheit="t" under an AE prefix.
                            fieldValues.put(prefix + ":" + name + tKey,
                                            new FieldEntry(fieldTitle, StringUtil.toDisplayText(fieldValue)));
                            HashSet fieldSet = pendingFields.get(prefix);
                            if (null == fieldSet) {
                                fieldSet = new HashSet();
                                pendingFields.put(prefix, fieldSet);
                            }
                            fieldSet.add(name + tKey);
                        }
                    }
                    // Recursion runs even for hidden or empty elements so their descendants are
                    // merged too.
                    amendValues(tNode, eNode, prefix + ":" + name + tKey);
                }
            }
        }
    }

    /**
     * Returns ":" + first attribute name + ":" + its value (or just ":" + name when the value is
     * null), and "" for an element without attributes; Einheit="t" gives ":Einheit:t".
     */
    private final String elementSuffix(XmlElement node)
    {

        String key = "";
        Iterator aNodes = node.attributeNames();

        if ((null != aNodes) && (aNodes.hasNext())) {
            Object aTag = aNodes.next(); // first attribute only
            if ((null != aTag) && ((aTag instanceof String))) {
                XmlAttribute xa = node.getAttributeNode((String)aTag);
                String value = null == xa ? null : xa.getValue(false);
                key = key + ":" + aTag + ((null == value) ? "" : (":" + value));
            }
        }
        return key;
    }

    /**
     * Rewrites a two-dash date into dotted form: with the first dash after position 2 (YYYY-MM-DD)
     * the parts are reversed to DD.MM.YYYY, otherwise (DD-MM-YYYY) only the separators change.
     * Everything after the second dash becomes the last part, and strings without two dashes, or
     * with a leading dash, are returned unchanged.
     */
    private final String formatDate(String dateString)
    {

        String fdate = dateString;
        int i1 = dateString.indexOf("-");
        int i2 = (i1 > 0) ? dateString.indexOf("-", i1 + 1) : -1;

        if ((i1 > 0) && (i2 > 0)) {
            String tag = (i1 > 2) ? dateString.substring(i2 + 1) : dateString.substring(0, i1);
            String jahr = (i1 > 2) ? dateString.substring(0, i1) : dateString.substring(i2 + 1);
            fdate = tag + "." + dateString.substring(i1 + 1, i2) + "." + jahr;
        }
        return fdate;
    }

    /**
     * Linear search for the first node with the given name, ignoring case; null when none matches.
     */
    private final XmlElement findNode(Vector<XmlElement> nodes, String name)
    {
        int nodeCount = nodes.size();
        for (int n = 0; n < nodeCount; n++) {
            XmlElement node = nodes.elementAt(n);
            if (node.getName().equalsIgnoreCase(name)) {
                return node;
            }
        }
        return null;
    }

    /**
     * Returns -1 for a non-party element, 0 when its transporterName equals that of the first
     * member of the selected tab, and 1 otherwise; needs transporters to hold at least
     * transporterIndex + 1 groups.
     */
    private final int partyIndex(XmlElement node)
    {

        String name = node.getName();
        int index = 0;
        if (partyTypes.containsKey(name))
            index = transporterName(node).equalsIgnoreCase(transporterName((transporters[transporterIndex])[0])) ? 0 : 1;
        else {
            index = -1;
        }
        return index;
    }

    /**
     * Forms and exact hiddenNodes names are hidden; otherwise a name is hidden when it matches a
     * wildcard key, "*X" meaning it ends with X and "X*" meaning it starts with X. For example
     * "ErzeugerLayer" matches "*Layer" and is hidden, while "Menge" matches nothing and is
     * displayable.
     */
    private final boolean isDisplayable(String name)
    {

        boolean canDisplay = false;
        if (formTypes.containsKey(name)) {
            canDisplay = false;
        } else if (hiddenNodes.containsKey(name)) {
            canDisplay = false;
        } else
            for (String test : hiddenNodes.keySet()) {
                int pos = test.indexOf("*");
                if (pos == 0) {

                    canDisplay = !name.endsWith(test.substring(1));
                    if (!canDisplay) {
                        break;
                    }
                } else if ((pos > 0) && (name.startsWith(test.substring(0, pos)))) {
                    canDisplay = false;
                    break;
                }
                canDisplay = true;
            }
        return canDisplay;
    }

    /**
     * Draws the party block: header, a tab strip when there are several groups, the selected
     * group's name, the rows of every member of that group, and a closing line. The argument is
     * the row path prefix and is passed to addElements as parentPath, with no amended-value key.
     */
    private final void addPartySection(String fieldKey)
    {

        cursorY += 6;
        JLabel selection = new JLabel(" Angaben zu den Abfallwirtschaftsbeteiligten");
        selection.setBackground(mediumColor);
        selection.setOpaque(true);
        selection.setForeground(darkColor);
        selection.setFont(boldFont);
        selection.setBounds(0, cursorY, totalWidth, 20);
        contentPanel.add(selection);
        cursorY += 20;

        // add the transporter selection if more then one transporter
        if (transporterCount > 1) {
            TransporterListener transporterListener = new TransporterListener();
            transporterButtons = new JButton[transporterCount];
            for (int ti = 0; ti < transporterCount; ti++) {
                transporterButtons[ti] = new JButton(transporterName((transporters[ti])[0]));
                transporterButtons[ti].setBackground((transporterIndex == ti) ? paleColor : lightColor);
                transporterButtons[ti].setOpaque(true);
                transporterButtons[ti].setForeground(darkColor);
                transporterButtons[ti].setFont(normalFont);
                transporterButtons[ti].setFocusPainted(false);
                transporterButtons[ti].setBorderPainted(false);
                transporterButtons[ti].setHorizontalAlignment(SwingConstants.LEFT);
                transporterButtons[ti].setHorizontalTextPosition(SwingConstants.LEFT);
                transporterButtons[ti].addActionListener(transporterListener);
                int wid = (ti < transporterCount - 1) ? (transporterWidth - 1) : (totalWidth - ti * transporterWidth);
                transporterButtons[ti].setBounds(ti * transporterWidth, cursorY, wid, 20);
                contentPanel.add(transporterButtons[ti]);
                if (ti < transporterCount - 1) {

                    JLabel select = new JLabel();
                    // The separators on both sides of the selected tab are dark, the others
                    // medium, framing the selected tab.
                    select.setBackground((ti == transporterIndex - 1) || (ti == transporterIndex) ? darkColor : mediumColor);
                    select.setBounds(ti * transporterWidth + wid, cursorY, 1, 20);
                    select.setOpaque(true);
                    contentPanel.add(select);
                }
            }
            cursorY += 20;
            // A dark line runs under the tabs left of and right of the selected one, leaving a gap
            // beneath the selected tab so it reads as open; the cursor moves one pixel when either
            // line exists.
            if (transporterIndex > 0) {
                int cWidth = transporterIndex * transporterWidth;
                JLabel select = new JLabel();
                select.setOpaque(true);
                select.setBackground(darkColor);
                select.setBounds(0, cursorY, cWidth, 1);
                contentPanel.add(select);
            }
            if (transporterIndex < transporterCount - 1) {
                int cWidth1 = (transporterIndex + 1) * transporterWidth - 1;
                JLabel select = new JLabel();
                select.setOpaque(true);
                select.setBackground(darkColor);
                select.setBounds(cWidth1, cursorY, totalWidth - cWidth1, 1);
                contentPanel.add(select);
            }
            if ((transporterIndex > 0) || (transporterIndex < transporterCount - 1)) {
                cursorY++;
            }
        }
        int height = 32;
        // The group's name comes from its first member, the same name groupByName used to build
        // the group.
        JLabel name = new JLabel(" " + transporterName((transporters[transporterIndex])[0]));
        name.setBackground(paleColor);
        name.setForeground(darkColor);
        name.setFont(boldFont);
        name.setBounds(0, cursorY, totalWidth, height);
        contentPanel.add(name);
        cursorY += height;

        // All members of the selected group are drawn one after the other, so repeated elements of
        // the same party appear in one tab.
        for (int i = 0; i < (transporters[transporterIndex]).length; i++) {
            XmlElement member = (transporters[transporterIndex])[i];
            addElements(member, fieldKey, null);
        }
        selection = new JLabel(" Ende der Angaben zum Abfallwirtschaftsbeteiligten");
        selection.setBackground(mediumColor);
        selection.setOpaque(true);
        selection.setForeground(darkColor);
        selection.setFont(boldFont);
        selection.setBounds(0, cursorY, labelWidth + margin + valueWidth, 20);
        contentPanel.add(selection);
        cursorY += 38;
    }

    /**
     * Shortcut for the shallowest single descendant with the given name; throws ParseException
     * when none or several are found.
     */
    private final XmlElement getChild(XmlElement element, String nodeName)
        throws ParseException
    {
        return getChildMatching(element, nodeName, null);
    }
    private final XmlElement getChildMatching(XmlElement element, String nodeName, String indicatorName)
            throws ParseException
        {
            // A null name is rejected before the search; the name is wrapped in a one-element path
            // so findChildByPath applies no value condition.
            if (null == nodeName) {
                throw new ParseException("No name provided'.", 0);
            }
            String[] names = new String[1];
            names[0] = nodeName;
            return findChildByPath(element, names, indicatorName);
        }

    /**
     * Searches below element for names[0], without descending into matches, and returns the
     * shallowest one. With three names, the match must have a single names[1] descendant whose
     * text equals names[2], ignoring case. With indicatorName set, it must have a single
     * descendant of that name with non-empty text.
     */
    private final XmlElement findChildByPath(XmlElement element, String[] names, String indicatorName)
        throws ParseException
    {

        if ((null == names) || (names.length < 1)) {
            throw new ParseException("No condition provided'.", 0);
        }
        Vector nodeList = new Vector();
        Vector<Integer> nodeDepthList = new Vector<Integer>();
        collectChildrenAtDepth(element, names[0], nodeList, nodeDepthList, 0);
        boolean containsValue = names.length == 3;
        boolean containsIndicator = indicatorName != null;
        int nodeCount = nodeList.size();
        int bestIndex = -1;
        int bestDepth = -1;
        boolean multiFlag = false;
        
        // Matches arrive in depth-first order, so a deeper one can come before a shallower one; a
        // shallower passing match replaces the best and clears multiFlag. Any later match at the
        // best depth sets multiFlag, whether or not it passes the filters. Depths 2, 1, 1 thus
        // pick the first depth-1 node and then fail on the second.
        for (int n = 0; n < nodeCount; n++) {
            XmlElement node = (XmlElement)nodeList.get(n);
            int depth = nodeDepthList.elementAt(n).intValue();
            if ((depth < bestDepth) || (bestDepth < 0)) {
                if ((!containsValue) || (hasValue(node, names[1], names[2]))) {
                    if ((!containsIndicator) || (hasContent(node, indicatorName))) {
                        bestIndex = n;
                        bestDepth = depth;
                        multiFlag = false;
                    }
                }
            } else if (depth == bestDepth) {
                multiFlag = true;
            }
        }
        
        // Several matches at the chosen depth count as ambiguous and fail instead of picking one.
        if (multiFlag) {
            throw new ParseException("Found more than one child nodes named '" + names[0] + "' at depth " + bestDepth + ".", 0);
        }
        if (bestIndex < 0) {
            throw new ParseException("Could not find a child nodes named '" + names[0] + (names.length > 1 ? ("' with node '" + names[1] + "' content '" + names[2]) : "") + "'", 0);
        }
        return (XmlElement)nodeList.elementAt(bestIndex);
    }

    /**
     * True when node has exactly one descendant named indicatorName and its text is non-empty; no
     * match, several matches or null text give false, with the failure logged.
     */
    private final boolean hasContent(XmlElement node, String indicatorName)
    {
        boolean exists = false;
        try {
            XmlElement element = getSingleChild(node, indicatorName);
            String content = (null == element) ? null : element.getText();
            exists = (null == content) ? false : (content.length() > 0);
        }
        catch (Exception ex) {
            Log.warning("ZKSPanel.hasContent() could not check for content: " + ex.getMessage());
            Log.exception(ex);
        }
        return exists;
    }

    /**
     * True when the single descendant named indicatorName has text equal to indicatorValue,
     * ignoring case; throws ParseException unless exactly one such descendant exists.
     */
    private final boolean hasValue(XmlElement node, String indicatorName, String indicatorValue)
        throws ParseException
    {

        XmlElement indicator = getSingleChild(node, indicatorName);
        return (null == indicator) ? false : indicator.getTextValue().equalsIgnoreCase(indicatorValue);
    }

    /**
     * Counts every matching descendant (not descending into matches) and throws ParseException
     * unless there is exactly one.
     */
    private final XmlElement getSingleChild(XmlElement node, String childName)
        throws ParseException
    {
        Vector nodeList = new Vector();
        collectChildren(node, childName, nodeList);
        XmlElement childNode;
        if (nodeList.size() == 1)
            childNode = (XmlElement)nodeList.get(0);
        else {
            throw new ParseException("Found " + nodeList.size() + " child nodes named '" + childName + "'.", 0);
        }
        return childNode;
    }

    private final void collectChildren(XmlElement vNode, String elementName, Vector<XmlElement> nodeList)
    {
        collectChildrenAtDepth(vNode, elementName, nodeList, null, 0);
    }

    /**
     * Depth-first search below parentNode: a matching element is collected with its depth (0 for
     * direct children) and not searched further, while other elements with children are searched
     * one level deeper. nodeDepthList may be null when depths are not needed.
     */
    private final void collectChildrenAtDepth(XmlElement parentNode, String elementName, Vector<XmlElement> nodeList, Vector<Integer> nodeDepthList, int currentDepth)
    {
        Iterator eNodes = (null == parentNode) ? null : parentNode.children();
        if (null != eNodes) {
            while (eNodes.hasNext()) {
                Object oNode = eNodes.next();
                if (!(oNode instanceof XmlElement)) {
                    continue;
                }
                XmlElement eNode = (XmlElement)oNode;
                if (eNode.getName().equalsIgnoreCase(elementName)) {
                    if (null != nodeDepthList) {
                        nodeDepthList.add(new Integer(currentDepth));
                    }
                    nodeList.add(eNode);
                } else {
                    if (eNode.getChildCount() > 0) {
                        collectChildrenAtDepth(eNode, elementName, nodeList, nodeDepthList, currentDepth + 1);
                    }
                }
            }
        }
    }

    /**
     * True when any descendant has the given name, ignoring case; FoundFlag carries the result out
     * of the recursion.
     */
    private final boolean containsChild(XmlElement parentNode, String elementName)
    {

        FoundFlag found = new FoundFlag();
        markChild(parentNode, elementName, found);
        return found.isFound();
    }

    private final void markChild(XmlElement parentNode, String elementName, FoundFlag found)
    {

        Iterator eNodes = (null == parentNode) ? null : parentNode.children();
        if (null != eNodes) {

            while (eNodes.hasNext()) {

                Object oNode = eNodes.next();
                if (!(oNode instanceof XmlElement)) {
                    continue;
                }
                XmlElement eNode = (XmlElement)oNode;
                if (eNode.getName().equalsIgnoreCase(elementName)) {
                    found.markFound();
                } else if (eNode.getChildCount() > 0) {
                    markChild(eNode, elementName, found);
                }
            }
        }
    }
    /**
     * When scanLayers finds a layer outside forms, returns the node itself if its name has at
     * least one character before a trailing "Layer", followed by every such element below it in
     * document order, including nested layers and those inside forms. Without layers, returns an
     * array holding only node.
     */
    private final XmlElement[] getLayers(XmlElement node)
    {
        Vector layerNodes = new Vector();

        if (hasLayers(node)) {
            if (node.getName().substring(1).endsWith("Layer")) {
                layerNodes.add(node);
            }
            collectLayers(node, layerNodes);
        } else {
            layerNodes.add(node);
        }
        return (XmlElement[])layerNodes.toArray(new XmlElement[0]);
    }

    private final boolean hasLayers(XmlElement node)
    {
        if (null == node) {
            return false;
        }
        FoundFlag layerFlag = new FoundFlag();
        scanLayers(node, layerFlag);
        return layerFlag.isFound();
    }

    /**
     * Sets the flag when an element ending in "Layer" is found; it does not look inside forms or
     * inside a layer once found, and keeps scanning siblings afterwards.
     */
    private final void scanLayers(XmlElement parentNode, FoundFlag layerFlag)
    {

        if ((null == parentNode) || (parentNode.getChildCount() <= 0)) {
            return;
        }
        Iterator eNodes = parentNode.children();
        if (null != eNodes) {

            while (eNodes.hasNext()) {

                Object oNode = eNodes.next();
                if (!(oNode instanceof XmlElement)) {
                    continue;
                }
                XmlElement eNode = (XmlElement)oNode;
                String eName = eNode.getName();
                if (null != formTypes.get(eName)) {
                    Log.trace("Found form=" + eName, 40);
                } else if (eName.endsWith("Layer")) {
                    layerFlag.markFound();
                    Log.trace("Found layer=" + eName, 40);
                } else {
                    scanLayers(eNode, layerFlag);
                }
            }
        }
    }

    /**
     * Collects every descendant whose name, minus its first character, ends in "Layer", so an
     * element named exactly "Layer" is not collected; it also descends into layers and forms.
     */
    private final void collectLayers(XmlElement node, Vector<XmlElement> nodeList)
    {

        Iterator eNodes = (null == node) ? null : node.children();

        if (null != eNodes) {
            while (eNodes.hasNext()) {
                Object oNode = eNodes.next();
                if (!(oNode instanceof XmlElement)) {
                    continue;
                }
                XmlElement eNode = (XmlElement)oNode;
                String eName = eNode.getName().substring(1);
                if (eName.endsWith("Layer")) {
                    nodeList.add(eNode);
                }
                if (eNode.getChildCount() > 0) {
                    collectLayers(eNode, nodeList);
                }
            }
        }
    }

    /**
     * Finds all party elements of the layer and groups them into tabs by transporterName.
     */
    private final XmlElement[][] groupTransporters(XmlElement node)
    {
        Vector transporterList = new Vector();
        collectTransporters(node, transporterList);
        return groupByName(transporterList);
    }

    /**
     * Party elements are collected without looking inside them, forms are skipped, and every other
     * element with children is searched, alias containers included.
     */
    private final void collectTransporters(XmlElement node, Vector<XmlElement> nodeList)
    {

        Iterator eNodes = (null == node) ? null : node.children();
        if (null != eNodes) {
            while (eNodes.hasNext()) {
                Object oNode = eNodes.next();
                if (!(oNode instanceof XmlElement)) {
                    continue;
                }
                XmlElement eNode = (XmlElement)oNode;
                String eName = eNode.getName();
                if (partyTypes.containsKey(eName)) {
                    nodeList.add(eNode);
                } else if (formTypes.containsKey(eName)) {
                    continue;
                } else if (eNode.getChildCount() > 0) {
                    collectTransporters(eNode, nodeList);
                }
            }
        }
    }

    /**
     * Groups elements with equal transporterName (ignoring case) in order of first appearance. For
     * Erzeuger, Befoerderer (LfdNr 1), Befoerderer (LfdNr 2), Erzeuger the result is [Erzeuger,
     * Erzeuger], [Beförderer 1], [Beförderer 2]. No elements give an empty array.
     */
    private final XmlElement[][] groupByName(Vector<XmlElement> elements)
    {

        Vector nodeLists = new Vector();
        int nodeCount = elements.size();
        if (nodeCount > 0) {
            XmlElement[] nodes = (XmlElement[])elements.toArray(new XmlElement[0]);
            boolean[] usedFlags = new boolean[nodeCount];
            Arrays.fill(usedFlags, false);
            for (int ni = 0; ni < nodeCount; ni++) {
                if (!usedFlags[ni]) {
                    usedFlags[ni] = true;
                    XmlElement node = nodes[ni];
                    Vector nodeList = new Vector();
                    nodeList.add(node);
                    String nodeName = transporterName(node);

                    for (int ni2 = ni + 1; ni2 < nodeCount; ni2++) {
                        if (!usedFlags[ni2]) {
                            XmlElement node2 = nodes[ni2];
                            if (nodeName.equalsIgnoreCase(transporterName(node2))) {
                                usedFlags[ni2] = true;
                                nodeList.add(node2);
                            }
                        }
                    }
                    nodeLists.add(nodeList);
                }
            }
        }

        int nodeListCount = nodeLists.size();
        XmlElement[][] groups = new XmlElement[nodeListCount][];
        for (int gi = 0; gi < nodeListCount; gi++) {
            groups[gi] = (XmlElement[])((Vector)nodeLists.get(gi)).toArray(new XmlElement[0]);
        }
        return groups;
    }

    /**
     * Display name of a party: the element name with "oe" replaced by "ö", plus a space and the
     * text of its single LfdNr<name> descendant when exactly one exists; several such descendants
     * leave the number off.
     */
    private final String transporterName(XmlElement vNode)
    {

        String elementName = vNode.getName();
        String number = "";
        if (containsChild(vNode, "LfdNr" + elementName)) {
            try {
                number = " " + getSingleChild(vNode, "LfdNr" + elementName).getText();
            }
            catch (ParseException ex) {
                number = "";
            }
        }
        return StringUtil.replace(elementName, "oe", "\u00f6") + number;
    }

    /**
     * Depth-first check for text: at each level the first non-element child decides, returning
     * whether that node's text value is non-empty; element children are checked in order until one
     * reports text.
     */
    private final boolean hasTextContent(XmlElement node)
    {
        if (null != node) {
            Iterator eNodes = node.children();
            while (eNodes.hasNext()) {
                Object next = eNodes.next();
                if (!(next instanceof XmlElement)) {
                    String nodeValue = node.getTextValue();
                    return (null != nodeValue) && (nodeValue.length() > 0);
                }
                if (hasTextContent((XmlElement)next)) {
                    return true;
                }
            }
        }
        return false;
    }

    static {
        // Element names treated as parties; only membership is checked in this panel.
        partyTypes.put("Abfallerzeuger", "");
        partyTypes.put("Erzeugerbetrieb", "");
        partyTypes.put("Erzeuger", "");
        partyTypes.put("Befoerderer", "LfdNrBefoerderer");
        partyTypes.put("Abfallentsorger", "");
        partyTypes.put("Entsorger", "");
        partyTypes.put("Lager", "");
        // Elements collected under a common UNSListe container node by addElements.
        containerAliases = new HashMap();
        containerAliases.put("UNSNummer", "UNSListe");
        containerAliases.put("UNSNummern", "UNSListe");
        // Names of forms that become child buttons instead of inline rows; scanLayers and
        // collectTransporters do not look inside them.
        formTypes = new HashMap();
        formTypes.put("Adressanforderung", "");
        formTypes.put("AE", "");
        formTypes.put("AGSBescheid", "");
        formTypes.put("AltholzV", "");
        formTypes.put("AltoelV", "");
        formTypes.put("BB", "");
        formTypes.put("BGSDokument", "");
        formTypes.put("BGSExzerpt", "");
        formTypes.put("BGSNrAnforderung", "");
        formTypes.put("Dateianhang", "");
        formTypes.put("EGFDokument", "");
        formTypes.put("DADokument", "");
        formTypes.put("ENSNAnordnung", "");
        formTypes.put("ENSNDokument", "");
        formTypes.put("ENSNExzerpt", "");
        formTypes.put("EB", "");
        formTypes.put("FRDokument", "");
        formTypes.put("FreieXMLStruktur", "");
        formTypes.put("GGVS", "");
        formTypes.put("Mitteilung", "");
        formTypes.put("Nachforderung", "");
        formTypes.put("Nachricht", "");
        formTypes.put("Quittung", "");
        formTypes.put("RegisterAnforderung", "");
        formTypes.put("RegisterAuszug", "");
        formTypes.put("Registrierungsantrag", "");
        formTypes.put("Registrierungsauftrag", "");
        formTypes.put("Registrierungsquittung", "");
        formTypes.put("PCBAbfallV", "");
        formTypes.put("UNSDokument", "");
        formTypes.put("VE", "");
        // Form types whose repeated occurrences are merged into the first one, with the differing
        // values shown in red in its view.
        sectionTypes = new HashMap();
        sectionTypes.put("AE", "");
        sectionTypes.put("VE", "");
        fieldValues = new HashMap();
        pendingFields = new HashMap();
        // Elements whose own text decides whether they have a value, instead of a search of their
        // descendants.
        textOnlyNodes = new HashMap();
        textOnlyNodes.put("Name", "");
        textOnlyNodes.put("Postfach", "");
        // Elements that restart the row path with their own name for all rows below them.
        groupNodes = new HashMap();
        groupNodes.put("Daten", "");
        groupNodes.put("BGSNummer", "");
        displayedComponents = new HashMap();
        // Keys starting with "*" hide every name ending with the rest of the key; other keys hide
        // only that exact name.
        hiddenNodes = new HashMap();
        hiddenNodes.put("*Dokument", "");
        hiddenNodes.put("*Layer", "");
        hiddenNodes.put("ATBListe", "");
        hiddenNodes.put("Auszug", "");
        hiddenNodes.put("BehoerdlicheNummer", "");
        hiddenNodes.put("BGSsolo", "");
        hiddenNodes.put("BGSmitUNS", "");
        hiddenNodes.put("Charge", "");
        hiddenNodes.put("Daten", "");
        hiddenNodes.put("Deckblatt", "");
        hiddenNodes.put("IndicatorEN", "");
        hiddenNodes.put("IndicatorFreistellung", "");
        hiddenNodes.put("IndicatorFreiwilligeRuecknahme", "");
        hiddenNodes.put("IndicatorMitBB", "");
        hiddenNodes.put("IndicatorVermerke", "");
        hiddenNodes.put("Rechtsbehelf", "");
        hiddenNodes.put("Root", "");
        // Display titles by element name; indicator titles containing %s are rewritten into a yes
        // or no statement by addElements instead of showing Ja or Nein.
        labelTitles = new HashMap();
        labelTitles.put("Abfall", "Allgemeine Angaben zum Abfall");
        labelTitles.put("Abfallschluessel", "Abfallschl\u00fcssel");
        labelTitles.put("Abfallschluesselnummer", "Abfallschl\u00fcssel-Nr.");
        labelTitles.put("AbsenderBehoerde", "Absender Beh\u00f6rde");
        labelTitles.put("AnhaengerAuflieger", "Kfz-Kennzeichen (Auflieger/Anh\u00e4nger)");
        labelTitles.put("AltholzV", "Altholz");
        labelTitles.put("AltoelV", "Alt\u00f6l");
        labelTitles.put("AE", "Annahmeerkl\u00e4rung (AE)");
        labelTitles.put("Arbeitsstaettennummer", "Arbeitsst\u00e4tten-Nr.");
        labelTitles.put("ATBListe", "Annahmeerkl\u00e4rung (AE)");
        labelTitles.put("BB", "Beh\u00f6rdliche Best\u00e4tigung (BB)");
        labelTitles.put("BeantragteLaufzeit", "Beantragte Laufzeit");
        labelTitles.put("BevDatumVon", "Bevollm\u00e4chtigung Datum von");
        labelTitles.put("BevDatumBis", "Bevollm\u00e4chtigung Datum bis");
        labelTitles.put("BeaufDatumVon", "Beauftragung Datum von");
        labelTitles.put("BeaufDatumBis", "Beauftragung Datum bis");
        labelTitles.put("BeauftragungGrundAblehnung", "Ablehnungsgrund Beauftragung");
        labelTitles.put("Begruendung", "Begr\u00fcndung");
        labelTitles.put("Behoerde", "Beh\u00f6rde");
        labelTitles.put("BehoerdlicheNr", "Beh\u00f6rdl.-Nr./PZ");
        labelTitles.put("BehoerdlicheNummerErzeuger", "Beh\u00f6rdl.-Nr. Erzeuger");
        labelTitles.put("Betriebsstaette", "Betriebsst\u00e4tte");
        labelTitles.put("Bevollmaechtigter", "Bevollm\u00e4chtigter");
        labelTitles.put("BevollmaechtigungGrundAblehnung", "Ablehnungsgrund Bevollm\u00e4chtigung");
        labelTitles.put("Bezeichnung1", "Bezeichnung");
        // An empty title gives a row with a blank label, so its value reads as a continuation of
        // the row above.
        labelTitles.put("Bezeichnung2", "");
        labelTitles.put("BGSDokument", "Begleitschein (BGS)");
        labelTitles.put("Datum", "\u00dcbergabedatum");
        labelTitles.put("Datum_1", "Datum von");
        labelTitles.put("Datum_2", "Datum bis");
        labelTitles.put("DatumVon", "Datum von");
        labelTitles.put("DatumBis", "Datum bis");
        labelTitles.put("DatumAblaufFrist", "Ablauf der Frist nach \u00a75 Abs.5");
        labelTitles.put("DatumAusgangErzeugerbehoerde", "Eingang erford. Dokumente nach NachwV");
        labelTitles.put("DatumEB", "Durch die Beh\u00f6rde best. Eingangsdatum");
        labelTitles.put("DatumUebergabe", "\u00dcbergabedatum");
        labelTitles.put("EB", "Eingangsbest\u00e4tigung (EB)");
        labelTitles.put("EGFDokument", "Erg\u00e4nzendes Formblatt");
        labelTitles.put("EMail", "E-Mail");
        labelTitles.put("ENSNAnordnung", "Alternative Anordnung (AA)");
        labelTitles.put("ENSNDokument", "Entsorgungsnachweis (EN)");
        labelTitles.put("Entsorgungsanlage_1", "Entsorgungsanlage");
        labelTitles.put("Entsorgungsanlage_2", "");
        labelTitles.put("Erklaerung", "Erkl\u00e4rung");
        labelTitles.put("Erklaerungspflichtiger", "Erkl\u00e4rungspflichtiger");
        labelTitles.put("FreistellungsNr", "Frei-Nr./PZ");
        labelTitles.put("GGVS", "Gefahrgut (ADR/GGVS)");
        labelTitles.put("GueltigVon", "G\u00fcltig von");
        labelTitles.put("GueltigBis", "G\u00fcltig bis");
        labelTitles.put("GueltigkeitBis", "G\u00fcltig bis");
        labelTitles.put("Hausnummer", "Hausnr.");
        labelTitles.put("IndicatorAnAEEntsorger", "Best\u00e4tigung ist%s an den Abfallentsorger gerichtet");
        labelTitles.put("IndicatorAndienungsantragAbgelehnt", "Der Andienungsantrag ist%s abgelehnt");
        labelTitles.put("IndicatorAnVEErzeuger", "Best\u00e4tigung ist%s an den Abfallerzeuger gerichtet");
        labelTitles.put("IndicatorAnnahmeVerweigert", "Annahme des Abfalls wurde%s verweigert");
        labelTitles.put("IndicatorBeauftragung", "Beauftragung wird%s akzeptiert");
        labelTitles.put("IndicatorBeseitigung", "Beseitigung (Ja) od. Verwertung (Nein)");
        labelTitles.put("IndicatorBestaetigung", "Zul\u00e4ssigkeit wird%s best\u00e4tigt");
        labelTitles.put("IndicatorBevollmaechtigung", "Bevollm\u00e4chtigung wird%s akzeptiert");
        labelTitles.put("IndicatorCPB", "Chemisch-/physikalische Behandlung");
        labelTitles.put("IndicatorDABeigefuegt", "Deklarationsanalyse beigef\u00fcgt");
        labelTitles.put("IndicatorENSNNutzungUntersagt", "Privilegierter EN/SN darf nicht genutzt werden");
        labelTitles.put("IndicatorEntscheidung", "Antrag%s stattgegeben");
        labelTitles.put("IndicatorEntsorgerbehoerde", "Beh\u00f6rde agiert%s als Entsorgerbeh\u00f6rde");
        labelTitles.put("IndicatorErsterstellung", "Erstellung (Ja) od. \u00c4nderung/Erg\u00e4nzung (Nein)");
        labelTitles.put("IndicatorErzeugerbehoerde", "Beh\u00f6rde agiert%s als Erzeugerbeh\u00f6rde");
        labelTitles.put("IndicatorFest", "fest");
        labelTitles.put("IndicatorFluessig", "fl\u00fcssig");
        labelTitles.put("IndicatorKeineZuweisungsentscheidung", "Eine Zuweisungsentscheidung ist nicht gef\u00e4llt");
        labelTitles.put("IndicatorMaengel", "Unterlagen weisen M\u00e4ngel auf");
        labelTitles.put("IndicatorFristhemmung", "M\u00e4ngel sind%s fristhemmend");
        labelTitles.put("IndicatorAdrNonPublic", "Angaben bei Adressanfr. nicht ausgeben");
        labelTitles.put("IndicatorODep", "Oberirdische Deponierung");
        labelTitles.put("IndicatorQuittungsbeleg", "ATB hat Quittungsbeleg verwendet und%s unterschrieben");
        labelTitles.put("IndicatorPastoes", "past\u00f6s");
        labelTitles.put("IndicatorPrivUntersagt", "Die Nutzung des priv. EN/SN wird%s untersagt");
        labelTitles.put("IndicatorRechnungsbeauftragung", "Rechnungsbeauftragung ist%s erteilt");
        labelTitles.put("IndicatorRuecknahme", "R\u00fcckname");
        labelTitles.put("IndicatorSonst", "Sonstige");
        labelTitles.put("IndicatorStichfest", "stichfest");
        labelTitles.put("IndicatorTherm", "Thermische Behandlung");
        labelTitles.put("IndicatorUDep", "Untertage-Deponie");
        labelTitles.put("IndicatorUnterlagenVollstaendig", "Unterlagen vollst\u00e4ndig");
        labelTitles.put("IndicatorVerfahrensbevollmaechtigung", "Verfahrensbevollm\u00e4chtigung ist%s erteilt");
        labelTitles.put("IndicatorVerwertungAnerkannt", "Die Verwertung wird%s anerkannt");
        labelTitles.put("IndicatorVorbehandlung", "vorbehandelt");
        labelTitles.put("IndicatorWiderruf", "Unter Vorbehalt des Widerrufs");
        labelTitles.put("IndicatorZuweisung", "Der Abfall ist%s zugewiesen");
        labelTitles.put("IndicatorZuweisungAufgehoben", "Die Zuweisung wird%s aufgehoben");
        labelTitles.put("IndicatorZuweisungGeaendert", "Die Zuweisung wird%s ge\u00e4ndert");
        labelTitles.put("LaufzeitBevollmaechtigung", "Laufzeit Bevollm\u00e4chtigung");
        labelTitles.put("LaufzeitBeauftragung", "Laufzeit Beauftragung");
        labelTitles.put("LfdNr", "lfd. Nr.");
        labelTitles.put("LfdNrBefoerderer", "lfd. Nr. Bef\u00f6rderer");
        labelTitles.put("Menge", "Menge in t");
        labelTitles.put("Nachforderung", "Nachforderung (NAFO)");
        labelTitles.put("NachweisNr", "EN-Nr./PZ");
        labelTitles.put("Name1", "Name");
        labelTitles.put("Name2", "Name (2)");
        labelTitles.put("Name3", "Name (3)");
        labelTitles.put("Name4", "Name (4)");
        labelTitles.put("NameBev", "Name Bevollm\u00e4chtigter");
        labelTitles.put("NameUndAdresse", "Name und Adresse");
        labelTitles.put("NummerTopoKarte", "Nummer der top. Karte");
        labelTitles.put("Ort_1", "Ort");
        labelTitles.put("Ort_2", "");
        labelTitles.put("PaginierNr", "BGS-Nr./PZ");
        labelTitles.put("PCBAbfallV", "PCB Abf\u00e4lle");
        labelTitles.put("Postleitzahl", "PLZ");
        labelTitles.put("Pruefziffer", "Pr\u00fcfziffer");
        labelTitles.put("RegisterAuszug", "Registerauszug");
        labelTitles.put("RegisterAnforderung", "Registeranforderung");
        labelTitles.put("RDVerfahren", "Entsorgungsverfahren R oder D");
        labelTitles.put("Strasse_1", "Stra\u00dfe");
        labelTitles.put("Strasse_2", "");
        labelTitles.put("UNSNummer", "\u00dcbernahmeschein-Nummer");
        labelTitles.put("UNSListe", "Liste der \u00dcbernahmescheinnummern");
        labelTitles.put("VE", "Verantwortliche Erkl\u00e4rung (VE)");
        labelTitles.put("VerantwortlicheErklaerung", "Verantwortliche Erkl\u00e4rung");
        labelTitles.put("Vermerke", "Frei f\u00fcr Vermerke");
        labelTitles.put("VorlaeufigeENNr", "Vorl\u00e4ufige EN-Nr.");
        labelTitles.put("Volumen", "Volumen in m\u00b3");
        labelTitles.put("Zugmaschine", "Kfz-Kennzeichen (Zug)");
        // First attributes whose local name is listed here have their value appended to the
        // element's displayed value; only the keys are used.
        attributeLabels = new HashMap();
        attributeLabels.put("ATBRolle", "ATBRolle");
        attributeLabels.put("ATBBefLfdNummer", "ATBBefLfdNummer");
        attributeLabels.put("dateiname", "Dateiname");
        attributeLabels.put("dateigroesse", "Dateigr\u00f6\u00dfe");
        attributeLabels.put("Einheit", "Einheit");
        attributeLabels.put("Fehlerklasse", "Fehlerklasse");
        attributeLabels.put("inhaltsTyp", "Inhaltstyp");
        attributeLabels.put("Menge", "Menge");
        attributeLabels.put("Nebenbestimmung", "Nebenbestimmung");
        attributeLabels.put("Index", "Lfd. Nummer");
        attributeLabels.put("LfdNrBefoerderer", "LfdNrBefoerderer");
        darkColor = new Color(68, 109, 151);
        mediumColor = new Color(203, 217, 228);
        lightColor = new Color(224, 233, 242);
        paleColor = new Color(231, 239, 245);
        accentColor = new Color(145, 174, 197);
    }

    /**
     * Steps to the previous or next document, starting at its first layer and the top of the
     * scroll range, reparses it and reports the new index to documentListener.
     */
    class DocumentNavListener
        implements ActionListener
    {
        public void actionPerformed(ActionEvent evt)
        {
            if ((evt.getSource() == prevDocButton) && (documentIndex > 0)) {
                documentIndex -= 1;
                layerIndex = 0;
                resetScroll = true; // force current scrollOffset to be 0                
                try {
                    parseDocument();
                    if (null != documentListener) {
                        documentListener.documentSelected(documentIndex);
                    }
                }
                catch (ParseException ex) {
                    // The listener interface cannot throw ParseException, so a parse failure is
                    // rethrown unchecked and the index stays changed.
                    throw new RuntimeException("Could not parse document " + documentIndex);
                }
            } else if ((evt.getSource() == nextDocButton) && (documentIndex + 1 < documentCount)) {
                documentIndex += 1;
                layerIndex = 0;
                resetScroll = true; // force current scrollOffset to be 0
                try {
                    parseDocument();
                    if (null != documentListener) {
                        documentListener.documentSelected(documentIndex);
                    }
                }
                catch (ParseException ex) {
                    throw new RuntimeException("Could not parse document " + documentIndex);
                }
            }
        }
    }

    /**
     * Steps through the layers of the current view; the party tab starts at 0 and the
     * amended-value maps are cleared before showLayer refills them from the new layer.
     */
    class LayerNavListener
        implements ActionListener
    {
        public void actionPerformed(ActionEvent evt)
        {
            if ((evt.getSource() == prevLayerButton) && (layerIndex > 0)) {
                layerIndex -= 1;
                currentLayer = layers[layerIndex];
                transporterIndex = 0;
                fieldValues.clear();
                pendingFields.clear();
                showLayer();
            } else if ((evt.getSource() == nextLayerButton) && (layerIndex + 1 < layerCount)) {
                layerIndex += 1;
                currentLayer = layers[layerIndex];
                transporterIndex = 0;
                fieldValues.clear();
                pendingFields.clear();
                showLayer();
            }
        }
    }

    /**
     * Leaves a nested view by popping the three stacks together, restoring the parent node, its
     * layer and its party tab; with an empty stack it shows the root.
     */
    class BackListener
        implements ActionListener
    {
        public void actionPerformed(ActionEvent evt)
        {
            if (evt.getSource() == backButton) {
                layerIndex = 0;
                if (parentStack.size() > 0) {
                    currentNode = parentStack.lastElement();
                    Integer layer = layerIndexStack.lastElement();
                    parentStack.remove(currentNode);
                    layerIndexStack.removeElementAt(layerIndexStack.size() - 1);
                    transporterIndex = transporterIndexStack.remove(transporterIndexStack.size() - 1);
                    layerIndex = layer;
                    Log.trace("Return to " + currentNode.getName() + ((layerIndex > 0) ? (" Layer " + (1 + layerIndex)) : ""), 40);
                } else {
                    currentNode = rootNode;
                }
                layers = getLayers(currentNode);
                if (null == layers) {
                    throw new RuntimeException("Empty parent node");
                }
                layerCount = layers.length;
                if (layerCount > 1) {
                    Log.trace("Found " + layerCount + " layers.", 40);
                }
                // The saved layer index is used only if the recomputed layer list is still long
                // enough; otherwise the first layer is shown.
                currentLayer = layers[((layerIndex < layerCount) ? layerIndex : 0)];
                showLayer();
            }
        }
    }

    /**
     * Opens the child form or alias container whose button was clicked as a nested view.
     */
    class ChildNodeListener
        implements ActionListener
    {
        public void actionPerformed(ActionEvent evt)
        {
            for (int ci = 0; ci < childCount; ci++) {
                if (evt.getSource() == childButtons[ci]) {
                    // Saves the parent, its layer index and transporter tab so the back button can
                    // restore them. The child view starts at the first transporter group and layer.
                    transporterIndexStack.add(transporterIndex);
                    transporterIndex = 0;
                    parentStack.add(currentNode);
                    layerIndexStack.add(new Integer(layerIndex));
                    currentNode = childNodes.get(ci);
                    layers = getLayers(currentNode);
                    if (null == layers) {
                        throw new RuntimeException("Empty child node");
                    }
                    layerCount = layers.length;
                    if (layerCount > 1) {
                        Log.trace("Found " + layerCount + " layers.", 40);
                    }
                    layerIndex = 0;
                    currentLayer = layers[layerIndex];
                    showLayer();
                    // Setting the index to childCount ends the loop once the clicked button is
                    // handled.
                    ci = childCount;
                }
            }
        }
    }

    /**
     * Selects the clicked party tab and redraws the view; the scroll offset is kept because
     * resetScroll is not set.
     */
    class TransporterListener
        implements ActionListener
    {
        public void actionPerformed(ActionEvent evt)
        {
            for (int ti = 0; ti < transporterCount; ti++) {
                if (evt.getSource() == transporterButtons[ti]) {
                        transporterIndex = ti;
                        showLayer();
                        break;
                }
            }
        }
    }

    /**
     * Mutable holder that lets the recursive searches report a hit without return values.
     */
    class FoundFlag
    {
        private boolean found = false;

        final void markFound()
        {
            found = true;
        }

        final boolean isFound()
        {
            return found;
        }
    }

    /**
     * Title and display value of a field taken from a repeated AE or VE section, kept in
     * fieldValues until addElements draws it.
     */
    class FieldEntry
    {
        private String title;
        private String value;

        public FieldEntry(String title, String value)
        {
            this.title = title;
            this.value = value;
        }

        public String getTitle()
        {
            return title;
        }

        public String getValue()
        {
            return value;
        }
    }
}
