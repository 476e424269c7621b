package jv.function;

import java.util.Vector;

import jv.object.PsDebug;
import jv.object.PsObject;
import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;

/**
 * Vector valued function of several variables given by one expression per component, e.g.
 * "cos(u)*(tr*cos(v)+ir)". An expression may use the variables, the named parameters, the
 * constants pi and e, and the usual functions such as sin, cosh, sqrt and exp.
 * <p>
 * Default variable names are u, v, w for up to three variables and u0, u1, ... otherwise.
 * A change of the function is announced to the parent by update(this).
 */
public class PuFunction extends PsObject {

	/** Names of the variables, one per variable. */
	protected String[] m_varName;
	/** Expressions, one per function component. */
	protected String[] m_expression;
	/** Names of the parameters, in the order they were added. */
	protected Vector m_parmName = new Vector();
	/** Values of the parameters, parallel to m_parmName. */
	protected Vector m_parmValue = new Vector();
	/** Parsed expressions, an entry is null until the expression is parsed again. */
	protected transient Expression[] m_parsed;
	/** Flag per component whether its expression could not be parsed, to warn only once. */
	protected transient boolean[] m_bFailed;

	/** Create a function of numVars variables with numFuncs components, each the expression "0". */
	public PuFunction(int numVars, int numFuncs) {
		if (numVars < 0 || numFuncs < 0) {
			PsDebug.warning("negative number of variables " + numVars + " or functions " + numFuncs);
			numVars = Math.max(numVars, 0);
			numFuncs = Math.max(numFuncs, 0);
		}
		m_varName = defaultNames(numVars);
		m_expression = new String[numFuncs];
		for (int i = 0; i < numFuncs; i++)
			m_expression[i] = "0";
		if (getClass() == PuFunction.class)
			init();
	}

	/** Default names u, v, w for up to three variables, else u0, u1, ... */
	private static String[] defaultNames(int num) {
		String[] name = new String[num];
		for (int i = 0; i < num; i++)
			name[i] = num <= 3 ? String.valueOf("uvw".charAt(i)) : "u" + i;
		return name;
	}


	/** Set the number of variables; their names become the default names. */
	public void setNumVariables(int num) {
		if (num < 0) {
			PsDebug.warning("negative number of variables " + num);
			return;
		}
		if (num == m_varName.length)
			return;
		m_varName = defaultNames(num);
		reparse();
	}

	/** Set the names of the variables; their number becomes the length of the array. */
	public void setVariables(String[] names) {
		if (names == null) {
			PsDebug.warning("variable names are null");
			return;
		}
		for (int i = 0; i < names.length; i++) {
			if (names[i] == null || names[i].trim().length() == 0) {
				PsDebug.warning("variable " + i + " has no name");
				return;
			}
		}
		m_varName = (String[])names.clone();
		reparse();
	}

	/** Get the number of function components. */
	public int getNumFunctions() {
		return m_expression.length;
	}

	/** Get the expression of the first component, null if there is none. */
	public String getExpression() {
		return getExpression(0);
	}

	/** Get the expression of a component, null with a warning for a bad index. */
	public String getExpression(int ind) {
		if (ind < 0 || ind >= m_expression.length) {
			PsDebug.warning("function index " + ind + " out of range 0.." + (m_expression.length - 1));
			return null;
		}
		return m_expression[ind];
	}

	/** Set the expression of the first component. */
	public void setExpression(String expr) {
		setExpression(0, expr);
	}

	/** Set the expression of a component. */
	public void setExpression(int ind, String expr) {
		if (ind < 0 || ind >= m_expression.length) {
			PsDebug.warning("function index " + ind + " out of range 0.." + (m_expression.length - 1));
			return;
		}
		if (expr == null) {
			PsDebug.warning("expression is null");
			return;
		}
		m_expression[ind] = expr;
		if (m_parsed != null && ind < m_parsed.length) {
			m_parsed[ind] = null;
			m_bFailed[ind] = false;
		}
	}

	/** Add a named parameter which expressions may use; an existing parameter only gets the value. */
	public void addParameter(String name, double value) {
		if (name == null || name.trim().length() == 0) {
			PsDebug.warning("parameter has no name");
			return;
		}
		int ind = m_parmName.indexOf(name);
		if (ind >= 0) {
			m_parmValue.setElementAt(Double.valueOf(value), ind);
			return;
		}
		m_parmName.addElement(name);
		m_parmValue.addElement(Double.valueOf(value));
		reparse();
	}

	/** Set the value of a parameter added before; false with a warning for an unknown name. */
	public boolean setParameter(String name, double value) {
		int ind = m_parmName.indexOf(name);
		if (ind < 0) {
			PsDebug.warning("unknown parameter " + name);
			return false;
		}
		m_parmValue.setElementAt(Double.valueOf(value), ind);
		return true;
	}

	/**
	 * Evaluate a component at x, which holds one value per variable. NaN with a warning if the
	 * index is bad, x is too short or the expression cannot be parsed or evaluated.
	 */
	public double eval(int ind, double[] x) {
		if (ind < 0 || ind >= m_expression.length) {
			PsDebug.warning("function index " + ind + " out of range 0.." + (m_expression.length - 1));
			return Double.NaN;
		}
		if (x == null || x.length < m_varName.length) {
			PsDebug.warning("need " + m_varName.length + " variable values, got " + (x == null ? 0 : x.length));
			return Double.NaN;
		}
		Expression e = parsed(ind);
		if (e == null)
			return Double.NaN;
		for (int i = 0; i < m_varName.length; i++)
			e.setVariable(m_varName[i], x[i]);
		for (int i = 0; i < m_parmName.size(); i++)
			e.setVariable((String)m_parmName.elementAt(i), ((Double)m_parmValue.elementAt(i)).doubleValue());
		try {
			return e.evaluate();
		} catch (RuntimeException ex) {
			PsDebug.warning("cannot evaluate " + m_expression[ind] + ": " + ex.getMessage());
			return Double.NaN;
		}
	}

	/** Parsed expression of a component, parsing it if needed; null if it cannot be parsed. */
	private Expression parsed(int ind) {
		if (m_parsed == null || m_parsed.length != m_expression.length) {
			m_parsed = new Expression[m_expression.length];
			m_bFailed = new boolean[m_expression.length];
		}
		if (m_parsed[ind] != null)
			return m_parsed[ind];
		if (m_bFailed[ind])
			return null;
		try {
			ExpressionBuilder b = new ExpressionBuilder(m_expression[ind]);
			b.variables(m_varName);
			for (int i = 0; i < m_parmName.size(); i++)
				b.variable((String)m_parmName.elementAt(i));
			m_parsed[ind] = b.build();
		} catch (RuntimeException ex) {
			m_bFailed[ind] = true;
			PsDebug.warning("cannot parse " + m_expression[ind] + ": " + ex.getMessage());
		}
		return m_parsed[ind];
	}

	/** Drop all parsed expressions after the set of names changed. */
	private void reparse() {
		m_parsed = null;
		m_bFailed = null;
	}

	/** Deep copy of the function. */
	public Object clone() {
		PuFunction f = (PuFunction)super.clone();
		if (f != null) {
			f.m_varName = (String[])m_varName.clone();
			f.m_expression = (String[])m_expression.clone();
			f.m_parmName = (Vector)m_parmName.clone();
			f.m_parmValue = (Vector)m_parmValue.clone();
			f.m_parsed = null;
			f.m_bFailed = null;
		}
		return f;
	}
}
