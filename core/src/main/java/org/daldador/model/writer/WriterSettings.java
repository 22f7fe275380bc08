package org.daldador.model.writer;

import java.io.Serializable;

public class WriterSettings implements Serializable, Cloneable {
	/**
	 * Shares its serialVersionUID value with the subclass.
	 */
	private static final long serialVersionUID = 259L;

	/**
	 * Uses to specify a folder that receives output files. To be used with outputName
	 * which is the base filename.
	 * 
	 * If you don't want to use multiple folders, you can put the file directly in the
	 * outputName specifying the full path.
	 * 
	 * <li>null: will name your file with the file name of the mesh (default)</li>
	 * <li>file: will name your file with "file" (default)</li>
	 * <li>directoryName/file: will name your file with "file" in the directory
	 * "directoryName"</li>
	 * <li>fullDirectoryPath/file: will name your file with "file" in the directory
	 * "fullDirectoryPath"</li>
	 * 
	 * This will give these results:
	 * <li>mesh.MeshFormat: will name your file with mesh (default)</li>
	 * <li>file.MeshFormat: will name your file with "file" (default)</li>
	 * <li>directoryName/file.MeshFormat: will name your file with "file" in the
	 * directory "directoryName"</li>
	 * 
	 */
	public String							outputFolder	= null;

	/**
	 * Uses to specify a folder that receives output files. To be used with outputName
	 * which is the base filename.
	 * 
	 * If you don't want to use multiple folders, you can put the file directly in the
	 * outputName specifying the full path.
	 * 
	 * <li>null: will name your file with the file name (default)</li>
	 * <li>file: will name your file with "file" (default)</li>
	 * <li>directoryName/file: will name your file with "file" in the directory
	 * "directoryName"</li>
	 * <li>fullDirectoryPath/file: will name your file with "file" in the directory
	 * "fullDirectoryPath"</li>
	 * 
	 * This will give these results:
	 * <li>filename.MeshFormat: will name your file with filename (default)</li>
	 * <li>file.MeshFormat: will name your file with "file" (default)</li>
	 * <li>directoryName/file.MeshFormat: will name your file with "file" in the
	 * directory "directoryName"</li>
	 * 
	 */
	public String							outputName		= null;

	/**
	 * Makes a shallow copy of the two path fields; subclasses override this to copy their own
	 * fields.
	 */
	@Override
	public WriterSettings clone() {
		final WriterSettings settings = new WriterSettings();
		settings.outputFolder = this.outputFolder;
		settings.outputName = this.outputName;
		return settings;
	}
}
