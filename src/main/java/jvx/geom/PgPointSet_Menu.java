package jvx.geom;

import jv.geom.PgPointSet;
import jv.object.PsConfig;
import jv.object.PsObject;
import jv.objectGui.PsMethodMenu;
import jv.project.PvDisplayIf;
import jvx.project.PjWorkshop;
import jvx.project.PjWorkshop_Dialog;

/**
 * Methods related to PgPointSet: each opens a workshop on the point set in a dialog.
 */
public class PgPointSet_Menu extends PsMethodMenu {

	static public final int MTHD_TRANSFORM = 0;
	static public final int MTHD_NOISE = 1;
	static public final int MTHD_IDENTIFY_VERTICES = 2;
	static public final int MTHD_VECTOR_FIELD = 3;

	/** Labels of the methods, each at the index of its MTHD_ constant. */
	public String[] m_pointSetMethod = {
		PsConfig.getMessage(48024),
		PsConfig.getMessage(54128),
		PsConfig.getMessage(51066),
		PsConfig.getMessage(51052)
	};

	/** The point set. */
	protected PgPointSet m_pointSet;

	/** Create the menu. */
	public PgPointSet_Menu() {
		super("Method");
	}

	/** Build the menus for a point set. */
	public void init(PsObject object) {
		super.init(object);
		m_pointSet = (PgPointSet)object;
		String changing = PsConfig.getMessage(21051);
		addMenuItem(changing, m_pointSetMethod[MTHD_TRANSFORM]);
		addMenuItem(changing, m_pointSetMethod[MTHD_NOISE]);
		addMenuItem(PsConfig.getMessage(21053), m_pointSetMethod[MTHD_IDENTIFY_VERTICES]);
		addMenuItem(PsConfig.getMessage(51052), m_pointSetMethod[MTHD_VECTOR_FIELD]);
	}

	/** Open the workshop of a method in a dialog; false if the method is unknown. */
	public boolean applyMethod(String cmd) {
		PvDisplayIf display = getViewer() != null ? getViewer().getDisplay() : null;
		PjWorkshop ws;
		switch (getIndexOfMethod(m_pointSetMethod, cmd)) {
		case MTHD_TRANSFORM:
			PwTransform transform = new PwTransform(m_pointSet);
			transform.setDisplay(display);
			ws = transform;
			break;
		case MTHD_NOISE:
			PwNoise noise = new PwNoise();
			noise.setGeometry(m_pointSet);
			ws = noise;
			break;
		case MTHD_IDENTIFY_VERTICES:
			PwCleanMesh cleanMesh = new PwCleanMesh();
			cleanMesh.setGeometry(m_pointSet);
			ws = cleanMesh;
			break;
		case MTHD_VECTOR_FIELD:
			ws = new PwVectorField();
			ws.setGeometry(m_pointSet);
			ws.setDisplay(display);
			break;
		default:
			return false;
		}
		PjWorkshop_Dialog dialog = new PjWorkshop_Dialog(false);
		dialog.setParent(ws);
		dialog.update(ws);
		dialog.show();
		return true;
	}
}
