/*
 * Defines a village level at the TREE location with two script targets, both built with 8 and
 * bound to getLevelId2(). They differ in distance, 200 and 600, and in node range, (3, 2) and (4,
 * 0). Unlike the other two transition levels, it overrides both animations: the exit plays the
 * tree-to-road clip and the enter plays the tree-to-bench clip.
 */
package village.map;

import kotlin.Unit;

import app.level.Level.AnimationSpec;

import village.ScriptTarget;

public final class TreeTransition extends VillageLevel {
	private final AnimationSpec treeToBenchAnimation = new AnimationSpec("walk/transition/tree_to_bench", false);
	private final AnimationSpec treeToRoadAnimation = new AnimationSpec("walk/transition/tree_to_road", false);

	public TreeTransition(float viewWidth) {
		super(LocationKind.TREE, viewWidth);
		ScriptTarget tile1 = new ScriptTarget(8);
		tile1.setLevelId(getLevelId2());
		// This is the only one of the three transition levels that sets a distance on its targets.
		tile1.setDistance(200.000F);
		tile1.setNodeRanges(new ScriptTarget.NodeRange[]{new ScriptTarget.NodeRange(3, 2)});
		Unit unit = Unit.INSTANCE;
		
		ScriptTarget tile2 = new ScriptTarget(8);
		tile2.setLevelId(getLevelId2());
		tile2.setDistance(600.000F);
		tile2.setNodeRanges(new ScriptTarget.NodeRange[]{new ScriptTarget.NodeRange(4, 0)});
		setTiles(new ScriptTarget[]{tile1, tile2});
	}

	@Override
	public AnimationSpec getExitAnim() {
		return treeToRoadAnimation;
	}

	@Override
	public AnimationSpec getEnterAnim() {
		return treeToBenchAnimation;
	}
}
