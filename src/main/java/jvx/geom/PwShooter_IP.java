package jvx.geom;

import java.awt.Button;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import jv.object.PsConfig;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;

import jvx.project.PjWorkshop_IP;

/**
  * Here we have the user interface for the shooter workshop.
  */
public class PwShooter_IP extends PjWorkshop_IP implements ActionListener {
	/**
	  *	The workshop we are working together with. 
	  */
	protected PwShooter m_workshop = null;
	/**
	  * Just for the user labels.
	  */
	protected Label m_gamesLabel = new Label();
	/**
	  * Just for the user labels.
	  */
	protected Label m_shotsLabel;
	/**
	  * Just for the user labels.
	  */
	protected Label m_peeksLabel;
	/**
	  * The current number of games played.
	  */
	protected Label m_games;
	/**
	  * The current number of shots needed.
	  */
	protected Label m_shots;
	/**
	  * The current number of peeks made.
	  */
	protected Label m_peeks;
	/**
	  * Start a new game.
	  */
	protected Button m_newGame;
	/**
	  * Peek on the enemy location.
	  */
	protected Button m_peek; 
	/**
	  * Shoot a bullet into the shooting direction.
	  */
	protected Button m_shoot;
	/**
	  * Panel with workshop specific functionality.
	  */
	protected PsPanel m_wsPanel;

	/**
	  * Here the window is build up and the init stuff started.
	  */
	public PwShooter_IP() {
		//Foreground Fonts
		m_gamesLabel.setFont(PsConfig.getFont(1));
		m_shotsLabel = new Label();
		m_shotsLabel.setFont(PsConfig.getFont(1));
		m_peeksLabel = new Label();
		m_peeksLabel.setFont(PsConfig.getFont(1));

		m_games = new Label();
		m_games.setFont(PsConfig.getFont(4));
		m_shots = new Label();
		m_shots.setFont(PsConfig.getFont(4));
		m_peeks = new Label();
		m_peeks.setFont(PsConfig.getFont(4));

		// User-Buttons.
		
		m_newGame = new Button();
		m_newGame.setFont(PsConfig.getFont(1));
		m_newGame.addActionListener(this);
		
		m_peek = new Button();
		m_peek.setFont(PsConfig.getFont(1));
		m_peek.addActionListener(this);
		
		m_shoot = new Button();
		m_shoot.setFont(PsConfig.getFont(1));
		m_shoot.addActionListener(this);
		
		// Specific Workshops controls.
		m_wsPanel = new PsPanel();

    	// init runs only for this exact class, leaving subclasses to call it themselves.
    	if (getClass()==PwShooter_IP.class) init();
	}
	
	  /**
		* Here we connect the workshop in order to communicate with it
		* and add the workshop specific controls.
		* @param pui Interface to parent container, usualy a PsUpdateIf parent.
		*/
	public void setParent(PsUpdateIf pui) {
		// Parents that are not a PwShooter are ignored.
		if (pui == null || !(pui instanceof PwShooter)) return;
		super.setParent(pui);
		m_workshop= (PwShooter) pui;
		
		// Here one could add some more controls.
		m_wsPanel.removeAll();
		
		m_workshop.m_angle.getInfoPanel().setFont(PsConfig.getFont(1));
		m_wsPanel.add(m_workshop.m_angle.getInfoPanel());
		m_workshop.m_dist.getInfoPanel().setFont(PsConfig.getFont(1));
		m_wsPanel.add(m_workshop.m_dist.getInfoPanel());
	}
	
	
	/**
	  * Return the notice for this class.
	  */
	public String getNotice(){
		return (PsConfig.getMessage(54186));
	}
		
	/** Update method to realize user interaction.
	  * As all workshops and dialogs, they are  inheritd from PsUpdateIf.
	  * @param ev update object.
	  */
	 public boolean update(Object ev) {
		// Counters refresh only for events from the connected workshop. startGame sends such an
		// event, which also re-enables the new game button.
		if (m_workshop != null && ev == m_workshop) {
			m_games.setText(""+m_workshop.m_numGames);
			m_shots.setText(""+m_workshop.m_shots);
			m_peeks.setText(""+m_workshop.m_peeks);
			m_newGame.setEnabled(true);
		}
		return super.update(ev);
	}
	
	  /**
		* Handle the action performed on user interface. 
		* Check object that sent command and execute it appropritely.
		* @param ev action event object.
		*/
		public void actionPerformed(ActionEvent ev) {
			if (m_workshop == null) return;
			if (ev.getSource() == m_newGame) {
				// The button stays disabled until the next game starts, so a second click cannot
				// start another explosion thread.
				m_newGame.setEnabled(false);
				// The abandoned game is not counted: startGame increments the count again once the
				// explosion ends, so 3 becomes 2 and then 3.
				m_workshop.m_numGames--;
				m_workshop.endGame();
			}
			else if (ev.getSource() == m_shoot) {
				m_workshop.shoot();
			}
			else if (ev.getSource() == m_peek) {
				m_workshop.peek();
			}
			else {
				super.actionPerformed(ev);
			}
		}
	
	/* ---- Instance methods ---- */
	
	
	/**
	  * Ok, here we really start to build up the user interface.
 	 */
	public void init() {
		setBackground(Color.white);
		
		m_gamesLabel.setText(PsConfig.getMessage(54180));
		m_shotsLabel.setText(PsConfig.getMessage(54181));
		m_peeksLabel.setText(PsConfig.getMessage(54182));
		
		m_games.setText("");
		m_shots.setText("");
		
		m_shoot.setLabel(PsConfig.getMessage(54183));
		m_peek.setLabel(PsConfig.getMessage(54184));
		m_newGame.setLabel(PsConfig.getMessage(54185));
	
		// Clearing first lets init run again without duplicating the panels.
		removeAll();
		Panel first = new Panel(new GridLayout(1,3));
		Panel second_games = new Panel(new FlowLayout(FlowLayout.LEFT));
		second_games.add(m_gamesLabel);
		second_games.add(m_games);
		first.add(second_games);
		Panel second_shots = new Panel(new FlowLayout(FlowLayout.LEFT));
		second_shots.add(m_shotsLabel);
		second_shots.add(m_shots);
		first.add(second_shots);
		Panel second_peeks = new Panel(new FlowLayout(FlowLayout.LEFT));
		second_peeks.add(m_peeksLabel);
		second_peeks.add(m_peeks);
		first.add(second_peeks);

		add(first);		
		add(m_wsPanel);
		Panel third = new Panel();
		third.add(m_shoot);
		third.add(m_peek);
		third.add(m_newGame);
		add(third);	
		
		validate();
	}
}
