package com.ralrolin.schoolyardmatching.models;

/**
 * What changed on the board: card0 alone for a flip, both cards of the pair otherwise.
 */
public class BoardChangeEvent {
	public enum BoardChangeEventType {
		CARD_FLIP, CARD_MATCH, CARD_NO_MATCH, GAME_OVER
	}

	public final Card card0;
	public final Card card1;
	public final BoardChangeEventType eventType;

	public BoardChangeEvent(Card card0, Card card1, BoardChangeEventType eventType) {
		this.card0 = card0;
		this.card1 = card1;
		this.eventType = eventType;
	}
}
