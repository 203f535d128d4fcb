package com.netease.gameforums.third.dynamicgrid;

/**
 * 
 * Interface called by the {@link BaseDynamicGridAdapter} so it can communicate with the
 * {@link DynamicGridView}
 * 
 */
public interface DynamicGridAdapterInterface {

	/**
	 * 
	 * @param originalPosition
	 *            Original position coming from the drag event
	 * @param newPosition
	 *            New position coming from the drag event
	 */
	void reorderItems(int originalPosition, int newPosition);

	/**
	 * Number of columns the grid arranges its items in.
	 */
	int getColumnCount();

	/**
	 * Tells whether the item at this position may be moved by a drag.
	 */
	boolean canReorder(int position);
}
