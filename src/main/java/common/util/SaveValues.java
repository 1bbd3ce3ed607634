package common.util;

import common.admin.dbObject;
import common.admin.dbProject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.Vector;

/**
 * Values kept in a file of the request's project folder
 * (BDADATAROOT/user/owner/project), one a line.
 */
public class SaveValues {

	private File file;

	public SaveValues(String name, State state) throws SQLException {
		CGI cgi = state.getCgi();
		dbProject p = new dbProject(Integer.parseInt(cgi.getVariableSingleValue("projID")), new dbObject(state));
		file = new File(cgi.getPropertyValue("BDADATAROOT") + "/user/" + p.getProjectOwner().trim() + "/" +
			p.getProjectName().trim(), name);
	}

	/** Adds the values to the file. */
	public void saveValues(Vector v) throws IOException {
		PrintWriter w = new PrintWriter(new FileWriter(file, true));
		for (int i = 0; i < v.size(); i++)
			w.println(v.elementAt(i));
		w.close();
	}

	public void deleteValues() {
		file.delete();
	}
}
