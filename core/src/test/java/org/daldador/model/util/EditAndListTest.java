/*
 * Exercises the editing utilities on models built in place: searching and listing (SearchUtil,
 * ListingUtil), removing meshes, models, materials, frames and animations (RemoveUtil,
 * AnimationUtil), editing maps and names (MaterialUtil), and the MemoryUtil estimate. ship()
 * builds a three-model hierarchy with three materials; clip() builds a six-frame morph model with
 * three key-frame animations, plays one and advances it, so removals can be checked against the
 * playing animation and its current frame. The utilities change the fixtures, so each test builds
 * its own.
 */
package org.daldador.model.util;

import static org.daldador.model.Fixtures.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.daldador.math.Vector3f;
import org.daldador.model.Mesh;
import org.daldador.model.Model;
import org.daldador.model.animation.Animation;
import org.daldador.model.animation.Animation.AnimationType;
import org.daldador.model.animation.AnimationState;
import org.daldador.model.material.Map;
import org.daldador.model.material.Map.MapType;
import org.daldador.model.material.Material;
import org.daldador.texture.TextureID;
import org.junit.jupiter.api.Test;

/** Editing and listing on a small hierarchy; memory estimate. */
class EditAndListTest
{
	/**
	 * Filled by ship(); tests that use them call ship() first.
	 */
	private Model root, mast, flag;
	private Mesh hull, window, deck, pole, cloth;
	private Material wood, metal, glass;

	/** root: hull (wood) with child window (glass), deck (metal); link mast: pole (metal); its link flag: cloth (wood). */
	private void ship()
	{
		wood = material("wood");
		metal = material("metal");
		glass = material("glass");
		hull = part("hull", 0);
		window = part("window", 2);
		hull.childs.add(window);
		deck = part("deck", 1);
		pole = part("pole", 1);
		cloth = part("cloth", 0);
		// Materials are added in the order wood 0, metal 1, glass 2, matching the ids given to the
		// parts.
		root = model("root", hull, deck);
		root.materials.add(wood);
		root.materials.add(metal);
		root.materials.add(glass);
		mast = model("mast", pole);
		flag = model("flag", cloth);
		// This gives root -> mast -> flag.
		mast.addLink(flag);
		root.addLink(mast);
	}

	private static Material material(String name)
	{
		Material m = new Material();
		m.name = name;
		return m;
	}

	private static Mesh part(String name, int materialId)
	{
		Mesh mesh = triangle(name, 0, 0, 0, 1);
		mesh.materialId = materialId;
		return mesh;
	}

	@Test
	void searchAndListWalkMeshesAndLinks()
	{
		ship();
		// Name searches reach linked models and meshes as well as child meshes; getMeshParent
		// returns the owning mesh of a child and null for a top-level mesh such as deck.
		assertSame(flag, SearchUtil.getModel(root, "flag"));
		assertSame(window, SearchUtil.getMesh(root, "window"));
		assertSame(cloth, SearchUtil.getMesh(root, "cloth"));
		assertSame(hull, SearchUtil.getMeshParent(root, window));
		assertNull(SearchUtil.getMeshParent(root, deck));

		// Listing keeps a model once even when it is reached twice. Meshes come depth-first: hull,
		// its child window, deck, then the meshes of the links.
		root.links.add(flag); // linked twice, listed once
		assertEquals(List.of(root, mast, flag), ListingUtil.listModels(root));
		assertEquals(List.of(hull, window, deck, pole, cloth), ListingUtil.listMeshes(root));
		// The non-recursive listing looks only at root's meshes; the Rec variant also returns pole
		// from the linked mast.
		assertEquals(List.of(deck), ListingUtil.listMeshesFromMaterial(root, metal));
		assertEquals(List.of(deck, pole), ListingUtil.listMeshesFromMaterialRec(root, metal));
		assertEquals(List.of(window), ListingUtil.listMeshesFromMaterial(root, glass));

		// A model with a null name is skipped rather than compared, and the search still reaches
		// flag.
		mast.name = null; // an unnamed model is passed over
		assertSame(flag, SearchUtil.getModel(root, "flag"));
	}

	@Test
	void removingMeshesModelsAndMaterials()
	{
		ship();
		// removeMesh returns the removed mesh whether it is a child mesh (window) or in a linked
		// model (cloth); removeModel detaches flag from mast.
		assertSame(window, RemoveUtil.removeMesh(root, window));
		assertTrue(hull.childs.isEmpty());
		assertSame(cloth, RemoveUtil.removeMesh(root, cloth));
		assertSame(flag, RemoveUtil.removeModel(root, flag));
		assertTrue(mast.links.isEmpty());

		// window is put back so the material renumbering below also covers child meshes.
		hull.childs.add(window);
		// Removing wood (index 0) shifts later ids down by one: deck 1 -> 0, window 2 -> 1, and
		// pole in the linked mast 1 -> 0. hull, which used wood, gets -1, and a second removal
		// returns null.
		assertSame(wood, RemoveUtil.removeMaterial(root, wood));
		assertEquals(List.of(metal, glass), root.materials);
		assertEquals(-1, hull.materialId);
		assertEquals(0, deck.materialId);
		assertEquals(1, window.materialId);
		assertEquals(0, pole.materialId);
		assertNull(RemoveUtil.removeMaterial(root, wood));
	}

	/** Six frames, animations a (0-1), b (2-3), c (4-5); c plays, at frame 5. */
	private static Model clip()
	{
		// Child i of the FRAMES mesh is offset by i along X, matching frame i's translation (i, 0,
		// 0).
		Mesh morph = new Mesh();
		morph.type = Mesh.MeshType.FRAMES;
		for(int i = 0; i < 6; i++)
			morph.childs.add(triangle("f" + i, i, 0, 0, 1));
		Model model = model("clip", morph);
		model.frames = frames();
		for(int i = 0; i < 6; i++)
			model.frames.add(translation(i, 0, 0));
		model.animations.add(animation("a", AnimationType.KeyFrame, 0, 1, 10));
		model.animations.add(animation("b", AnimationType.KeyFrame, 2, 3, 10));
		model.animations.add(animation("c", AnimationType.KeyFrame, 4, 5, 10));
		model.animState = new AnimationState();
		// Plays c; after update(100) the current frame is 5, the last of c.
		AnimationUtil.selectAnimation(model, 2);
		model.update(100);
		return model;
	}

	@Test
	void removingFramesAndAnimationsKeepsThePlayingAnimation()
	{
		Model model = clip();
		Animation b = model.animations.get(1), c = model.animations.get(2);
		assertEquals(5, model.animState.getCurrent());

		// Dropping frame 2 (b's first) shrinks b to 2..2, shifts c to 3..4 and moves the current
		// frame from 5 to 4, so playback stays on the same pose.
		RemoveUtil.removeTransform(model, 2);
		assertEquals(5, model.frames.size());
		assertEquals(2, b.start);
		assertEquals(2, b.end);
		assertEquals(3, c.start);
		assertEquals(4, c.end);
		assertEquals(4, model.animState.getCurrent());

		// Removing a lowers c's index from 2 to 1, but c is still the current animation.
		assertSame(model.animations.get(0), RemoveUtil.removeAnimation(model, 0));
		assertSame(c, AnimationUtil.getCurrentAnimation(model));
	}

	@Test
	void animationUtilRemovesAnimationsWithTheirFrames()
	{
		Model model = clip();
		Animation a = model.animations.get(0), c = model.animations.get(2);
		Mesh morph = model.meshes.get(0);
		// b's frames 2 and 3 are dropped both from model.frames and from the morph children, so
		// child 2 is now "f4" and c moves to 2..3.
		assertTrue(AnimationUtil.removeAnimations(model, new Animation[] {model.animations.get(1)}));
		assertEquals(4, model.frames.size());
		assertEquals(4, morph.childs.size());
		assertEquals("f4", morph.childs.get(2).name);
		assertEquals(List.of(a, c), model.animations);
		assertEquals(2, c.start);
		assertEquals(3, c.end);
		assertSame(c, AnimationUtil.getCurrentAnimation(model));

		Model kept = clip();
		// After b is selected, removeUnusedAnimation keeps only b, renumbered to 0..1 with its own
		// frames: translation (2, 0, 0) first and child "f3" second.
		AnimationUtil.selectAnimation(kept, 1);
		assertTrue(AnimationUtil.removeUnusedAnimation(kept));
		assertEquals(1, kept.animations.size());
		assertEquals(0, kept.animations.get(0).start);
		assertEquals(1, kept.animations.get(0).end);
		assertVec(2, 0, 0, kept.frames.get(0).getPosition());
		assertEquals("f3", kept.meshes.get(0).childs.get(1).name);

		Model overlapping = clip();
		// b now starts at 1, inside a's range 0..1, so removing a throws
		// UnsupportedOperationException.
		overlapping.animations.get(1).start = 1;
		assertThrows(UnsupportedOperationException.class,
			() -> AnimationUtil.removeAnimations(overlapping, new Animation[] {overlapping.animations.get(0)}));
	}

	@Test
	void removingAnimationsOfAModelWithoutAnimationState()
	{
		Model model = clip();
		// Without an animation state, removals still update the animation list.
		model.animState = null;
		Animation a = model.animations.get(0), c = model.animations.get(2);
		assertTrue(AnimationUtil.removeAnimations(model, new Animation[] {model.animations.get(1)}));
		assertEquals(List.of(a, c), model.animations);
		assertSame(a, RemoveUtil.removeAnimation(model, 0));
		assertEquals(List.of(c), model.animations);
	}

	@Test
	void removeAnimationFreezesTheCurrentPose()
	{
		Model model = clip();
		AnimationUtil.selectAnimation(model, 0);
		model.update(50); // halfway from frame 0 to frame 1

		// The pose halfway between frames 0 and 1 is baked in: the morph mesh becomes a plain MESH
		// with vertices at x = 0.5, one frame is left at (0.5, 0, 0), and the animation data is
		// cleared.
		assertTrue(AnimationUtil.removeAnimation(model));
		Mesh frozen = model.meshes.get(0);
		assertEquals(Mesh.MeshType.MESH, frozen.type);
		assertTrue(frozen.childs.isEmpty());
		assertVec(0.5f, 0, 0, frozen.vertices[0]);
		assertEquals(1, model.frames.size());
		assertVec(0.5f, 0, 0, model.frames.get(0).getPosition());
		assertNull(model.animState);
		assertTrue(model.animations.isEmpty());
	}

	@Test
	void removeAnimationFreezesEachMd3LinkAtItsOwnPose()
	{
		Model head = model("head", triangle("h", 0, 0, 0, 1));
		head.frames = frames(translation(0, 0, 0), translation(0, 10, 0));
		Model weapon = model("weapon", triangle("w", 0, 0, 0, 1));
		weapon.frames = frames(translation(0, 0, 0), translation(4, 0, 0));
		Model body = model("body", triangle("b", 0, 0, 0, 1));
		body.links.add(head);
		body.links.add(weapon);
		// The Md3 animation on body drives the frames of its links, and each link freezes halfway
		// along its own frames: head (0, 10, 0)/2 = (0, 5, 0), weapon (4, 0, 0)/2 = (2, 0, 0).
		body.animations.add(animation("nod", AnimationType.KeyFrame_Md3, 0, 1, 10));
		body.animState = new AnimationState();
		AnimationUtil.selectAnimation(body, 0);
		body.update(50); // halfway from frame 0 to frame 1

		assertTrue(AnimationUtil.removeAnimation(body));
		assertVec(0, 5, 0, head.frames.get(0).getPosition());
		assertVec(2, 0, 0, weapon.frames.get(0).getPosition());
	}

	private static Map map(MapType type, String name)
	{
		Map map = new Map();
		map.type = type;
		map.mapName = name;
		return map;
	}

	@Test
	void materialUtilEditsMapsAndNames()
	{
		ship();
		wood.maps.put(map(MapType.DIFFUSE, "wood.png"));
		wood.maps.put(map(MapType.NORMAL, "wood_n.png"));
		metal.maps.put(map(MapType.DIFFUSE, "metal.png"));
		metal.maps.put(map(MapType.SPECULAR, "metal_s.png"));
		glass.maps.put(map(MapType.OPACITY, "glass_a.png"));

		// The counts are the maps removed: the two DIFFUSE maps, then the remaining NORMAL,
		// SPECULAR and OPACITY maps, leaving every map list empty.
		assertEquals(2, MaterialUtil.removeMaps(root, MapType.DIFFUSE));
		assertNull(wood.maps.get(MapType.DIFFUSE));
		assertEquals(3, MaterialUtil.removeAdvancedMaps(root));
		assertEquals(0, wood.maps.size() + metal.maps.size() + glass.maps.size());

		Map alpha = map(MapType.DIFFUSE, "leaf.png");
		// A texture marked with alpha makes applyTextureAlpha set mapAlpha on its map, and the
		// count returned is 1.
		alpha.map = new TextureID("leaf.png");
		alpha.map.alpha = true;
		glass.maps.put(alpha);
		assertEquals(1, MaterialUtil.applyTextureAlpha(root));
		assertTrue(alpha.mapAlpha);

		List<Material> same = List.of(material("a"), material("b"), material("a"), material("a"));
		// Later duplicates get " (n)" suffixes counted per name, while the first "a" and "b" keep
		// their names; true means something was renamed.
		assertTrue(MaterialUtil.fixMaterialNames(same));
		assertEquals("a (1)", same.get(2).name);
		assertEquals("a (2)", same.get(3).name);

		// Spaces and quotes are trimmed; with both flags true, the directory and the extension are
		// dropped too; mapFilename strips the quotes and the relative path but keeps the
		// extension.
		assertEquals("Steel", MaterialUtil.materialName("  \"Steel\" "));
		assertEquals("wood", MaterialUtil.materialName("C:\\textures\\wood.PNG", true, true));
		assertEquals("brick.tga", MaterialUtil.mapFilename("\"../maps/brick.tga\""));
	}

	@Test
	void memoryUsageGrowsWithTheData()
	{
		ship();
		long before = MemoryUtil.memoryUsage(root);
		deck.vertices = new Vector3f[] {v(0, 0, 0), v(1, 0, 0), v(0, 1, 0), v(5, 5, 5)};
		long oneVertexMore = MemoryUtil.memoryUsage(root);
		// One added vertex must raise the estimate by exactly 16.
		assertEquals(16, oneVertexMore - before);

		// The estimate follows links down to a link added to flag.
		flag.addLink(model("pennant", part("p", 0)));
		assertTrue(MemoryUtil.memoryUsage(root) > oneVertexMore);
	}
}
