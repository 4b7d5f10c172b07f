package com.zenlenor.contentmaster;

/**
 * OutputLocation is used to specify one of the ContentMaster defined
 * standard output locations (location_specifier) or a user defined
 * location (user defined path).
 *
 */
public class OutputLocation {
	/**
	 * Used to specify the location of the input/output to be the directory in which the current
	 * service is being executed.
	 */
	public static final int CURRENT_FOLDER = 1;
	
	/**
	 * Used to specify the current parser results folder as input/output location.
	 */
	public static final int RESULT_FOLDER = 2;
	
	/**
	 * Used to specify the path as the input/output location. User should specify the path to be used
	 * within the scope of this location if this location specifier is used.
	 */
	public static final int SPECIFY_PATH = 3;
	
	/**
	 * Used to specify the folder identified by a GUID as the input/output location.
	 */
	public static final int GUID_FOLDER = 4;
	
	/**
	 * Constructor for builtin standard location specifier. User should use this constructor when a
	 * defined standard location is to be used.
	 *   @param location_specifier 
	 *   		One of the predefined standard location specifiers 
	 *   		(OutputLocation.CURRENT_FOLDER, OutputLocation.RESULT_FOLDER, or OutputLocation.GUID_FOLDER)
	 */
	public OutputLocation(int location_specifier) {
		// With an empty path, GUID_FOLDER yields GuidFolder() and SPECIFY_PATH yields SpecifyPath
		// with the converted empty path.
		buildReqString(location_specifier, "");
	}
	
	/**
	 * Constructor for a location specifier with a path.
	 * For GUID_FOLDER the path is passed only when it is not null/empty.
	 * For SPECIFY_PATH the path is the location to be used.
	 * For CURRENT_FOLDER and RESULT_FOLDER the path is ignored.
	 *   @param location_specifier 
	 *   		One of the predefined location specifiers 
	 *   @param path 
	 *   		The specified nominal path to be used
	 */
	public OutputLocation(int location_specifier, String path) {
		buildReqString(location_specifier, path);
	}
	
	/**
	 * Maps a specifier to its request text; for example (RESULT_FOLDER, any path) gives
	 * ResultsFolder(). GUID_FOLDER adds the path only when it is non-null and non-empty.
	 * SPECIFY_PATH hands the path to to_tgp_path unchecked. Any other specifier leaves req null.
	 */
	private void buildReqString(int location_specifier, String path) {
		if (location_specifier == CURRENT_FOLDER) {
			req = "CurrentFolder()";
		} else if (location_specifier == RESULT_FOLDER) {
			req = "ResultsFolder()";
		} else if (location_specifier == GUID_FOLDER) {
			if (path != null && path.length() > 0) {
				req = "GuidFolder(\"" + Request.to_tgp_path(path) + "\")";
			} else {
				req = "GuidFolder()";
			}
		} else if (location_specifier == SPECIFY_PATH) {
			req = "SpecifyPath(\"" + Request.to_tgp_path(path) + "\")";
		}
	}
	
	/**
	 * user should not call this function
	 */
	public String getRequestString() {
		return req;
	}
	
	private String req;
	
}
