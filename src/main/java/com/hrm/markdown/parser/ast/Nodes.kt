/*
 * Plain classes for a Markdown syntax tree that a caller builds by hand and renderers read.
 * Container nodes keep the child list they were given in order, and leaves such as Text carry only
 * a literal string. Renderers walk the tree by checking each child's class, so a node kind draws
 * only where a renderer has a branch for that class.
 */
package com.hrm.markdown.parser.ast

/** A node of the Markdown syntax tree that a caller builds and hands to the renderers. */
abstract class Node

/** A node that holds other nodes. */
abstract class ContainerNode(val children: List<Node>) : Node()

class Document(children: List<Node> = emptyList()) : ContainerNode(children)

class Paragraph(children: List<Node> = emptyList()) : ContainerNode(children)

class Text(val literal: String) : Node()

/** A `::: type title` block. */
class CustomContainer(val type: String, val title: String, children: List<Node> = emptyList()) : ContainerNode(children)

class TabBlock(children: List<Node> = emptyList()) : ContainerNode(children)

class TabItem(val title: String, val stableKey: Long, children: List<Node> = emptyList()) : ContainerNode(children)

class Table(val columnAlignments: List<Alignment>, children: List<Node> = emptyList()) : ContainerNode(children) {
    enum class Alignment { NONE, LEFT, CENTER, RIGHT }
}

class TableHead(children: List<Node> = emptyList()) : ContainerNode(children)

class TableBody(children: List<Node> = emptyList()) : ContainerNode(children)

class TableRow(children: List<Node> = emptyList()) : ContainerNode(children)

class TableCell(children: List<Node> = emptyList()) : ContainerNode(children)
