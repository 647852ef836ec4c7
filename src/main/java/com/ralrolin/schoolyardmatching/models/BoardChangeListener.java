/*
 * Callback for board changes: a flip, a match, a mismatch or game over.
 */
package com.ralrolin.schoolyardmatching.models;

public interface BoardChangeListener {
	void boardChange(BoardChangeEvent boardChangeEvent);
}
