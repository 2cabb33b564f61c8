package app.artwork;

import java.io.File;

public abstract class PathUtils {

	/**
	 * Extract parent folder name from a path.
	 * @param path full path of the file
	 * @return parent folder name of this path, not null.
	 */
	public static String parentFolderName(String path) {
		final char SLASH = File.separatorChar;
		int slashPosition = path.lastIndexOf(SLASH);
		if (slashPosition==-1) {
			return "";
		}
		path = path.substring(0,slashPosition);
		slashPosition = path.lastIndexOf(SLASH);
		if (slashPosition==-1) {
			return path;
		} else {
			return path.substring(slashPosition+1);
		}
	}
	/**
	 * "/a/b/c.mp3" gives "a". Fewer than two separators give "".
	 */
	public static String grandparentFolderName(String path) {
		final char SLASH = File.separatorChar;
		for(int i=0;i<2;i++) {
			int slashPosition = path.lastIndexOf(SLASH);
			if (slashPosition==-1) {
				return "";
			}
			path = path.substring(0,slashPosition);
		}
		int slashPosition = path.lastIndexOf(SLASH);
		if (slashPosition==-1) {
			return path;
		} else {
			return path.substring(slashPosition+1);
		}
	}

	/**
	 * Extract file name without extension from a file path.
	 * @param path the full path
	 */
	public static String fileNameWithoutExtension(String path) {
		String fileName = fileName(path);
		int extPointIndex = fileName.lastIndexOf('.');
		if (extPointIndex==-1) {
			return fileName;
		} else {
			return fileName.substring(0,extPointIndex);
		}
	}

	/**
	 * Extract file name without directory name.
	 * @param path full path of the file
	 * @return file name with extension
	 */
	private static String fileName(String path) {
		int slashPosition = path.lastIndexOf(File.separatorChar);
		if (slashPosition==-1) {
			return path;
		} else {
			return path.substring(slashPosition+1);
		}
	}

}
