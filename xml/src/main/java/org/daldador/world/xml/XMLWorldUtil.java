/*
 * Writes transforms and spline trajectories as DOM elements under a given parent, using the same
 * tag and attribute names that XMLWorldReader dispatches on. It also parses lists of numbers
 * separated by semicolons or whitespace into Vector3f, Vector4f and Quaternion4f values. Rotations
 * are always written with the quaternion type, so reading them back takes the reader's quaternion
 * branch. The parse methods return null instead of throwing on malformed or short input.
 */
package org.daldador.world.xml;

import java.util.Iterator;
import java.util.StringTokenizer;

import org.daldador.math.Quaternion4f;
import org.daldador.math.Vector3f;
import org.daldador.math.Vector4f;
import org.daldador.model.animation.Transform;
import org.daldador.model.xml.XMLTextureLibraryTags;
import org.daldador.world.path.SplineTrajectory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

final class XMLWorldUtil implements XMLTextureLibraryTags
{
	XMLWorld world;
	
	public XMLWorldUtil(XMLWorld world)
	{
		this.world = world;
	}
	
	/**
	 * Write transformations 
	 */
	static void writeTransform(Document xmlDoc, Element root, Transform trans)
	{
		Element node = xmlDoc.createElement(XMLWorldTags.Tags.transform.toString());
		root.appendChild(node);
		// Later elements become children of the new transform element, matching readTransform,
		// which reads that element's children.
		root = node;
		// Only components that are present are written; a transform with none becomes an empty
		// element, which readTransform reads back as null.
		if(trans.hasPosition())
		{
			node = xmlDoc.createElement(XMLWorldTags.Tags.pos.toString());
			node.setAttribute(XMLWorldTags.Attribs.type.toString(), XMLWorldTags.Values.vector.toString());
			node.setTextContent(formatVector3f(trans.getPosition()));
			root.appendChild(node);
		}
		if(trans.hasQuaternion())
		{
			node = xmlDoc.createElement(XMLWorldTags.Tags.rot.toString());
			node.setAttribute(XMLWorldTags.Attribs.type.toString(), XMLWorldTags.Values.quaternion.toString());
			Quaternion4f quaternion = trans.getQuaternion();
			// Written in x;y;z;w order, the order parseQuaternion4f reads.
			node.setTextContent(quaternion.getX()+";"+quaternion.getY()+";"+quaternion.getZ()+";"+quaternion.getW());
			root.appendChild(node);
		}
		if(trans.hasScale())
		{
			node = xmlDoc.createElement(XMLWorldTags.Tags.scl.toString());
			node.setAttribute(XMLWorldTags.Attribs.type.toString(), XMLWorldTags.Values.vector.toString());
			node.setTextContent(formatVector3f(trans.getScale()));
			root.appendChild(node);
		}
	}
	
	/**
	 * Write a SplineTrajectory
	 */
	final void writeTrajectory(Document xmlDoc, Element root, SplineTrajectory traj)
	{
		Element node = xmlDoc.createElement(XMLWorldTags.Tags.trajectory_path.toString());
		node.setAttribute(XMLWorldTags.Attribs.name.toString(), traj.name);
		root.appendChild(node);
		root = node;
		
		// Settings come before the points here, though the reader accepts children in any order.
		node = xmlDoc.createElement(XMLWorldTags.Tags.path_close.toString());
		node.setTextContent(Boolean.toString(traj.closed));
		root.appendChild(node);
		node = xmlDoc.createElement(XMLWorldTags.Tags.path_type.toString());
		node.setTextContent(traj.splineType.toString());
		root.appendChild(node);
		node = xmlDoc.createElement(XMLWorldTags.Tags.global_weight.toString());
		// Concatenation uses Java's float text form, which Float.parseFloat reads back.
		node.setTextContent(traj.globalWeight+"");
		root.appendChild(node);
		
		// Each point becomes its own transform element in list order, and the reader re-adds
		// points in document order.
		for(Iterator<Transform> i = traj.points.iterator(); i.hasNext();)
		{
			writeTransform(xmlDoc, root, i.next());
		}
	}
	
	
	
	
	XMLWorldUtil()
	{
	}
	
	
	public static Vector3f parseVector3f(String s)
	{
		try
		{
			// Whitespace and ';' are both delimiters, so "1;2;3" and "1 2 3" parse alike and runs
			// of separators count as one. Tokens after the third are ignored; too few tokens or a
			// null string end in the catch and return null.
			StringTokenizer st = new StringTokenizer(s.trim(), " \t\n\r\f;");
			
			float x = Float.parseFloat(st.nextToken());
			float y = Float.parseFloat(st.nextToken());
			float z = Float.parseFloat(st.nextToken());
			
			return new Vector3f(x, y, z);
		}
		catch(Exception e)
		{
			return null;
		}
	}
	public static Vector4f parseVector4f(String s)
	{
		try
		{
			// Same rules as parseVector3f with four tokens; the fourth becomes w.
			StringTokenizer st = new StringTokenizer(s.trim(), " \t\n\r\f;");
			
			float x = Float.parseFloat(st.nextToken());
			float y = Float.parseFloat(st.nextToken());
			float z = Float.parseFloat(st.nextToken());
			float w = Float.parseFloat(st.nextToken());
			return new Vector4f(x, y, z, w);
		}
		catch(Exception e)
		{
			return null;
		}
	}
	public static Quaternion4f parseQuaternion4f(String s)
	{
		try
		{
			StringTokenizer st = new StringTokenizer(s.trim(), " \t\n\r\f;");
			
			float x = Float.parseFloat(st.nextToken());
			float y = Float.parseFloat(st.nextToken());
			float z = Float.parseFloat(st.nextToken());
			float w = Float.parseFloat(st.nextToken());
			// Reads x, y, z, w in the order writeTransform writes them.
			return new Quaternion4f(x, y, z, w);
		}
		catch(Exception e)
		{
			return null;
		}
	}
	private static String formatVector3f(Vector3f vector)
	{
		// Uses ';' separators, which parseVector3f splits on.
		return vector.getX()+";"+vector.getY()+";"+vector.getZ();
	}
}
