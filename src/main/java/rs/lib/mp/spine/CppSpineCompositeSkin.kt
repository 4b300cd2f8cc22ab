/*
 * Creates a composite skin through the spine API and adds other skins to it by their cptr handles.
 * destroy frees it once, and a second call throws IllegalStateException.
 */
package rs.lib.mp.spine

class CppSpineCompositeSkin(name: String) : SpineSkin(spine.createCompositeSkin(name), name) {
    private var isDestroyed = false

    fun addSkin(skin: SpineSkin) {
        spine.skinAddChild(this.cptr, skin.cptr)
    }

    fun destroy() {
        check(!this.isDestroyed) { "CppSpineCompositeSkin is already destroyed" }
        this.isDestroyed = true
        spine.destroyCompositeSkin(this.cptr)
    }
}
