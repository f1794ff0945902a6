package com.zk.adengine.lk_sdk.interfaces;

/**
 * 布局树中的节点，TouchViewGroup.addTouchable 接收
 */
public interface ViewNode {
}
