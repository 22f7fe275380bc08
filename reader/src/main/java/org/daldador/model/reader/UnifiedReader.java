/*
 * Picks a format reader from the upper-cased extension of settings.modelName and passes the same
 * model and settings to it. isSupported answers from the same extension with prefix tests and a
 * heightmap check.
 */
package org.daldador.model.reader;

import java.io.IOException;

import org.daldador.io.Stream;
import org.daldador.model.Model;
import org.daldador.model.reader.ac3d.AC3DReader;
import org.daldador.model.reader.ase.ASEReader;
import org.daldador.model.reader.ds3.DS3Reader;
import org.daldador.model.reader.heightmap.HeightmapReader;
import org.daldador.model.reader.jma.JMAReader;
import org.daldador.model.reader.jmf.JMFReader;
import org.daldador.model.reader.lwo.LWOReader;
import org.daldador.model.reader.md2.MD2Reader;
import org.daldador.model.reader.md3.MD3Reader;
import org.daldador.model.reader.md5.MD5Reader;
import org.daldador.model.reader.ms3d.Ms3dReader;
import org.daldador.model.reader.obj.OBJReader;
import org.daldador.texture.TextureReader;

/**
 * Delegates reading to the reader matching the model file's extension.
 */
public class UnifiedReader implements ModelReader {
	public void read(Model model, ModelReaderSettings settings) throws ModelReaderException, IOException {
		// Upper-casing lets obj and OBJ select the same reader.
		String ext = new Stream(settings.modelName).extensionOf().toUpperCase();
		
		// Tests run top to bottom and the first match wins, each creating a new reader. MD5MESH is
		// matched as a prefix and the others exactly. A name no test takes is read as a heightmap
		// if TextureReader supports it; otherwise ModelReaderException is thrown.
		if (ext.equals("3DS")) new DS3Reader().read(model, settings);
		else if (ext.equals("AC")) new AC3DReader().read(model, settings);
		else if (ext.equals("ASE")) new ASEReader().read(model, settings);
		else if (ext.equals("JMF")) new JMFReader().read(model, settings);
		else if (ext.equals("JMA")) new JMAReader().read(model, settings);
		else if (ext.equals("LWO")) new LWOReader().read(model, settings);
		else if (ext.equals("MD2")) new MD2Reader().read(model, settings);
		else if (ext.equals("MD3")) new MD3Reader().read(model, settings);
		else if (ext.startsWith("MD5MESH")) new MD5Reader().read(model, settings);
		else if (ext.equals("MS3D")) new Ms3dReader().read(model, settings);
		else if (ext.equals("OBJ")) new OBJReader().read(model, settings);
		else if (new TextureReader().isSupported(new Stream(settings.modelName))) new HeightmapReader().read(model, settings);
		else throw new ModelReaderException("Unsupported format");
	}
	
	public boolean isSupported(ModelReaderSettings settings) {
		String ext = new Stream(settings.modelName).extensionOf().toUpperCase();
		
		// Every test is a prefix match. HeightmapReader is created and asked only when no
		// extension matches, because the or-chain stops at the first true.
		if (ext.startsWith("3DS") ||
			ext.startsWith("AC") ||
			ext.startsWith("ASE") ||
			ext.startsWith("JMF") ||
			ext.startsWith("JMA") ||
			ext.startsWith("LWO") ||
			ext.startsWith("MD2") ||
			ext.startsWith("MD3") ||
			ext.startsWith("MD5MESH") ||
			ext.startsWith("MS3D") ||
			ext.startsWith("OBJ") ||
			new HeightmapReader().isSupported(settings)) {
			return true;
		} else {
			return false;
		}
	}
}
