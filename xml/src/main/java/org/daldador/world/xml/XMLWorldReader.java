/*
 * Builds an XMLWorld from a DOM document whose root element is "world" by walking its direct
 * element children and dispatching on their tag names through XMLWorldTags.Tags.valueOf. Instance
 * elements become XMLModelInstance entries, trajectory_path elements become SplineTrajectory
 * objects, and model_library text is collected as strings. readWorld hands nested transform and
 * animation elements to readTransform and readAnimationSettings. An unknown tag or a parse
 * exception is caught by an empty handler, so reading moves on to the next child and keeps
 * whatever was already set.
 */
package org.daldador.world.xml;

import org.daldador.io.log.DebugOutput;
import org.daldador.math.InlineMath;
import org.daldador.math.Quaternion4f;
import org.daldador.math.Vector3f;
import org.daldador.math.Vector4f;
import org.daldador.model.animation.Transform;
import org.daldador.model.xml.XMLTextureLibraryTags;
import org.daldador.world.ModelInstance;
import org.daldador.world.path.PathPoint;
import org.daldador.world.path.SplineTrajectory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class XMLWorldReader implements XMLTextureLibraryTags
{
	/**
	 * Supplied at construction; each readWorld call reads from it again.
	 */
	private final Document xmlDoc;
	
	public XMLWorldReader(Document doc)
	{
		this.xmlDoc = doc;
	}

	/**
	 * Read a world from the XML document.
	 */
	public final XMLWorld readWorld()
	{
		Element root = xmlDoc.getDocumentElement();
		// A root with any other tag yields null rather than an empty world.
		if(!root.getTagName().equals("world"))
			return null;
		
		XMLWorld world = new XMLWorld();
		world.name = root.getAttribute(XMLWorldTags.Attribs.name.toString());
		NodeList rl = root.getChildNodes();
		for(int i = 0; i < rl.getLength(); i++)
		{
			Node n = rl.item(i);
			if(n.getNodeType() == Node.ELEMENT_NODE)
			{
				Element node = (Element)n;
				
				try
				{
					// valueOf throws IllegalArgumentException for a tag not in XMLWorldTags.Tags,
					// and the outer catch then skips that child.
					switch(XMLWorldTags.Tags.valueOf(node.getTagName()))
					{
						case instance:
						{
							// Stays null until a model child is read, so a transform or animation
							// child placed before model throws NullPointerException and is
							// dropped; model must come first.
							XMLModelInstance instance = null;
							
							String name = node.getAttribute(XMLWorldTags.Attribs.name.toString());
							String instance_type = node.getAttribute(XMLWorldTags.Attribs.type.toString());
							
							NodeList instanceList = node.getChildNodes();
							for(int j = 0; j < instanceList.getLength(); j++)
							{
								Node iin = instanceList.item(j);
								if(iin.getNodeType() == Node.ELEMENT_NODE)
								{
									Element in = (Element)iin;
									String textContent = in.getTextContent();
									
									try
									{
										switch(XMLWorldTags.Tags.valueOf(in.getNodeName()))
										{
											case model:
											{
												textContent = textContent.trim();
												
												// DOM getAttribute gives an empty string for a
												// missing attribute, so the empty test is the one
												// that applies; for example <model> hero </model>
												// with no name attribute gives the name "hero".
												if(name == null || name.equals(""))
												{
													name = textContent;
													DebugOutput.printf("%s don't have any name, using: %s", XMLModelInstance.class.getSimpleName(), textContent);
												}
												// InstanceType.valueOf throws on an empty or unknown
												// type, so no instance is made. A second model child
												// replaces the instance, losing transforms and
												// animations read before it.
												instance = new XMLModelInstance(name, textContent, ModelInstance.InstanceType.valueOf(instance_type));

											} break;
											case transform:
											{
												// May be null when no pos, rot or scl child parsed.
												instance.transform = readTransform(in);
											} break;
											case animation:
											{
												XMLAnimationSettings anim = readAnimationSettings(in);
												// Null when the animation has no model name or a
												// negative index.
												if(anim != null)
													instance.animations.add(anim);
											} break;
										}
									}
									catch(Exception e) {}
								}
							}
							
							// Instances without a successfully read model child are left out.
							if(instance != null)
								world.instances.add(instance);
						} break;
						case trajectory_path:
						{
							SplineTrajectory traj = new SplineTrajectory();
							traj.name = node.getAttribute(XMLWorldTags.Attribs.name.toString());
							
							NodeList trajList = node.getChildNodes();
							for(int k = 0; k < trajList.getLength(); k++)
							{
								Node tin = trajList.item(k);
								if(tin.getNodeType() == Node.ELEMENT_NODE)
								{
									Element trajIn = (Element)tin;
									String textContent = trajIn.getTextContent();

									try
									{
										switch(XMLWorldTags.Tags.valueOf(trajIn.getNodeName()))
										{
											case transform:
											{
												Transform trans = readTransform(trajIn);
												// Each transform child appends one point, in
												// document order.
												traj.points.add(new PathPoint(trans));
												
											} break;
											case path_close:
											{
												// parseBoolean never throws and does not trim, so "
												// true " with spaces reads as false.
												traj.closed = Boolean.parseBoolean(textContent);
											} break;
											case path_type:
											{
												traj.splineType = org.daldador.math.spline.ISpline.SplineType.valueOf(textContent.trim());
											} break;
											case global_weight:
											{
												// parseFloat ignores surrounding whitespace;
												// malformed text leaves globalWeight unchanged.
												traj.globalWeight = Float.parseFloat(textContent);
											} break;
										}
									}
									catch(Exception e) {}
								}
							}
							
							// Added even when it has no points.
							world.pathes.add(traj);
						} break;
						case model_library:
						{
							String textContent;
							// Stored untrimmed, exactly as the element's text.
							if((textContent = node.getTextContent()) != null && !textContent.equals(""))
								world.modelLibraries.add(textContent);
						} break;
					}
				}
				catch(Exception e) {}
			}
		}
		
		return world;
	}

	
	/**
	 * Return a Transformation from an XML node
	 */
	private static Transform readTransform(Element in)
	{
		// Created by the first recognised component, so null is returned when none is read.
		Transform trans = null;
		NodeList children = in.getChildNodes();
		for(int l = 0; l < children.getLength(); l++)
		{
			Node child = children.item(l);
			if(child.getNodeType() == Node.ELEMENT_NODE)
			{
				Element element = (Element)child;
				String textContent = element.getTextContent();
				
				
				try
				{
					switch(XMLWorldTags.Tags.valueOf(element.getNodeName()))
					{
						case pos:
						{
							// Checked only when assertions are enabled; otherwise the type
							// attribute is ignored for pos.
							assert element.getAttribute(XMLWorldTags.Attribs.type.toString()).equals(XMLWorldTags.Values.vector.toString());
							
							// parseVector3f returns null on malformed text, and that null is
							// passed to setPosition.
							Vector3f v = XMLWorldUtil.parseVector3f(textContent);
							
							if(trans == null)
								trans = new Transform();
							trans.setPosition(v);
						} break;
						case rot:
						{
							// The type attribute picks the rotation encoding; a missing or unknown
							// value makes Values.valueOf throw and skips this rot element.
							switch(XMLWorldTags.Values.valueOf(element.getAttribute(XMLWorldTags.Attribs.type.toString())))
							{
								case quaternion:
								{
									Quaternion4f q = XMLWorldUtil.parseQuaternion4f(textContent);
									
									if(trans == null)
										trans = new Transform();
									trans.setQuaternion(q);
								} break;
								case axisangle_radian:
								{
									// x, y, z are the axis and w is the angle in radians.
									Vector4f v = XMLWorldUtil.parseVector4f(textContent);
									
									if(trans == null)
										trans = new Transform();
									trans.setQuaternion(new Quaternion4f().fromAxisAngle(v.toVector3f(), v.getW()));
								} break;
								case axisangle_degree:
								{
									Vector4f v = XMLWorldUtil.parseVector4f(textContent);
									// Only the angle in w goes through InlineMath.toRadians; the
									// axis is used as given.
									v.setW(InlineMath.toRadians(v.getW()));
									
									if(trans == null)
										trans = new Transform();
									trans.setQuaternion(new Quaternion4f().fromAxisAngle(v.toVector3f(), v.getW()));
								} break;
								case eulerangles_radian:
								{
									Vector3f v = XMLWorldUtil.parseVector3f(textContent);
									
									if(trans == null)
										trans = new Transform();
									trans.setQuaternion(new Quaternion4f().fromEulerAngles(v.getX(), v.getY(), v.getZ()));
								} break;
								case eulerangles_degree:
								{
									Vector3f v = XMLWorldUtil.parseVector3f(textContent);
									
									if(trans == null)
										trans = new Transform();
									trans.setQuaternion(new Quaternion4f().fromEulerAngles(InlineMath.toRadians(v.getX()), InlineMath.toRadians(v.getY()), InlineMath.toRadians(v.getZ())));
								} break;
								// Any other Values constant, such as vector, leaves the rotation
								// unset when assertions are off.
								default: assert false;
							}
						} break;
						case scl:
						{
							assert element.getAttribute(XMLWorldTags.Attribs.type.toString()).equals(XMLWorldTags.Values.vector.toString());
							
							Vector3f v = XMLWorldUtil.parseVector3f(textContent);
							
							if(trans == null)
								trans = new Transform();
							trans.setScale(v);
						} break;
					}
				}
				catch(Exception e) {}
			}
		}
		
		return trans;
	}
	
	/**
	 * Return an XMLAnimationSettings from an XML node
	 */
	private static XMLAnimationSettings readAnimationSettings(Element in)
	{
		// A fresh object per animation element; fields not present in the XML keep their initial
		// values.
		XMLAnimationSettings settings = new XMLAnimationSettings();
		
		NodeList children = in.getChildNodes();
		for(int l = 0; l < children.getLength(); l++)
		{
			Node child = children.item(l);
			if(child.getNodeType() == Node.ELEMENT_NODE)
			{
				Element element = (Element)child;
				String textContent = element.getTextContent();

				try
				{
					switch(XMLWorldTags.Tags.valueOf(element.getNodeName()))
					{
						case model:
						{
							// Stored untrimmed, unlike the instance model name.
							settings.modelName = textContent;
						} break;
						case animation_index:
						{
							// parseInt does not trim, so " 2 " throws and animationId keeps its
							// previous value.
							settings.animationId = Integer.parseInt(textContent);
						} break;
						case animation_active:
						{
							settings.animationActive = Boolean.parseBoolean(textContent);
						} break;
					}
				}
				catch(Exception e) {}
			}
		}
		
		// Rejects settings with no model or a negative index, which the caller then skips.
		if(settings.modelName == null || settings.animationId < 0)
			return null;
		return settings;
	}

	
	
	
	
}
