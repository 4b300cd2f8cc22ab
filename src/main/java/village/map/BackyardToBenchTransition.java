/*
 * Defines a village level at the BACKYARD location with two script targets, built with 11 and 15.
 * Both are bound to getLevelId2(), with node ranges (4, 2) and (4, 1). It overrides only the exit
 * animation, the backyard-to-bench walk clip. Its AnimationSpec gets true as the second argument,
 * while the other transition levels pass false.
 */
package village.map;

import kotlin.Unit;

import app.level.Level.AnimationSpec;

import village.ScriptTarget;

public final class BackyardToBenchTransition extends VillageLevel {
    private final AnimationSpec backyardToBenchAnimation = new AnimationSpec("walk/transition/backyard_to_bench", true);

    public BackyardToBenchTransition(float viewWidth) {
		super(LocationKind.BACKYARD, viewWidth);
		ScriptTarget tile1 = new ScriptTarget(11);
		tile1.setLevelId(getLevelId2());
		tile1.setNodeRanges(new ScriptTarget.NodeRange[]{new ScriptTarget.NodeRange(4, 2)});
		Unit unit = Unit.INSTANCE;
		
		ScriptTarget tile2 = new ScriptTarget(15);
		tile2.setLevelId(getLevelId2());
		tile2.setNodeRanges(new ScriptTarget.NodeRange[]{new ScriptTarget.NodeRange(4, 1)});
		// The tiles are passed in construction order, tile1 first.
		setTiles(new ScriptTarget[]{tile1, tile2});
    }

    @Override
    public AnimationSpec getExitAnim() {
		return backyardToBenchAnimation;
    }
}
