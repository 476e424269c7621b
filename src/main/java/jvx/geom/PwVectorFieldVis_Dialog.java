/*
 * Opens one dialog with two tabs and a close button. One tab holds a single integral line
 * workshop's inspector and the other holds an integral lines workshop's inspector, each under its
 * own notice. Closing the window or pressing the close button closes both workshops before the
 * dialog's own handling runs. The constructor sizes the dialog so the taller of the two notices
 * fits.
 */
package jvx.geom;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

import jv.object.PsConfig;
import jv.object.PsDialog;
import jv.object.PsPanel;
import jv.objectGui.PsTabPanel;

import jvx.project.PjWorkshop_Dialog;
import jvx.project.PjWorkshop_IP;

public class PwVectorFieldVis_Dialog extends PsDialog {
	protected PwSingleIntegralLine m_pwILSingle;
	protected PwIntegralLines m_pwIL;

	protected PsTabPanel m_tabPanel;

public PwVectorFieldVis_Dialog(PwSingleIntegralLine	pwILSingle,
							  PwIntegralLines pwIL)	{
	
			super(PsConfig.getFrame(), PsConfig.getMessage(51046), false);
			this.m_pwILSingle = pwILSingle;
			this.m_pwIL = pwIL;
			this.setLayout(new BorderLayout());

			m_tabPanel = new PsTabPanel();
			m_tabPanel.init();

			PjWorkshop_IP pwILSingle_IP=(PjWorkshop_IP)m_pwILSingle.newInspector("_IP");
			// The inspector's own title is removed, and the tab label takes its place.
			pwILSingle_IP.removeTitle();

			PsPanel pNotice = PjWorkshop_Dialog.createNotice(pwILSingle_IP.getNotice());
			PsPanel pSingle = new PsPanel();
			pSingle.add(pNotice);
			pSingle.add(pwILSingle_IP);
			m_tabPanel.addPanel(PsConfig.getMessage(54396),pSingle);

			PjWorkshop_IP pwIL_IP=(PjWorkshop_IP)this.m_pwIL.newInspector("_IP");
			pwIL_IP.removeTitle();

			PsPanel pNotice1 = PjWorkshop_Dialog.createNotice(pwIL_IP.getNotice());
			PsPanel pILPanel = new PsPanel();
			pILPanel.add(pNotice1);
			pILPanel.add(pwIL_IP);

			m_tabPanel.addPanel(PsConfig.getMessage(54397),pILPanel);
			m_tabPanel.setVisible(PsConfig.getMessage(54396));
			this.add(m_tabPanel,BorderLayout.CENTER);
			Container pButtonPanel = getBottomButtons(BUTTON_CLOSE);
			this.add(pButtonPanel, BorderLayout.SOUTH);

			// init runs here only when the runtime class is exactly this one.
			if (getClass() == PwVectorFieldVis_Dialog.class) {
				init();
				}

			// The dialog is packed, sized and laid out first, because the notice heights below are
			// read from the laid-out components.
			pack();
			this.setSize(400,300);
			validate();

			// Each notice's surplus is its laid-out height minus its preferred height. Each tab is
			// made visible in turn so both notices get measured, and then the first tab is shown
			// again.
			int notice_IP_Height = pNotice1.getSize().height - pNotice1.getPreferredSize().height;
			m_tabPanel.setVisible(PsConfig.getMessage(54397));
			int notice_Single_Height = pNotice.getSize().height - pNotice.getPreferredSize().height;
			m_tabPanel.setVisible(PsConfig.getMessage(54396));
			// The larger surplus is added to the preferred heights. For example, surpluses of 12
			// and 5 add 12 to the tab panel, the button panel and the top and bottom insets.
			int notice_D_Height	= Math.max(notice_IP_Height, notice_Single_Height);
			int preferredHeight = m_tabPanel.getPreferredSize().height
								  +notice_D_Height
								  +pButtonPanel.getPreferredSize().height + this.getInsets().top + this.getInsets().bottom;
			this.setSize(this.getSize().width, preferredHeight);
			}

public void windowClosing(WindowEvent evt) {
	m_pwILSingle.close();
	m_pwIL.close();
	super.windowClosing(evt);
	}

public void actionPerformed(ActionEvent evt) {
	Object source = evt.getSource();
	if(source == m_bClose) {
		m_pwILSingle.close();
		m_pwIL.close();
	}
	super.actionPerformed(evt);
}

}
