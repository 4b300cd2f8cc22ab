/*
 * Turns a tree of MpFbDisplayObject nodes that all share one Texture into display objects.
 * Construction walks the whole tree and indexes every node marked keyed under its name. Keyed
 * nodes are left out when their parent's children are built; they are built later on demand by
 * key, or inserted into a parent in the order the node tree lists them. Nodes of type "image" and
 * "movieClip" become ImageDisplayObject and MovieClip, with regions given by node coordinates
 * multiplied by ct_trackScale, and any other type becomes a plain container. dispose clears the
 * index and disposes the shared texture.
 */
package rs.lib.mp.pixi

import fb.DobRegion
import fb.MpFbDisplayObject
import fb.MpFbDisplayObjectHolder
import logging.Logger
import rs.core.severe

class SpriteTree(texture: Texture, dobTree: MpFbDisplayObject) {

    private val texture: Texture = texture
    private val dobTree: MpFbDisplayObject = dobTree
    private var root: DisplayObjectContainer? = null
    private var disposed = false
    private var scale = 1f
    /**
     * Maps a keyed node's name to its node. When names repeat, the node indexed last in the
     * post-order walk wins.
     */
    private val nodesByKey = HashMap<String, MpFbDisplayObject>()

    /**
     * Only the descendants of the root are indexed, never the root itself, and a null child fails
     * right away.
     */
    init {
        val childCount = dobTree.childrenLength()
        for (i in 0 until childCount) {
            val child = dobTree.children(i)
            checkNotNull(child)
            indexKeyedNodes(child)
        }
    }

    /**
     * A missing region throws IllegalArgumentException, and a missing x or y throws
     * IllegalStateException. Pivot and alpha are applied only when present and not NaN, and
     * rotation is not read for images.
     */
    private fun buildImage(node: MpFbDisplayObject): ImageDisplayObject {
        val region = node.region()
        require(region != null) { "SpriteTreeLoadTask.buildImage(), \"region\" node missing, skipped" }
        val image = ImageDisplayObject(buildTexture(region))

        image.name = null
        if (node.name() != null) {
            image.name = node.name()
        }
        val x = node.x()
        checkNotNull(x)
        image.x = x.toFloat()
        val y = node.y()
        checkNotNull(y)
        image.y = y.toFloat()
        var value = node.pivotX()
        if (value != null && !value.toFloat().isNaN()) {
            image.pivotX = value.toFloat()
        }
        value = node.pivotY()
        if (value != null && !value.toFloat().isNaN()) {
            image.pivotY = value.toFloat()
        }
        value = node.alpha()
        if (value != null && !value.toFloat().isNaN()) {
            image.alpha = value.toFloat()
        }
        return image
    }

    /**
     * The frames come from buildTexturesForNode, and the same rules for required coordinates and
     * optional pivot and alpha apply as for images.
     */
    private fun buildMovieClip(node: MpFbDisplayObject): MovieClip {
        val textures = requireNotNull(buildTexturesForNode(node))
        val clip = MovieClip(textures.toTypedArray<TextureRegion>())
        clip.setName(node.name())
        val x = node.x()
        checkNotNull(x)
        val y = node.y()
        checkNotNull(y)
        clip.setX(x.toFloat())
        clip.setY(y.toFloat())
        var value = node.pivotX()
        if (value != null && !value.toFloat().isNaN()) {
            clip.setPivotX(value.toFloat())
        }
        value = node.pivotY()
        if (value != null && !value.toFloat().isNaN()) {
            clip.setPivotY(value.toFloat())
        }
        value = node.alpha()
        if (value != null && !value.toFloat().isNaN()) {
            clip.setAlpha(value.toFloat())
        }
        return clip
    }

    /**
     * One region is built per frame, each scaled by ct_trackScale; for example, a frame x of 10
     * with ct_trackScale 2 becomes 20. A node with zero frames falls back to its single region,
     * which must exist. A null node is logged as severe and yields null.
     */
    private fun buildTexturesForNode(node: MpFbDisplayObject?): ArrayList<TextureRegion>? {
        if (node == null) {
            severe("SpriteTree.buildTexturesForNode(), node missing")
            return null
        }
        val arrayList = ArrayList<TextureRegion>()
        val frameCount = node.framesLength()
        if (frameCount != 0) {
            for (i in 0 until frameCount) {
                val frame = node.frames(i)
                arrayList.add(
                    TextureRegion(
                        this.texture,
                        TextureBounds(
                            frame.x().toFloat() * texture.ct_trackScale,
                            frame.y().toFloat() * texture.ct_trackScale,
                            frame.width().toFloat() * texture.ct_trackScale,
                            frame.height().toFloat() * texture.ct_trackScale
                        )
                    )
                )
            }
        } else {
            val region = checkNotNull(node.region())
            arrayList.add(
                TextureRegion(
                    texture, TextureBounds(
                        region.x().toFloat() * texture.ct_trackScale,
                        region.y().toFloat() * texture.ct_trackScale,
                        region.width().toFloat() * texture.ct_trackScale,
                        region.height().toFloat() * texture.ct_trackScale
                    )
                )
            )
        }
        return arrayList
    }

    /**
     * Node coordinates are converted into texture coordinates by multiplying each bound by
     * ct_trackScale.
     */
    private fun buildTexture(region: DobRegion): TextureRegion {
        return TextureRegion(
            texture, TextureBounds(
                region.x().toFloat() * texture.ct_trackScale,
                region.y().toFloat() * texture.ct_trackScale,
                region.width().toFloat() * texture.ct_trackScale,
                region.height().toFloat() * texture.ct_trackScale
            )
        )
    }

    /**
     * Only this node is built, never its children. A null or unknown type produces a plain
     * container. For containers x is optional, but when x is present y is required. Only
     * containers apply rotation.
     */
    fun createNodeObject(fbDob: MpFbDisplayObject): DisplayObject {
        val type = fbDob.type()
        if (type != null) {
            if ("image" == type) {
                return buildImage(fbDob)
            }
            if ("movieClip" == type) {
                return buildMovieClip(fbDob)
            }
        }
        val result = DisplayObjectContainer()
        result.name = null
        if (fbDob.name() != null) {
            result.name = fbDob.name()
        }
        val x = fbDob.x()
        if (x != null) {
            result.x = x.toFloat()
            val y = fbDob.y()
            checkNotNull(y)
            result.y = y.toFloat()
        }
        var value = fbDob.pivotX()
        if (value != null && !value.toFloat().isNaN()) {
            result.setPivotX(value.toFloat())
        }
        value = fbDob.pivotY()
        if (value != null && !value.toFloat().isNaN()) {
            result.setPivotY(value.toFloat())
        }
        value = fbDob.rotation()
        if (value != null && !value.toFloat().isNaN()) {
            result.rotation = value.toFloat()
        }
        value = fbDob.alpha()
        if (value != null && !value.toFloat().isNaN()) {
            result.setAlpha(value.toFloat())
        }
        return result
    }

    /**
     * Recurses through container nodes only; images and movie clips are returned without children.
     * Any child whose keyed value is non-null is skipped here, so a keyed value that does not
     * parse to true is neither built nor indexed.
     */
    fun buildDisplayObject(fbDob: MpFbDisplayObject): DisplayObject {
        val r = createNodeObject(fbDob)
        if (r !is DisplayObjectContainer) return r
        if (fbDob.childrenLength() > 0) {
            for (i in 0 until fbDob.childrenLength()) {
                val childNode = fbDob.children(i)
                if (childNode.keyed() == null) {
                    val child = buildDisplayObject(childNode)
                    r.addChild(child)
                }
            }
        }
        return r
    }

    /**
     * Builds the node alone and attaches its holder so that addChildByKey and addChildWithFbData
     * can build its children later. A null key finds nothing, because only non-null names are
     * indexed.
     */
    fun createDisplayObjectWithData(key: String?): DisplayObject? {
        val node = findNode(key)
        if (node == null) {
            return null
        }
        val dob = createNodeObject(node)
        dob.data = MpFbDisplayObjectHolder(node)
        return dob
    }

    /**
     * Builds the node alone, without children or a holder, and returns null without logging when
     * the key is absent.
     */
    fun findDisplayObject(key: String): DisplayObject? {
        val dobNode: MpFbDisplayObject = nodesByKey[key] ?: return null
        return createNodeObject(dobNode)
    }

    /**
     * After getDisplayObject has reported a missing key, this throws IllegalStateException.
     */
    fun requireDisplayObject(key: String): DisplayObject {
        return checkNotNull(getDisplayObject(key))
    }

    /**
     * Builds the full non-keyed subtree. A missing key is reported through Logger together with
     * the disposed flag, because dispose empties the index and every lookup afterwards fails.
     */
    fun getDisplayObject(key: String): DisplayObject? {
        val node = nodesByKey[key]
        if(node == null) {
            Logger.putString("key", key)
            Logger.putBoolean("SpriteTree.isDisposed", disposed)
            Logger.reportException(IllegalStateException("SpriteTree, dob not found"))
            return null
        }
        val dob = buildDisplayObject(node)
        return dob
    }

    fun requireTexture(key: String): TextureRegion {
        return checkNotNull(findTexture(key))
    }

    /**
     * A node that exists without a region throws IllegalArgumentException instead of returning
     * null.
     */
    fun findTexture(key: String): TextureRegion? {
        val node = findNode(key)
        if (node != null) {
            val region = node.region()
            requireNotNull(region) { "SpriteTreeLoadTask.buildTextureForKeyOrNull(), \"region\" node missing, skipped" }
            return buildTexture(region)
        }
        return null
    }

    fun requireTextures(key: String): Array<TextureRegion> {
        return checkNotNull(findTextures(key))
    }

    /**
     * Returns every frame of the node, or its single region when it has no frames; a missing key
     * is logged as severe.
     */
    fun findTextures(key: String): Array<TextureRegion>? {
        val node = findNode(key)
        if (node == null) {
            severe("SpriteTree.buildTexturesForKey(), node not found, key=" + key)
            return null
        }
        val result = buildTexturesForNode(node)
        if (result != null) {
            return result.toTypedArray<TextureRegion>()
        }
        return null
    }

    /**
     * The texture is disposed here, so every region produced by this tree refers to a disposed
     * texture afterwards.
     */
    fun dispose() {
        disposed = true
        nodesByKey.clear()
        root = null
        texture.dispose()
    }

    fun findNode(key: String?): MpFbDisplayObject? = nodesByKey[key]

    fun getTexture(): Texture {
        return this.texture
    }

    /**
     * The parent must carry an MpFbDisplayObjectHolder, for example one from
     * createDisplayObjectWithData or addChildWithFbData; otherwise IllegalArgumentException is
     * thrown. The child's full subtree is built and then placed in node order.
     */
    fun addChildByKey(parent: DisplayObjectContainer, key: String): DisplayObject? {
        val data = parent.data
        if (data is MpFbDisplayObjectHolder) {
            val node = data.findChild(key)
            if (node == null) return null
            val child = buildDisplayObject(node)
            addChildOrdered(parent, child)
            return child
        }
        throw IllegalArgumentException("parent doesn't have fbDob")
    }

    /**
     * Unlike addChildByKey, only the node itself is built, and it gets its own holder so that its
     * keyed children can be added the same way.
     */
    fun addChildWithFbData(parent: DisplayObjectContainer, key: String): DisplayObject? {
        val data = parent.data
        if (data is MpFbDisplayObjectHolder) {
            val node = data.findChild(key)
            if (node == null) return null
            val child = createNodeObject(node)
            child.data = MpFbDisplayObjectHolder(node)
            addChildOrdered(parent, child)
            return child
        }
        throw IllegalArgumentException("parent doesn't have fbDob")
    }


    /**
     * The walk is post-order, so children are indexed before their parent. The keyed value must
     * parse to true, which String.toBoolean matches case-insensitively, and a keyed node must have
     * a name.
     */
    private fun indexKeyedNodes(node: MpFbDisplayObject) {
        val childCount = node.childrenLength()
        for (i in 0 until childCount) {
            indexKeyedNodes(node.children(i))
        }
        val keyed = node.keyed()
        if (keyed != null && keyed.toBoolean()) {
            val name = node.name()
            checkNotNull(name)
            nodesByKey[name] = node
        }
    }

    /**
     * The root is built once and cached. The cast throws if the root node's type is image or
     * movieClip.
     */
    fun getRoot(): DisplayObjectContainer {
        if (root == null) {
            root = buildDisplayObject(dobTree) as DisplayObjectContainer
        }
        return root!!
    }

    companion object {
        /**
         * Walks the parent's existing children and the node's child list together, and only
         * advances nodeIndex. For each existing child it scans nodes until one matches that child,
         * then moves to the next child, or until one matches the new child, which is then inserted
         * before the existing one. For example, with nodes A,B,C and children A,C, adding B
         * matches A at node 0, then scans past A to B while looking at C, so B is inserted at
         * index 1. If no position is found, -1 is passed to addChildAt.
         */
        private fun insertChildOrdered(parent: DisplayObjectContainer, fbNode: MpFbDisplayObject, newChild: DisplayObject) {
            val childCount = fbNode.childrenLength()
            val size = parent.getChildren().size
            var nodeIndex = 0
            var insertIndex = -1
            var childIndex = 0
            outer@ while (childIndex < size) {
                // Only the name of an existing child is compared, so any display object works.
                val existing = parent.getChildAt(childIndex)
                while (true) {
                    val index = nodeIndex
                    if (index < childCount) {
                        val dobNode = fbNode.children(index)
                        if (dobNode.name() == existing.getName()) {
                            break
                        }
                        if (dobNode.name() == newChild.getName()) {
                            insertIndex = childIndex
                            break@outer
                        }
                        nodeIndex = index + 1
                    } else {
                        break
                    }
                }
                childIndex++
            }
            parent.addChildAt(newChild, insertIndex)
        }

        /**
         * The parent's holder supplies the node whose child order is used; a parent without one
         * throws IllegalArgumentException.
         */
        fun addChildOrdered(parent: DisplayObjectContainer, newChild: DisplayObject) {
            val data = parent.data
            if (data is MpFbDisplayObjectHolder) {
                insertChildOrdered(parent, data.dob, newChild)
            } else {
                throw IllegalArgumentException("parent doesn't have fbDob")
            }
        }
    }


}
