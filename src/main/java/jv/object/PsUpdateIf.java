package jv.object;

/**
 * Interface of objects that take part in update propagation: an object that changes calls
 * update(this) on its parent, listeners and inspector panels.
 */
public interface PsUpdateIf {
	/** Handle the change of the given object, null meaning a change of the receiver itself. */
	boolean update(Object event);
}
