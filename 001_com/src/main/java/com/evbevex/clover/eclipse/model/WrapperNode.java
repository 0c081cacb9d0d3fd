/*
 * Wraps a Swing tree node from the coverage model so the Eclipse workbench can adapt it to a Java
 * element or resource and walk its children. Subclasses decide how each child is wrapped and which
 * element, resource and project a node maps to. getChildren builds fresh wrappers through
 * createChild on every call.
 */
package com.evbevex.clover.eclipse.model;

import com.evbevex.clover.reporting.jfc.CoverageSession;

import javax.swing.tree.DefaultMutableTreeNode;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jdt.core.IJavaElement;

/**
 * Abstract TreeNode, which adapts the nodes in the CoverageSession's coverage model
 * to some things that the Eclipse workbench expects.
 */
public abstract class WrapperNode implements IAdaptable {
  /** The wrapped tree node */
  protected DefaultMutableTreeNode node;

  public WrapperNode(DefaultMutableTreeNode node) {
    this.node = node;
  }

  protected void setNode(DefaultMutableTreeNode node) {
    this.node = node;
  }

  /**
   * Tries the Java element first and then the resource, returning whichever is an instance of the
   * requested class, else null; a null element or resource simply fails the instance test.
   */
  public Object getAdapter(Class adapter) {
    Object o = getJavaElement();
    if (adapter.isInstance(o))
      return o;
    o = getResource();
    if (adapter.isInstance(o))
      return o;
    else
      return null;
  }

  public String toString() {
    return node.toString();
  }

  public boolean hasChildren() {
    return node.getChildCount() > 0;
  }

  public WrapperNode[] getChildren() {
    WrapperNode[] children = new WrapperNode[node.getChildCount()];
    for (int i = 0; i < children.length; i++) {
      children[i] = createChild((DefaultMutableTreeNode) node.getChildAt(i));
    }
    return children;
  }

  public CoverageSession.NodeWrapper getNodeWrapper() {
    return nodeWrapperOf(node);
  }

  /**
   * Returns null when the node's user object is not a CoverageSession.NodeWrapper, including when
   * it is null.
   */
  public static CoverageSession.NodeWrapper nodeWrapperOf(DefaultMutableTreeNode node) {
    Object obj = node.getUserObject();
    if (obj instanceof CoverageSession.NodeWrapper)
      return (CoverageSession.NodeWrapper) obj;
    else
      return null;
  }

  protected abstract WrapperNode createChild(DefaultMutableTreeNode defaultmutabletreenode);

  public abstract IJavaElement getJavaElement();

  public abstract IResource getResource();

  public abstract IProject getProject();
}
