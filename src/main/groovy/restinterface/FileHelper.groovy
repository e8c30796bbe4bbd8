/*
 * Path checks for the user file filter.
 */
package restinterface

import java.nio.file.Path

class FileHelper {

	/**
	 * True when path lies inside ancestor, or is ancestor itself, once both are normalised.
	 */
	static boolean isAncestorOf(Path ancestor, Path path) {
		path.toAbsolutePath().normalize().startsWith(ancestor.toAbsolutePath().normalize())
	}
}
