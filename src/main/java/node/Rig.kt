/*
 * Nodes are created on lookup, so getNode, findNode and link always succeed for a new name.
 */
package node

/**
 * The layout of a scene: its named points (nodes, "w1", "w2"...), each made on first ask, linked
 * into the ways between them, with the things that stand or happen at each.
 */
class Rig {
    private val nodes = LinkedHashMap<String, Node>()

    fun getNode(name: String): Node = nodes.getOrPut(name) { Node(name) }

    fun findNode(name: String): Node = getNode(name)

    /** Links [node] and the node named [name] both ways. */
    fun link(node: Node, name: String) {
        // Both sides are appended, so linking a pair twice stores them twice. Linking a node to
        // its own name adds it to its own list twice.
        val other = getNode(name)
        node.links.add(other)
        other.links.add(node)
    }
}

/** A point of a [Rig]: the nodes it links to, and its [items] (doors, actions...). */
class Node(val name: String) {
    val links = ArrayList<Node>()
    val items = ArrayList<Any>()

    fun add(item: Any) {
        items.add(item)
    }
}

/** At [node], the way on to the node named [target]. */
class NodeAction(val node: Node, val target: String)
