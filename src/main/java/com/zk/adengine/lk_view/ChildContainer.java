package com.zk.adengine.lk_view;

import com.zk.adengine.lk_sdk.interfaces.ViewNode;

import java.util.List;

/**
 * A group of nodes that the host hands to TouchViewGroup.addTouchable, which adds its children.
 */
public interface ChildContainer extends ViewNode {
	public List<ViewNode> getChildren();
}
