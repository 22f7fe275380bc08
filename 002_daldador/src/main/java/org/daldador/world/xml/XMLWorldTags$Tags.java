package org.daldador.world.xml;

/**
 * Constant names are the element names; the reader maps tags back with valueOf, so renaming breaks
 * existing files.
 */
public enum XMLWorldTags$Tags
{
	instance, trajectory_path,
	model_library,
	model, transform,
	animation, animation_index, animation_active,
	pos, rot, scl,
	path_close, path_type,
	global_weight
}
