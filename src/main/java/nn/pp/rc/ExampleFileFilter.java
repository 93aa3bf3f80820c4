package nn.pp.rc;

import java.io.File;
import java.util.Vector;

import javax.swing.filechooser.FileFilter;

/**
 * A file chooser filter that shows folders and the files with one of the given extensions.
 */
public class ExampleFileFilter extends FileFilter
{
	private Vector extensions = new Vector();
	private String description = null;

	public ExampleFileFilter()
	{
	}

	/** Adds an extension without its dot, e.g. "jpg"; case does not matter */
	public void addExtension(String extension)
	{
		extensions.addElement(extension.toLowerCase());
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public boolean accept(File f)
	{
		if (f == null)
			return false;
		// Folders always pass, so the chooser can still move through them.
		if (f.isDirectory())
			return true;
		String name = f.getName();
		// Only the last extension counts: "a.tar.gz" is matched by "gz". A name without a dot
		// never matches.
		int dot = name.lastIndexOf('.');
		if (dot < 0)
			return false;
		return extensions.contains(name.substring(dot + 1).toLowerCase());
	}

	/** The description followed by the extensions, e.g. "JPG or PNG Images (*.jpg, *.png)" */
	public String getDescription()
	{
		StringBuffer sb = new StringBuffer();
		// Without a description only the list is returned, e.g. "*.jpg, *.png".
		if (description != null)
			sb.append(description).append(" (");
		for (int i = 0; i < extensions.size(); i++) {
			if (i > 0)
				sb.append(", ");
			sb.append("*.").append(extensions.elementAt(i));
		}
		if (description != null)
			sb.append(")");
		return sb.toString();
	}
}
