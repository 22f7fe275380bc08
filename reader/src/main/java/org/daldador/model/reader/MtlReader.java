/*
 * Parses line-based material text into Material objects and appends them to the model's materials.
 * Each line is split on whitespace, and its first token selects an action on the current material.
 * A newmtl line finishes the previous material and starts a new one, and finishMaterial runs once
 * more at end of input. Lines before the first newmtl, comment lines and unrecognized keywords
 * change nothing.
 */
package org.daldador.model.reader;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.StringTokenizer;

import org.daldador.math.Color3f;
import org.daldador.math.Color4f;
import org.daldador.model.Model;
import org.daldador.model.material.Map;
import org.daldador.model.material.Map.MapType;
import org.daldador.model.material.Material;
import org.daldador.model.util.MaterialUtil;

public final class MtlReader extends BaseReader {
	public final void readMaterials(Model model, BufferedReader reader) throws IOException {
		Material currentMaterial = null;
		// Set by an illum line, after which Ks lines no longer change specular.
		boolean specialIllum = false;
		
		String line;
		while ((line = reader.readLine()) != null) {
			StringTokenizer strtok = new StringTokenizer(line);
			
			if (!strtok.hasMoreElements()) continue; // Skip empty lines
			
			String firstToken = strtok.nextToken();
			// Matched with startsWith, so any first token beginning with newmtl starts a material.
			// A newmtl line with no name throws NoSuchElementException from the tokenizer.
			if (firstToken.startsWith("newmtl")) {
				finishMaterial(model, currentMaterial);
				specialIllum = false;
				String name = strtok.nextToken();
				
				currentMaterial = new Material();
				currentMaterial.name = MaterialUtil.materialName(name);
			
			} else if (firstToken.startsWith("#")) {
			// comment line
				
			} else if (currentMaterial == null) {
				// no material declared yet, ignore the line
			} else if (firstToken.equals("Tf")) {
				// Tf sets diffuse with alpha 1 and copies its RGB into ambient, so a Ka before Tf
				// is overwritten and a Ka after it wins.
				currentMaterial.diffuse = new Color4f(Float.parseFloat(strtok.nextToken()), Float.parseFloat(strtok.nextToken()), Float.parseFloat(strtok.nextToken()), 1.0f);
				currentMaterial.ambient = new Color3f(currentMaterial.diffuse.getR(), currentMaterial.diffuse.getG(), currentMaterial.diffuse.getB());
			} else if (firstToken.equals("Ka")) {
				currentMaterial.ambient = new Color3f(Float.parseFloat(strtok.nextToken()), Float.parseFloat(strtok.nextToken()), Float.parseFloat(strtok.nextToken()));
			} else if (firstToken.equals("Kd")) {
				currentMaterial.diffuse = new Color4f(Float.parseFloat(strtok.nextToken()), Float.parseFloat(strtok.nextToken()), Float.parseFloat(strtok.nextToken()), 1.0f);
			} else if (firstToken.equals("Ks") && (specialIllum == false)) {
				currentMaterial.specular = new Color3f(Float.parseFloat(strtok.nextToken()), Float.parseFloat(strtok.nextToken()), Float.parseFloat(strtok.nextToken()));
			} else if (firstToken.equals("illum")) {
				// Cleared at newmtl, so a Ks line after an illum line is ignored in this material
				// only.
				specialIllum = true;
				String illumModel = strtok.nextToken();
				// Only illum 1 replaces specular, with a new default Color3f; other illum values
				// leave it unchanged.
				if (illumModel.equals("1")) {
					currentMaterial.specular = new Color3f();
				}
			} else if (firstToken.equals("Ns")) {
				currentMaterial.setShininess(Float.parseFloat(strtok.nextToken()));
			} else if (firstToken.equals("Tr") || firstToken.equals("d")) {
				// Both Tr and d are stored as 1 minus the value, so d 0.25 gives transparency 0.75
				// and finishMaterial later sets alpha 0.25; when both appear, the later line wins.
				currentMaterial.transparency = 1.0f - Float.parseFloat(strtok.nextToken());
			} else if (firstToken.equalsIgnoreCase("map_Kd")) {
				final
				Map m = new Map();
				// Only the single token after the keyword is taken, so a file name containing
				// spaces is cut at the first space, and any option placed before the name is used
				// as the name.
				m.mapName = MaterialUtil.mapFilename(strtok.nextToken());
				m.type = MapType.DIFFUSE;
				currentMaterial.maps.put(m);
			} else if (firstToken.equalsIgnoreCase("map_Kd2")) {
				final
				Map m = new Map();
				m.mapName = MaterialUtil.mapFilename(strtok.nextToken());
				m.type = MapType.MULTI;
				currentMaterial.maps.put(m);
			} else if (firstToken.equals("map_bump") || firstToken.equals("bump")) {
				final
				Map m = new Map();
				m.mapName = MaterialUtil.mapFilename(strtok.nextToken());
				m.mapName += "#DOT3#";
				m.type = MapType.NORMAL;
				currentMaterial.maps.put(m);
			} else if (firstToken.equals("map_normal")) {
				final
				Map m = new Map();
				m.mapName = MaterialUtil.mapFilename(strtok.nextToken());
				m.type = MapType.NORMAL;
				currentMaterial.maps.put(m);
			} else if (firstToken.equals("map_height")) {
				final
				Map m = new Map();
				m.mapName = MaterialUtil.mapFilename(strtok.nextToken());
				m.type = MapType.HEIGHT;
				currentMaterial.maps.put(m);
			} else if (firstToken.equals("refl")) {
				final
				Map m = new Map();
				m.mapName = MaterialUtil.mapFilename(strtok.nextToken());
				m.type = MapType.REFLECT;
				currentMaterial.maps.put(m);
			} else if (firstToken.equals("refract")) {
				final
				Map m = new Map();
				m.mapName = MaterialUtil.mapFilename(strtok.nextToken());
				m.type = MapType.REFRACT;
				currentMaterial.maps.put(m);
			} else if (firstToken.equals("map_opacity")) {
				final
				Map m = new Map();
				m.mapName = MaterialUtil.mapFilename(strtok.nextToken());
				m.type = MapType.OPACITY;
				currentMaterial.maps.put(m);
			}
		}
		
		// Adds the last material, which no later newmtl line finishes.
		finishMaterial(model, currentMaterial);
	}
	
	/**
	 * Returns at once for null, so the call made at the first newmtl adds nothing. Diffuse alpha
	 * becomes 1 minus transparency, so transparency 0.3 gives alpha 0.7.
	 */
	private static void finishMaterial(Model model, Material currentMaterial) {
		if (currentMaterial == null) return;
		currentMaterial.diffuse.setA(1.0f - currentMaterial.transparency);
		model.materials.add(currentMaterial);
	}
}
