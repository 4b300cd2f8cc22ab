/*
 * Defines a village level at the ROAD location with two script targets, both built with 0 and
 * bound to getLevelId2(). They differ only in node range, (3, 1) and (3, 2). Only the enter
 * animation is overridden, using the road-to-tree walk clip with false as the second argument.
 */
package village.map;

import kotlin.Unit;

import app.level.Level.AnimationSpec;

import village.ScriptTarget;

public final class RoadToTreeTransition extends VillageLevel {
    private final AnimationSpec roadToTreeAnimation = new AnimationSpec("walk/transition/road_to_tree", false);

    public RoadToTreeTransition(float viewWidth) {
		super(LocationKind.ROAD, viewWidth);
		ScriptTarget tile1 = new ScriptTarget(0);
		tile1.setLevelId(getLevelId2());
		tile1.setNodeRanges(new ScriptTarget.NodeRange[]{new ScriptTarget.NodeRange(3, 1)});
		Unit unit = Unit.INSTANCE;
		
		ScriptTarget tile2 = new ScriptTarget(0);
		tile2.setLevelId(getLevelId2());
		tile2.setNodeRanges(new ScriptTarget.NodeRange[]{new ScriptTarget.NodeRange(3, 2)});
		// The array keeps tile1 before tile2, the only thing that tells the two targets apart
		// besides their node ranges.
		setTiles(new ScriptTarget[]{tile1, tile2});
    }

    @Override
    public AnimationSpec getEnterAnim() {
		return roadToTreeAnimation;
    }
}
