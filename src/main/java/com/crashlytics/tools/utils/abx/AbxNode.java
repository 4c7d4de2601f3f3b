/*
 * A node of a parsed XML tree with a name, namespace details, a line number, attributes and
 * children. Creating a node with a parent appends it to that parent's children, so the tree takes
 * its shape from construction order alone. The getters return the live lists, so callers see later
 * additions.
 */
package com.crashlytics.tools.utils.abx;

import java.util.ArrayList;
import java.util.List;

public class AbxNode {

  private final List<AbxNode> _children = new ArrayList<AbxNode>();
  private final List<AbxAttribute> _attributes = new ArrayList<AbxAttribute>();
  private int _lineNumber;
  private String _name;
  private String _namespacePrefix;
  private String _namespaceURI;

  public AbxNode() {
  }

  /**
   * A null parent makes a root node, the same as the no-argument constructor.
   */
  public AbxNode(AbxNode parent) {
    if (parent != null) {
      parent._children.add(this);
    }
  }

  public List<AbxNode> getChildren() {
    return _children;
  }

  public List<AbxAttribute> getAttributes() {
    return _attributes;
  }

  public void addAttribute(AbxAttribute attribute) {
    _attributes.add(attribute);
  }

  public void setLineNumber(int lineNumber) {
    _lineNumber = lineNumber;
  }

  public String getName() {
    return _name;
  }

  public void setName(String name) {
    _name = name;
  }

  public void setNamespacePrefix(String namespacePrefix) {
    _namespacePrefix = namespacePrefix;
  }

  public void setNamespaceURI(String namespaceURI) {
    _namespaceURI = namespaceURI;
  }
}
