package info.backx.xtreamertvutility;

/**
 * box class to store filename and human readable name
 */
class FileSpec {
	String title;
	boolean movie;
	String imdbid;
	int id;
	String filename;
	boolean dir;
	String artwork;
/**
 * Constructor
 * @param title human readable name
 * @param filename 
 */
	FileSpec(String title, String filename) {
		this.title = title;
		this.filename = filename;
	}
	/**
	 * Leaves every field at its default: null strings, false flags, id 0.
	 */
	FileSpec() {}
}
