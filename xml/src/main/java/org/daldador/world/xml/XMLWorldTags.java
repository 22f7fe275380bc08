package org.daldador.world.xml;

/**
 * Element, attribute and value names of the world XML.
 */
public interface XMLWorldTags
{
	/**
	 * Constant names are written verbatim as XML attribute names via toString().
	 */
	enum Attribs
	{
		/**
		 * On instance elements type holds an InstanceType name; on pos, rot and scl it holds a
		 * Values name.
		 */
		type,
		name;
	}

	/**
	 * Constant names are the element names; the reader maps tags back with valueOf, so renaming breaks
	 * existing files.
	 */
	enum Tags
	{
		instance, trajectory_path,
		model_library,
		model, transform,
		animation, animation_index, animation_active,
		pos, rot, scl,
		path_close, path_type,
		global_weight
	}

	/**
	 * Values of the rot type attribute; unknown values make valueOf throw and the rot element is
	 * skipped.
	 */
	enum Values
	{
		/**
		 * Used for pos and scl only; rot needs one of the rotation values below.
		 */
		vector,
		quaternion,
		eulerangles_radian, eulerangles_degree,
		axisangle_radian, axisangle_degree
	}
}
