package jv.object;

/**
 * Static utilities: creating objects by class name and splitting file names.
 */
public final class PsUtil {

	private PsUtil() {}

	/** Create an object of the named class with its public no-argument constructor, or null. */
	public static Object newInstance(String className) {
		if (className == null) {
			PsDebug.warning("missing class name");
			return null;
		}
		try {
			return Class.forName(className).getConstructor().newInstance();
		} catch (ClassNotFoundException e) {
			PsDebug.warning("class not found = " + className);
		} catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
			PsDebug.warning("cannot create " + className + ": " + e);
		}
		return null;
	}

	/** Get the name of a file without directory and extension, "dir/model.jvx" gives "model". */
	public static String getFileBaseName(String fileName) {
		if (fileName == null)
			return null;
		String name = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}
}
