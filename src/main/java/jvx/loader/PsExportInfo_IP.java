/*
 * Builds an AWT inspector panel for exporting a model to files, and keeps its controls in step
 * with a PsExportInfo. Its controls cover the target path, author and description, scene title,
 * which geometries to save, data fields, geometry and image formats, and image size. setParent
 * binds the panel to the export info and rebuilds the format and data checkbox grids. update
 * copies the export info's state into the controls, and ok() copies the controls back when the
 * dialog's OK arrives through actionPerformed. Item and action handlers do nothing until setParent
 * has run, and update and ok() index the checkbox arrays that setParent creates.
 */
package jvx.loader;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import jv.loader.PgFileDialog;
import jv.number.PuString;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.object.PsDialog;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;
import jv.objectGui.PsSlotLayout;
import jv.project.PvDisplayIf;
import jv.rsrc.PsAuthorInfo;
import jv.rsrc.PsAuthorInfo_IP;
import jv.rsrc.PsGeometryInfo;
import jv.rsrc.PsGeometryInfo_IP;
import jv.rsrc.PsJavaView;

import jvx.project.PjWorkshop_Dialog;
import jvx.project.PjWorkshop_IP;

/**
 * This Inspector Panel shows information and supplies Interface for writing a
 * file in specific format. Queries for facts according to capacities of the
 * selected file format.
 */
public class PsExportInfo_IP extends PjWorkshop_IP implements ActionListener,
        ItemListener {

    // Member variables:
    // ----------------
    protected PsExportInfo m_exportInfo;

    /**
     * Directory from the last file dialog selection, always ending in a separator once set; while
     * null the dialog starts in the code base.
     */
    protected String m_dir;
    /**
     * Extension proposed in the file dialog; when null the dialog proposes ".*" instead.
     */
    protected String m_ext;
    /**
     * Base name without extension; starting as "*" makes the first dialog propose a wildcard such
     * as "*.*".
     */
    protected String m_fileName = "*";

    // Filename Display Interface
    protected Button m_bAuthor;
    protected Button m_bDescription;
    /**
     * Holds directory plus base name; ok() splits it back into directory and file name through
     * PsJavaView.
     */
    protected TextField m_tModelName;

    protected Label m_lSceneTitle;
    protected TextField m_tSceneTitle;

    // Data Field Interface
    protected PsPanel m_pCheckData;
    protected PsPanel m_pCheckGeom;
    protected PsPanel m_pCheckImage;
    /**
     * One checkbox per offered format: geometry formats fill [0, m_numOfferedGeomFormats) and
     * image formats follow, so a position here is the number ok() stores as an exported file.
     */
    protected Checkbox[] m_cCheck;
    /**
     * One checkbox per offered data field, in the order of getDataFields; positions are what ok()
     * stores as exported data fields.
     */
    protected Checkbox[] m_cDataCheck;
    protected int m_numOfferedDataFields;
    protected int m_numOfferedGeomFormats;
    protected int m_numOfferedImageFormats;
    /**
     * Sum of offered geometry and image formats, the length of m_cCheck.
     */
    protected int m_numOfferedFormats;
    /**
     * Recounted in update and ok() before use.
     */
    protected int m_numSelectedFormats;
    protected int m_numSelectedFields;

    /**
     * Makes all, visible and selected mutually exclusive; mirrors the static
     * PsExportInfo.m_selectGeom.
     */
    protected CheckboxGroup m_gSelectGeom;
    protected Checkbox m_cSelectSelected;
    protected Checkbox m_cSelectVisible;
    protected Checkbox m_cSelectAll;

    /**
     * Compress and float have no listener; their states are read only in ok() and set only in
     * update.
     */
    protected Checkbox m_cCompress;
    protected Checkbox m_cFloat;

    protected PsPanel m_pImage;
    protected PsPanel m_pConfigImage;
    /**
     * Checked means the image uses the current display size; its state is the inverse of
     * isEnabledConfigDisplay.
     */
    protected Checkbox m_cConfig;

    protected Label m_lWidth;
    protected TextField m_tWidth;
    protected TextField m_tHeight;
    protected TextField m_tSuffix;
    /**
     * Choice index equals the image type index passed to setImageType.
     */
    protected Choice m_cImageType;

    // General Interface
    protected Button m_bReset;
    protected Button m_bSelect;

    /**
     * Get the buttons shown in the dialog.
     * @return button flags.
     */
    protected int getDialogButtons() {
        // OK reaches actionPerformed, where ok() must succeed before the superclass handles it.
        return PsDialog.BUTTON_OK | PsDialog.BUTTON_CLOSE;
    }

    /**
     * Create Inspector and fill with GUI control elements.
     */
    public PsExportInfo_IP() {
        // Controls are laid out top to bottom in the order they are added below.
        removeTitle();

        // First module
        PsPanel p = new PsPanel(new GridLayout(1, 2));

        // File name row: subtitle and a button opening the save dialog.
        p.addSubTitle(PsConfig.getMessage(0x0000E2C7));
        Panel pIm = new Panel(new FlowLayout());
        m_bSelect = new Button(PsConfig.getMessage(0x0000D409));
        m_bSelect.addActionListener(this);
        pIm.add(m_bSelect);
        p.add(pIm);
        add(p);

        // Full target path; its action events reach the last branch of actionPerformed.
        m_tModelName = new TextField("");
        m_tModelName.addActionListener(this);
        add(m_tModelName);
        addLine(1);

        // Second Module
        p = new PsPanel(new GridLayout(1, 2));
        p.addSubTitle(PsConfig.getMessage(0x0000D43C));
        pIm = new Panel(new FlowLayout());
        m_bAuthor = new Button(PsConfig.getMessage(0x0000D43D));
        m_bAuthor.addActionListener(this);
        pIm.add(m_bAuthor);
        m_bDescription = new Button(PsConfig.getMessage(0x0000D43E));
        m_bDescription.addActionListener(this);
        pIm.add(m_bDescription);
        p.add(pIm);
        add(p);

        p = new PsPanel(new GridLayout(1, 2));
        m_lSceneTitle = new Label(PsConfig.getMessage(0x0000D43F));
        p.add(m_lSceneTitle);
        m_tSceneTitle = new TextField("");
        m_tSceneTitle.addActionListener(this);
        p.add(m_tSceneTitle);
        add(p);

        // Fourth Module
        p = new PsPanel(new GridLayout(1, 4));
        p.add(new Label(PsConfig.getMessage(0x0000D440)));
        // Geometry selection radio group; "all" starts selected until update applies the stored
        // mode.
        m_gSelectGeom = new CheckboxGroup();
        m_cSelectAll = new Checkbox(PsConfig.getMessage(0x0000D37E), m_gSelectGeom, true);
        m_cSelectAll.addItemListener(this);
        p.add(m_cSelectAll);
        m_cSelectVisible = new Checkbox(PsConfig.getMessage(0x0000D441), m_gSelectGeom, false);
        m_cSelectVisible.addItemListener(this);
        p.add(m_cSelectVisible);
        m_cSelectSelected = new Checkbox(PsConfig.getMessage(0x0000D442), m_gSelectGeom, false);
        m_cSelectSelected.addItemListener(this);
        p.add(m_cSelectSelected);
        add(p);

        // Third Module
        m_pCheckData = new PsPanel();
        // Left empty here; setParent fills it with one checkbox per data field.
        m_pCheckData.setInsetSize(5);
        add(m_pCheckData);

        // Geometry Fields
        PsPanel pFld = new PsPanel();
        p = new PsPanel(new GridLayout(1, 2));
        p.addSubTitle(PsConfig.getMessage(0x0000D40A));

        // Options
        pIm = new Panel(new GridLayout(1, 2));
        // Format options shown above the geometry format grid.
        m_cCompress = new Checkbox(PsConfig.getMessage(0x0000D48B), false);
        pIm.add(m_cCompress);
        m_cFloat = new Checkbox(PsConfig.getMessage(0x0000D48C), false);
        pIm.add(m_cFloat);
        p.add(pIm);
        pFld.add(p);

        // Geom Selection
        m_pCheckGeom = new PsPanel();
        // Filled by setParent with the geometry format checkboxes.
        m_pCheckGeom.setInsetSize(5);
        pFld.add(m_pCheckGeom);
        add(pFld);

        // Image Fields
        m_pImage = new PsPanel();
        p = new PsPanel(new GridLayout(1, 2));
        p.addSubTitle(PsConfig.getMessage(0x0000D40B));
        // Listener lets itemStateChanged disable or enable the manual size fields at once.
        m_cConfig = new Checkbox(PsConfig.getMessage(0x0000D40C), false);
        m_cConfig.addItemListener(this);
        p.add(m_cConfig);
        m_pImage.add(p);

        // Image Selection
        m_pCheckImage = new PsPanel();
        // Filled by setParent with the image format checkboxes.
        m_pCheckImage.setInsetSize(5);
        m_pImage.add(m_pCheckImage);

        m_pConfigImage = new PsPanel();
        // first column
        pIm = new Panel(new PsSlotLayout(4));
        // Four slots in one row: label, image type choice, width and height.
        m_lWidth = new Label(PsConfig.getMessage(0x0000D40D) + " / "
                + PsConfig.getMessage(0x0000D40E));
        pIm.add("1", m_lWidth);
        m_cImageType = new Choice();
        m_cImageType.addItemListener(this);
        pIm.add("1", m_cImageType);
        m_tWidth = new TextField("");
        m_tWidth.addActionListener(this);
        pIm.add("1", m_tWidth);
        m_tHeight = new TextField("");
        m_tHeight.addActionListener(this);
        pIm.add("1", m_tHeight);
        m_tSuffix = new TextField("");
        m_tSuffix.addActionListener(this);
        m_pConfigImage.add(pIm);
        // Suffix gets its own labelled row below the size row.
        m_pConfigImage.addLabelComponent(PsConfig.getMessage(0x0000D40F), m_tSuffix);
        m_pImage.add(m_pConfigImage);
        add(m_pImage);

        // Fifth Module
        pIm = new PsPanel(new FlowLayout());
        // Reset reloads every control from the export info via update.
        m_bReset = new Button(PsConfig.getMessage(0x0000D2FF));
        m_bReset.addActionListener(this);
        pIm.add(m_bReset);
        add(pIm);

        // Only an object whose runtime class is exactly PsExportInfo_IP runs init() here. A
        // subclass constructor must call init() itself after its own fields are built, so init
        // never sees a half-built subclass.
        if (getClass() == PsExportInfo_IP.class) {
            init();
        }
    }

    /**
     * Handle all changes of item states.
     * @param e state change event
     */
    public void itemStateChanged(ItemEvent e) {
        // Events can arrive before setParent; without an export info there is nothing to update.
        if (m_exportInfo == null) {
            return;
        }

        Object source = e.getSource();

        // config image
        if (m_cConfig == source) {
            // Checked means the display size is used, so the type choice and size fields are
            // disabled.
            boolean displaySize = m_cConfig.getState();
            m_cImageType.setEnabled(!displaySize);
            m_lWidth.setEnabled(!displaySize);
            m_tWidth.setEnabled(!displaySize);
            m_tHeight.setEnabled(!displaySize);
            PvDisplayIf di = null;

            if (displaySize) {
                // Switches to the user size type and shows the display's current size, e.g. an 800
                // by 600 display fills 800 and 600.
                di = m_exportInfo.getViewer().getDisplay();
                m_exportInfo.setImageType(PsExportInfo.FILE_SIZE_USER);
                PsPanel.setText(m_tWidth, String.valueOf(di.getSize().width));
                PsPanel.setText(m_tHeight, String.valueOf(di.getSize().height));
            }
            else {
                // Returns to the type picked in the choice and shows the size the export info
                // holds for it.
                m_exportInfo.setImageType(m_cImageType.getSelectedIndex());
                PsPanel.setText(m_tWidth, String.valueOf(m_exportInfo.m_imageWidth));
                PsPanel.setText(m_tHeight, String.valueOf(m_exportInfo.m_imageHeight));
            }
            // Suffix is re-read after either type change.
            PsPanel.setText(m_tSuffix, m_exportInfo.getImageSuffix());
            return;
        }

        // choosed an image type
        if (m_cImageType == source) {
            // Picking a type sets it on the export info, which supplies the width, height and
            // suffix shown.
            m_exportInfo.setImageType(m_cImageType.getSelectedIndex());
            PsPanel.setText(m_tWidth, String.valueOf(m_exportInfo.m_imageWidth));
            PsPanel.setText(m_tHeight, String.valueOf(m_exportInfo.m_imageHeight));
            PsPanel.setText(m_tSuffix, m_exportInfo.getImageSuffix());
            return;
        }

        // the geometry format at index 2 controls the data field interface
        for (int isnb = 0; isnb < m_numOfferedGeomFormats; isnb++) {
            if (m_cCheck[isnb] == source) {
                if (isnb == 2) {
                    // Data controls follow the state of the format checkbox at position 2 and are
                    // toggled only when they differ.
                    if (m_pCheckData.isEnabled() != m_cCheck[isnb].getState()) {
                        setEnabledData(m_cCheck[isnb].getState());
                    }
                }
                // Other format checkboxes and the data field checkboxes need no action here.
                return;
            }
        }
    }

    /**
     * Set the export info as parent and build the data field and format controls.
     */
    public void setParent(PsUpdateIf parent) {
        // The parent must be a PsExportInfo, or the cast below throws.
        super.setParent(parent);
        m_exportInfo = (PsExportInfo) parent;

        // A null scene title leaves the text field as it is.
        if (m_exportInfo.m_sceneTitle != null) {
            PsPanel.setText(m_tSceneTitle, m_exportInfo.m_sceneTitle);
        }
        // Clearing first lets repeated setParent calls rebuild the grid without duplicate
        // checkboxes.
        m_pCheckData.removeAll();
        int[] dataFields = m_exportInfo.getDataFields();
        m_numOfferedDataFields = 0;
        if (dataFields != null) {
            m_numOfferedDataFields = dataFields.length;
        }
        int xsize = 4;
        int ysize = 0;
        if (m_numOfferedDataFields > 0) {
            m_cDataCheck = new Checkbox[m_numOfferedDataFields];
            // Rows are the ceiling of fields over four, e.g. 9 fields give (9-1)/4 = 2, plus 1, so
            // 3 rows.
            ysize = (m_numOfferedDataFields - 1) / xsize;
            ysize++;

            m_pCheckData.setLayout(new GridLayout(ysize, xsize));
            for (int isnb = 0; isnb < m_numOfferedDataFields; isnb++) {
                // Each data checkbox starts checked; update later sets the states from the export
                // info.
                m_cDataCheck[isnb] = new Checkbox(m_exportInfo
                        .getDataName(dataFields[isnb]), true);
                m_cDataCheck[isnb].addItemListener(this);
                m_pCheckData.add(m_cDataCheck[isnb]);
            }
        }

        // Choice entries come from m_imageTypeExt, so choice index matches image type index.
        m_cImageType.removeAll();
        for (int typeIdx = 0; typeIdx < m_exportInfo.m_maxNumImageTypes; typeIdx++) {
            m_cImageType.addItem(m_exportInfo.m_imageTypeExt[typeIdx]);
        }

        m_pCheckGeom.removeAll();
        int[] geomFormat = m_exportInfo.getGeomFormat();
        m_numOfferedGeomFormats = 0;
        if (geomFormat != null) {
            m_numOfferedGeomFormats = geomFormat.length;
        }
        m_pCheckImage.removeAll();
        int[] imageFormat = m_exportInfo.getImageFormat();
        m_numOfferedImageFormats = 0;
        if (imageFormat != null) {
            m_numOfferedImageFormats = imageFormat.length;
        }
        m_numOfferedFormats = m_numOfferedGeomFormats + m_numOfferedImageFormats;

        // m_cCheck is sized for geometry and image formats together.
        if (m_numOfferedFormats > 0) {
            m_cCheck = new Checkbox[m_numOfferedFormats];
        }
        xsize = 4;
        ysize = 0;
        if (m_numOfferedFormats > 0) {
            // Same ceiling for geometry rows; with 0 geometry formats (0-1)/4 truncates to 0,
            // giving 1 row.
            ysize = (m_numOfferedGeomFormats - 1) / xsize;
            ysize++;

            m_pCheckGeom.setLayout(new GridLayout(ysize, xsize));
            for (int isnb = 0; isnb < m_numOfferedGeomFormats; isnb++) {
                // Geometry format checkboxes start unchecked and show the format's file extension.
                m_cCheck[isnb] = new Checkbox(m_exportInfo.getFileExtension(geomFormat[isnb]), false);
                m_cCheck[isnb].addItemListener(this);
                m_pCheckGeom.add(m_cCheck[isnb]);
            }
        }
        ysize = 0;
        if (m_numOfferedImageFormats > 0) {
            ysize = (m_numOfferedImageFormats - 1) / xsize;
            ysize++;

            m_pCheckImage.setLayout(new GridLayout(ysize, xsize));
            for (int isnb2 = 0; isnb2 < m_numOfferedImageFormats; isnb2++) {
                // Image checkboxes sit after the geometry ones, e.g. with 3 geometry formats the
                // first image format is m_cCheck[3].
                m_cCheck[isnb2 + m_numOfferedGeomFormats] = new Checkbox(m_exportInfo
                        .getFileExtension(imageFormat[isnb2]), false);
                m_cCheck[isnb2 + m_numOfferedGeomFormats].addItemListener(this);
                m_pCheckImage.add(m_cCheck[isnb2 + m_numOfferedGeomFormats]);
            }
        }
        // Re-lays out the panel after the grids were rebuilt.
        validate();
    }

    /**
     * Get the notice for the dialog.
     * @return notice.
     */
    public String getNotice() {
        return PsConfig.getMessage(0x0000D410);
    }

    /**
     * Get the preferred size for the dialog.
     * @return preferred size.
     */
    public Dimension getDialogSize() {
        // Fixed dialog size in pixels.
        return new Dimension(450, 700);
    }

    /**
     * Enable or disable the data field and description controls.
     * @param flag
     */
    private void setEnabledData(boolean flag) {
        // Scene title, author and description buttons are switched together with the data field
        // checkboxes.
        m_pCheckData.setEnabled(flag);
        for (int isnb = 0; isnb < m_numOfferedDataFields; isnb++) {
            // Only checkboxes whose state differs are changed.
            if (m_cDataCheck[isnb].isEnabled() != flag) {
                m_cDataCheck[isnb].setEnabled(flag);
            }
        }
        m_bAuthor.setEnabled(flag);
        m_bDescription.setEnabled(flag);
        m_lSceneTitle.setEnabled(flag);
        m_tSceneTitle.setEnabled(flag);
    }

    /**
     * Rewrite all displays of model parameter, makes settings visible.
     */
    public boolean update(Object event) {
        // update needs a bound export info; without one it reports failure.
        if (m_exportInfo == null) {
            PsDebug.warning("missing modelInfo");
            return false;
        }

        // Only the bound export info is handled here; any other event goes to the superclass.
        if (event == m_exportInfo) {

            // Compilation Module //
            PsPanel.setText(m_tModelName, m_exportInfo.getDirectory()
                    + m_exportInfo.getBaseFileName());
            // Options are copied as they stand in the export info.
            PsPanel.setState(m_cCompress, m_exportInfo.isEnabledCompress());
            PsPanel.setState(m_cFloat, m_exportInfo.isEnabledSaveAsFloat());            
            // Negative image types leave the choice unchanged.
            if (m_exportInfo.getImageType() >= 0 && m_cImageType.getSelectedIndex() != m_exportInfo.getImageType()) {
                m_cImageType.select(m_exportInfo.getImageType());
            }

            // Data Fields
            m_numSelectedFields = 0;
            // All data checkboxes are cleared before the stored selection is applied.
            for (int isnb = 0; isnb < m_numOfferedDataFields; isnb++) {
                if (m_cDataCheck[isnb].getState()) {
                    m_numSelectedFields++;
                    m_cDataCheck[isnb].setState(false);
                }
            }
            // Stored data fields are positions in the offered list, as ok() writes them; null
            // means none.
            int[] selectedFields = m_exportInfo.getExportedDataFields();
            if (selectedFields == null) {
                m_numSelectedFields = 0;
            }
            else {
                m_numSelectedFields = selectedFields.length;
            }
            int nFld = 0;
            boolean isDataEnabled = false;
            for (int isnb2 = 0; isnb2 < m_numSelectedFields; isnb2++) {
                m_pCheckData.setEnabled(selectedFields[nFld] == 2);
                // Each stored position checks the data checkbox at that position.
                m_cDataCheck[selectedFields[nFld++]].setState(true);
            }

            // Geometries and Images
            for (int isnb3 = 0; isnb3 < m_numOfferedFormats; isnb3++) {
                if (m_cCheck[isnb3].getState()) {
                    m_numSelectedFormats++;
                    m_cCheck[isnb3].setState(false);
                }
            }
            // Stored files are positions in m_cCheck, geometry formats first.
            int[] selectedFormats = m_exportInfo.getExportedFiles();

            if (selectedFormats == null) {
                m_numSelectedFormats = 0;
            }
            else {
                m_numSelectedFormats = selectedFormats.length;
            }

            int nChc = 0;
            for (int isnb4 = 0; isnb4 < m_numSelectedFormats; isnb4++) {
                // Data controls end enabled only when position 2 is among the stored formats.
                if (selectedFormats[nChc] == 2) {
                    isDataEnabled = true;
                }
                m_cCheck[selectedFormats[nChc++]].setState(true);
            }
            // don't allow data selection (if geom save was cancelled)
            setEnabledData(isDataEnabled);

            // ConfigImage
            boolean displaySize = !m_exportInfo.isEnabledConfigDisplay();
            // Config display enabled means the checkbox is unchecked and the size fields are
            // editable.
            m_cConfig.setState(displaySize);
            m_cImageType.setEnabled(!displaySize);
            if (m_exportInfo.getImageType() >= 0) m_cImageType.select(m_exportInfo.getImageType());
            m_lWidth.setEnabled(!displaySize);
            m_tWidth.setEnabled(!displaySize);
            m_tHeight.setEnabled(!displaySize);

            PvDisplayIf di = null;
            // With display size in use the export info's width and height are overwritten by the
            // display, so the fields below show it.
            if (displaySize) {
                di = m_exportInfo.getViewer().getDisplay();
                m_exportInfo.setImageType(PsExportInfo.FILE_SIZE_USER);
                m_exportInfo.m_imageWidth = di.getSize().width;
                m_exportInfo.m_imageHeight = di.getSize().height;
            }
            // Suffix, width and height are refreshed in both modes.
            PsPanel.setText(m_tSuffix, m_exportInfo.getImageSuffix());
            PsPanel.setText(m_tWidth, String.valueOf(m_exportInfo.m_imageWidth));
            PsPanel.setText(m_tHeight, String.valueOf(m_exportInfo.m_imageHeight));

            // select the geometry selection mode
            if (PsExportInfo.m_selectGeom == PsExportInfo.GEOM_SAVE_ALL) {
                m_gSelectGeom.setSelectedCheckbox(m_cSelectAll);
            }
            else if (PsExportInfo.m_selectGeom == PsExportInfo.GEOM_SAVE_VISIBLE) {
                m_gSelectGeom.setSelectedCheckbox(m_cSelectVisible);
            }
            else if (PsExportInfo.m_selectGeom == PsExportInfo.GEOM_SAVE_SELECTED) {
                m_gSelectGeom.setSelectedCheckbox(m_cSelectSelected);
            }
            return true; // don't update upper panels
        }
        // Events for other objects go to the superclass, whose result is returned.
        return super.update(event);
    }

    /**
     * Reflect changes in the Text and choice items. Call the superclass to
     * forward this event to its listener Is used by the Dialog.ActionListener
     * for giving 'OK' and 'Cancel' signal.
     */
    public void actionPerformed(ActionEvent e) {
        // Button and field events before setParent are ignored.
        if (m_exportInfo == null) {
            return;
        }

        Object source = e.getSource();

        // Reseter //
        if (source == m_bReset) {
            // Overwrites all controls from the export info, so edits not yet confirmed by OK are
            // lost.
            update(m_exportInfo);
            return;
        }
        // Selector for File Name //
        else if (source == m_bSelect) {
            // Save dialog proposing the last name and extension.
            PgFileDialog fd = new PgFileDialog(PsConfig.getFrame(), PsConfig
                    .getMessage(0x0000E2C8), FileDialog.SAVE);
            // E.g. base name "model" with extension "jvx" proposes "model.jvx".
            if (m_ext != null) {
                fd.setFile(m_fileName + "." + m_ext);
            }
            else {
                fd.setFile(m_fileName + ".*");
            }
            if (m_dir != null) {
                fd.setDirectory(m_dir);
            }
            else {
                fd.setDirectory(PsConfig.getCodeBase());
            }
            fd.show();
            // Cancelling keeps the previous directory and name.
            if (!fd.isFileSelected()) {
                PsDebug.warning("missing dir or file name");
                return;
            }
            m_dir = fd.getDirectory();
            // Ensures directory plus name can be concatenated, e.g. "/tmp" becomes "/tmp" plus the
            // separator.
            if (!m_dir.endsWith("/") && !m_dir.endsWith("\\")) {
                m_dir += PsConfig.getFileSeparator();
            }
            m_fileName = fd.getFile();
            // Strips the extension only when the dot is not first: "model.obj" becomes "model",
            // ".obj" stays.
            int idx = m_fileName.lastIndexOf('.');
            if (idx > 0) {
                m_fileName = m_fileName.substring(0, idx);
            }
            // The shown path is what ok() later splits into directory and base name.
            PsPanel.setText(m_tModelName, m_dir + m_fileName);
            return;
        }
        // Author Interface //
        else if (source == m_bAuthor) {
            // edit AuthInfo
            PsAuthorInfo info = m_exportInfo.getAuthorInfo();
            // Without stored author info a new one is edited.
            if (info == null) {
                info = new PsAuthorInfo();
            }
            info.setProfession(PsConfig.getMessage(0x0000D443));
            PsAuthorInfo_IP infoPanel = (PsAuthorInfo_IP) info.getInfoPanel();
            // Modal dialog; getUserAction is read after it closes.
            PsDialog d = new PsDialog(PsConfig.getFrame(), infoPanel.getDialogTitle(),
                    true);
            PsPanel infoPnl;
            d.setLayout(new BorderLayout());
            infoPnl = PjWorkshop_Dialog.createNotice(infoPanel.getNotice());
            if (infoPnl != null) {
                d.add(infoPnl, BorderLayout.NORTH);
            }
            d.add(infoPanel, BorderLayout.CENTER);

            d.add(d.getBottomButtons(infoPanel.getDialogButtons()), BorderLayout.SOUTH);
            // The author panel listens to the dialog buttons itself; the description panel instead
            // gets accept() after OK.
            d.addActionListener(infoPanel);
            d.setLocation(50, 50);
            d.setSize(infoPanel.getDialogSize());
            d.validate();
            d.setVisible(true);
            // Only OK stores the info; any other action returns without changing the export info.
            if (d.getUserAction() == PsDialog.BUTTON_OK) {
                // store info
                info.removeInspector("Info");
                m_exportInfo.setAuthorInfo(info);
            }
            else {
                return;
            }
        }
        // GeometryInformation Interface //
        else if (source == m_bDescription) {
            // edit GeomInfo
            PsGeometryInfo info = m_exportInfo.getGeometryInfo();
            if (info == null) {
                info = new PsGeometryInfo();
            }
            // Description editing is limited to the detail text.
            info.setDetailTextOnly(true);
            PsGeometryInfo_IP infoPanel = (PsGeometryInfo_IP) info.getInfoPanel();
            PsDialog d = new PsDialog(PsConfig.getFrame(), infoPanel.getDialogTitle(),
                    true);
            PsPanel infoPnl;
            d.setLayout(new BorderLayout());
            infoPnl = PjWorkshop_Dialog.createNotice(infoPanel.getNotice());
            if (infoPnl != null) {
                d.add(infoPnl, BorderLayout.NORTH);
            }
            d.add(infoPanel, BorderLayout.CENTER);

            d.add(d.getBottomButtons(infoPanel.getDialogButtons()), BorderLayout.SOUTH);
            d.setLocation(50, 50);
            d.setSize(infoPanel.getDialogSize());
            d.validate();
            d.setVisible(true);
            if (d.getUserAction() == PsDialog.BUTTON_OK) {
                // store info
                infoPanel.accept();
                info.removeInspector("Info");
                m_exportInfo.setGeometryInfo(info);
            }
            else {
                return;
            }
        }
        else {
            // don't destroy myself if error
            if (e.getID() == PsDialog.BUTTON_OK && !ok()) {
                return;
            }
            super.actionPerformed(e);
        }
    }

    /**
     * Handle ok.
     * @return boolean
     */
    private boolean ok() {
        // Size fields are read only when the display-size checkbox is unchecked. The scene title
        // is always taken over, and it is stored even if size validation below fails.
        m_exportInfo.m_sceneTitle = m_tSceneTitle.getText();
        // Size fields are applied only when the display-size checkbox is unchecked.
        boolean configuredSize = !m_cConfig.getState();
        if (configuredSize) {
            // Empty fields keep the stored width and height.
            int width = m_exportInfo.m_imageWidth;
            int height = m_exportInfo.m_imageHeight;

            String s = m_tWidth.getText();
            if (!PuString.isEmpty(s)) {
                try {
                    width = Integer.parseInt(s);
                    // Width must be 1 to 5120; e.g. "6000" restores the stored width and fails
                    // before height is checked.
                    if (width < 1 || width > 5120) {
                        PsPanel.setText(m_tWidth, String.valueOf(m_exportInfo.m_imageWidth));
                        PsDebug.warning("width out of range [1,5120], resetted.");
                        return false;
                    }
                }
                catch (NumberFormatException e) {
                    // Non-numeric text such as "abc" restores the stored width and fails.
                    PsDebug.warning("width has wrong format = " + s);
                    PsPanel.setText(m_tWidth, String.valueOf(m_exportInfo.m_imageWidth));
                    return false;
                }
            }
            s = m_tHeight.getText();
            if (!PuString.isEmpty(s)) {
                try {
                    height = Integer.parseInt(s);
                    // Height must be 1 to 4096, handled like width.
                    if (height < 1 || height > 4096) {
                        PsPanel.setText(m_tHeight, String.valueOf(m_exportInfo.m_imageHeight));
                        PsDebug.warning("height out of range [1,4096], resetted.");
                        return false;
                    }
                }
                catch (NumberFormatException e) {
                    PsDebug.warning("height has wrong format = " + s);
                    PsPanel.setText(m_tHeight, String.valueOf(m_exportInfo.m_imageHeight));
                    return false;
                }
            }
            // Width and height are written only after both passed.
            m_exportInfo.m_imageWidth = width;
            m_exportInfo.m_imageHeight = height;
        }
        // must before data select!
        String s = m_tModelName.getText();
        // The full path goes through PsJavaView slot 4, which then yields directory and base name
        // separately; an empty field keeps the stored values.
        if (!PuString.isEmpty(s)) {
            PsJavaView.setFullFileName(4, s);
            m_exportInfo.setDirectory(PsJavaView.getDirectory(4));
            m_exportInfo.setBaseFileName(PsJavaView.getFileName(4));
        }
        // select if whole geometry is selected
        if (m_gSelectGeom.getSelectedCheckbox() == m_cSelectAll) {
            PsExportInfo.m_selectGeom = PsExportInfo.GEOM_SAVE_ALL;
        }
        else if (m_gSelectGeom.getSelectedCheckbox() == m_cSelectVisible) {
            PsExportInfo.m_selectGeom = PsExportInfo.GEOM_SAVE_VISIBLE;
        }
        else if (m_gSelectGeom.getSelectedCheckbox() == m_cSelectSelected) {
            PsExportInfo.m_selectGeom = PsExportInfo.GEOM_SAVE_SELECTED;
        }
        // get options
        m_exportInfo.setEnabledCompress(m_cCompress.getState());
        m_exportInfo.setEnabledSaveAsFloat(m_cFloat.getState());

        // make a new select File Array
        if (m_cCheck != null) {
            m_numSelectedFormats = 0;
            // First pass counts, second fills; e.g. checks at 0 and 3 out of 5 give [0, 3].
            for (int isnb = 0; isnb < m_numOfferedFormats; isnb++) {
                if (m_cCheck[isnb].getState()) {
                    m_numSelectedFormats++;
                }
            }
            int selectedFormats[] = new int[m_numSelectedFormats];
            int nChc = 0;
            for (int index = 0; index < m_numOfferedFormats; index++) {
                if (m_cCheck[index].getState()) {
                    selectedFormats[nChc++] = index;
                }
            }
            m_exportInfo.setExportedFiles(selectedFormats);
        }

        // make a new select Data and GeomInfo Selection Array
        if (m_cDataCheck != null) {
            // Same two passes for data fields, storing checkbox positions.
            m_numSelectedFields = 0;
            for (int isnb1 = 0; isnb1 < m_numOfferedDataFields; isnb1++) {
                if (m_cDataCheck[isnb1].getState()) {
                    m_numSelectedFields++;
                }
            }
            int selectedFields[] = new int[m_numSelectedFields];
            int nFld = 0;
            for (int index2 = 0; index2 < m_numOfferedDataFields; index2++) {
                if (m_cDataCheck[index2].getState()) {
                    selectedFields[nFld++] = index2;
                }
            }
            m_exportInfo.setExportedDataFields(selectedFields);
        }
        // set image suffix
        m_exportInfo.setImageSuffix(m_tSuffix.getText());
        // Stored as the inverse of the checkbox, which update reads back the same way.
        m_exportInfo.setEnabledConfigDisplay(configuredSize);
        return true;
    }

    /**
     * Initialize this Inspector.
     */
    public void init() {
        // Runs the superclass initialization only.
        super.init();
    }

    /**
     * Get the title of the dialog.
     */
    public String getDialogTitle() {
        // Dialog title is a configured message.
        return PsConfig.getMessage(0x0000E2C6);
    }
}
