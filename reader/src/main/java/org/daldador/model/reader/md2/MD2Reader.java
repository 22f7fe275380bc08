package org.daldador.model.reader.md2;

import java.io.IOException;
import java.nio.ByteOrder;
import java.util.Iterator;

import org.daldador.io.ByteInputStream;
import org.daldador.io.Stream;
import org.daldador.math.Vector3f;
import org.daldador.model.Mesh;
import org.daldador.model.Model;
import org.daldador.model.VertexData;
import org.daldador.model.animation.Animation;
import org.daldador.model.animation.AnimationState;
import org.daldador.model.material.Map;
import org.daldador.model.material.Material;
import org.daldador.model.reader.ModelReader;
import org.daldador.model.reader.Md2Base;
import org.daldador.model.reader.ModelReaderException;
import org.daldador.model.reader.ModelReaderSettings;
import org.daldador.model.util.AnimationUtil;
import org.daldador.model.util.GeometryIndexer;
import org.daldador.model.util.MaterialUtil;

/**
 * Reads a little-endian MD2 file into one mesh, with per-frame child meshes and keyframe
 * animations when animated.
 */
public class MD2Reader extends Md2Base implements ModelReader
{
	public static final String MD2_EXT = "MD2";

	private boolean animated = false;
	
	public void read(Model model, ModelReaderSettings settings) throws ModelReaderException, IOException
	{
		String folder = settings.modelFolder;
		String name = settings.modelName;
		animated = settings.animated;
		
		model.name = name;
		
		if(model.medias != null)
			model.medias.texturePaths.add(folder);
		
		reader = new ByteInputStream(new Stream(folder, name), ByteOrder.LITTLE_ENDIAN);
		try
		{
			reader.open();
			
			header = new Md2Header();
			// The header fields are read when it is constructed; only version 8 is accepted.
			if(header.version != 8)
			{
				releaseData();
				throw new ModelReaderException("Invalid md2 format (version not 8)");
			}
			
			readData();
		}
		finally
		{
			reader.close();
			reader = null;
		}
		// Runs after the stream is closed and works only from the arrays filled by readData.
		buildModel(model);
		
		releaseData();
		
		// The texture from the settings is applied to every mesh and child, overriding any skin
		// material. Its id is the next free index, e.g. 1 when a skin material was already added.
		if(settings.textureName != null && model.meshes.size() > 0)
		{
			String texturePath = settings.textureFolder;
			String textureName = settings.textureName;
			
			if(model.medias != null)
				model.medias.texturePaths.add(texturePath);
			
			Map map = new Map();
			map.mapName = textureName;
			map.type = Map.MapType.DIFFUSE;
			
			Material material = new Material();
			material.maps.put(map);
			material.name = textureName;
			// Drops the last extension only, e.g. "a.b.pcx" becomes "a.b".
			if(material.name.contains(".")) material.name = material.name.substring(0, material.name.lastIndexOf("."));
			
			int materialID = model.materials.size();
			for(Iterator<Mesh> it = model.meshes.iterator(); it.hasNext();)
			{
				Mesh mesh = it.next();
				mesh.materialId = materialID;
				for(Iterator<Mesh> it2 = mesh.childs.iterator(); it2.hasNext();)
				{
					Mesh mesh2 = it2.next();
					mesh2.materialId = materialID;
				}
			}
			model.materials.add(material);
		}
		
		settings.postProcess.postProcess(model);
	}

	/* 
	 * Libera todos los buffers
	 */
	private void releaseData()
	{
		// Drops the file data so it can be collected once the model is built.
		header = null;
		skins = null;
		texCoords = null;
		triangles = null;
		frames = null;
	}

	private void readData() throws IOException
	{
		/* Lee las skins
		 */
		skins = new Md2Skin[header.skinCount];
		frames = new Md2Frame[header.frameCount];
		
		reader.seek(header.skinOffset);
		for(int i=0;i<header.skinCount;i++)
		{
			skins[i] = new Md2Skin();
		}
		/* Lee las coordenadas de textura
		 */
		reader.seek(header.texCoordOffset);
		texCoords = new Md2TexCoords(header.texCoordCount);
		/* Lee los indices de los triangulos
		 */
		reader.seek(header.triangleOffset);
		triangles = new Md2Triangles(header.triangleCount);
		/* Lee los frames de vertices
		 */
		reader.seek(header.frameOffset);
		
		// When not animated only frame 0 is read; the remaining frames slots stay null.
		int numFrames = (animated ? header.frameCount : 1);
		for(int i = 0; i < numFrames; i++)
		{
			Md2FrameRecord frameRecord = new Md2FrameRecord();
			frames[i] = new Md2Frame();
			
			/* Crear los vértices
			 */
			frames[i].vertices = new Vector3f[header.vertexCount];
			frameRecord.vertices = new Md2Vertex[header.vertexCount];
			for(int nVertex=0;nVertex<header.vertexCount;nVertex++)
			{
				frameRecord.vertices[nVertex] = new Md2Vertex();
			}
			
			frames[i].name = frameRecord.name;
			Vector3f v[] = frames[i].vertices;
			for(int nVertex=0;nVertex<header.vertexCount;nVertex++)
			{
				// Each axis is position * scale + translate, e.g. 10 * 0.5 + (-2) = 3. The file's
				// third axis becomes the second, and the second is negated into the third.
				v[nVertex] = new Vector3f(
					(frameRecord.vertices[nVertex].position[0] * frameRecord.scale[0]) + frameRecord.translate[0],
					(frameRecord.vertices[nVertex].position[2] * frameRecord.scale[2]) + frameRecord.translate[2],
					-((frameRecord.vertices[nVertex].position[1] * frameRecord.scale[1]) + frameRecord.translate[1])
				);
			}
		}
	}
	
	private void buildModel(Model model)
	{
		model.setCullBackFace(true);
		/*
		 * Crear animacion
		 */
		if(animated)
		{
			int numFrames = header.frameCount;
			
			Animation animation = null;
			String lastName = null;
			for(int i = 0; i < numFrames; i++)
			{
				int time = i;
				
				/*
				 * Extraer el nombre
				 */
				int po;
				String name = frames[i].name;
				// Only the last two characters are checked; the name is cut at the first digit
				// found there, e.g. "run01" and "run1" give "run", but "run123" gives "run1".
				for(po = name.length()-2; po < name.length(); po++)
				{
					if((Character.isDigit(name.charAt(po))))
					{
						name = name.substring(0, po);
						break;
					}
				}
				
				// Only consecutive frames with the same name extend an animation; a name that
				// reappears later starts a new one.
				if(lastName != null && name.equals(lastName))
				{
					/*
					 * Ampliar
					 */
					animation.end = time;
				}
				else
				{
					/*
					 * Nueva
					 */
					animation = new Animation();
					animation.name = name;
					animation.start = time;
					animation.end = time;
					animation.loop = time;
					// Playback rate is fixed at 5 fps, and loop starts at the first frame.
					animation.fps = 5;
					animation.type = Animation.AnimationType.KeyFrame;
					model.animations.add(animation);
				}
				lastName = name;
			}
			
			if(model.animations.size() > 0)
			{
				if(model.animState == null) model.animState = new AnimationState();
				AnimationUtil.selectAnimation(model, 0);
			}
		}
		
		
		
		Mesh mesh = new Mesh();
		mesh.name = "morph";
		model.meshes.add(mesh);
		
		int framesCount = (animated && header.frameCount > 1 ? header.frameCount : 1); 
		GeometryIndexer.GeometryIndexed geometry = null;
		for(int i = 0; i < framesCount; i++)
		{
			VertexData vertices = new VertexData();
			vertices.positions = frames[i].vertices;
			vertices.texCoords = texCoords.coords;
			
			if(i > 0)
			{
				Mesh submesh = new Mesh();
				
				/* Construir el frame como subframe
				 */
				geometry.fillGeometry(submesh, vertices);
				submesh.materialId = mesh.materialId;
				
				mesh.childs.add(submesh);
			}
			else
			{
				// Built from frame 0 and reused for every later frame, so all frames share one
				// face layout.
				geometry = new GeometryIndexer.GeometryIndexed(!animated, triangles.faces, -1);
				geometry.fillGeometry(mesh, vertices);
				
				// The top mesh becomes a frame container with no geometry of its own. Frame 0 is
				// added as child 0, so with 3 frames childs hold frames 0, 1 and 2 in order.
				if(animated && framesCount > 1)
				{
					/* Crear morph
					 */
					Mesh copy = new Mesh();
					geometry.fillGeometry(copy, vertices);
					mesh.vertices = null;
					mesh.texCoords = null;
					mesh.faces = null;
					mesh.type = Mesh.MeshType.FRAMES;
					mesh.childs.add(copy);
				}

				/* Crear el material usando la primera skin
				 */
				if(header.skinCount > 0)
				{
					Material material = new Material();
					Map map = new Map();
					map.mapName = MaterialUtil.mapFilename(skins[0].name);
					map.type = Map.MapType.DIFFUSE;
					material.maps.put(map);
					material.name = MaterialUtil.mapFilename(map.mapName);
					if(material.name.contains(".")) material.name = material.name.substring(0, material.name.lastIndexOf("."));
					
					mesh.materialId = model.materials.size();
					// At this point childs holds only frame 0; later frames copy the id at the
					// submesh step above.
					for(Mesh frame : mesh.childs) frame.materialId = mesh.materialId;
					model.materials.add(material);
				}
			}
		}
	}
	
	public boolean isSupported(ModelReaderSettings settings)
	{
		return (settings.modelName.toUpperCase().endsWith(MD2_EXT));
	}
}
