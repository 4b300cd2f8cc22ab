/*
 * Test doubles for landscape parts. RecordingPart notes each callback it gets, and TestLandscape
 * builds a tiny tree of art and parts for a holder to open. doInit adds the art before the parts,
 * so when they attach they find their display objects by name.
 */
package app.gesture.scroll

import rs.lib.mp.pixi.DisplayObjectContainer
import update.UpdateDelta

/** A part that records what happens to it. */
class RecordingPart(path: String) : LandscapePart(path) {
    /**
     * Callbacks in the order received, such as startup, attach, start and detach.
     */
    val calls = ArrayList<String>()
    var frames = 0
    var lastDelta: UpdateDelta? = null

    override fun onStartup() {
        calls.add("startup")
    }

    override fun onAttachShallow() {
        calls.add("attach")
    }

    override fun onStart() {
        calls.add("start")
    }

    override fun onUpdate(delta: UpdateDelta) {
        lastDelta = delta
    }

    override fun onFrame() {
        frames++
    }

    override fun onDetach() {
        calls.add("detach")
    }
}

/**
 * A small landscape: its art is one container named "tree" (holding "leaf"); its parts are "tree"
 * with a child part "leaf", and "missing", which has no art.
 */
class TestLandscape : Landscape() {
    val tree = RecordingPart("tree")
    val leaf = RecordingPart("leaf")
    val missing = RecordingPart("missing")
    val treeArt = DisplayObjectContainer().apply {
        name = "tree"
        addChild(DisplayObjectContainer().apply { name = "leaf" })
    }

    override fun doInit() {
        addChild(treeArt)
        // The view, with its focal length and depth range, is set before any part goes into its
        // content.
        setView(ActorView(this).apply {
            setFocalLength(1200f)
            setDepthRange(15f, 2f)
        })
        // leaf is a child part of tree, so it attaches, updates and detaches with it.
        tree.addChild(leaf)
        view.content.addChild(tree)
        // No art is named "missing", so this part gets a fallback container.
        view.content.addChild(missing)
    }
}
