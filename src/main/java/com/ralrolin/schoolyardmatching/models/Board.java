/*
 * Holds a width-by-height grid of cards for a matching game and turns card face changes into board
 * events. reset fills the grid with two clones of each of the first TotalNumCards()/2 cards of the
 * theme's shuffled deck, placed at random. cardListener remembers the first card turned face up in
 * flippedCard and compares the second one with it. A matching pair is deactivated and reported as
 * CARD_MATCH, followed by GAME_OVER once no active card is left. Otherwise both cards are flipped
 * back and CARD_NO_MATCH is sent. Board listeners are added, removed and notified under lock.
 */
package com.ralrolin.schoolyardmatching.models;

import com.ralrolin.schoolyardmatching.NotificationObject;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class Board extends NotificationObject{
	private int width, height;
	
	public int TotalNumCards() {return width * height; }
	/**
	 * A card counts as matched when it is inactive, and the pair-match branch in cardListener is
	 * where the board deactivates cards.
	 */
	public int NumMatchedCards() {
		int n = 0;
		for(int x =0; x < width; x++) {
			for (int y=0; y < height; y++) {
				if(!getCard(x, y).IsActive())
					n++;
			}
		}
		return n;
	}
	public int Width() { return width; } 
	public int Height() { return height; }

    Card flippedCard = null;

    PropertyChangeListener cardListener = new PropertyChangeListener() {

        @Override
        public void propertyChange(PropertyChangeEvent cardEvent) {
            // Only IsFaceDown changes are handled here, so IsActive and file-name events from a
            // card are ignored.
            if (cardEvent.getPropertyName().equals("IsFaceDown")) {
                boolean isFaceDown = (Boolean) cardEvent.getNewValue();

                // Face-down changes are skipped, so the flip-backs of a failed pair and card
                // resets do not start a new pair.
                if(!isFaceDown){
                    //card was flipped
                    notifyBoardListeners(new BoardChangeEvent((Card) cardEvent.getSource(), null, BoardChangeEvent.BoardChangeEventType.CARD_FLIP));
                    if (flippedCard == null) {
                        //this is the first card flipped
                        flippedCard = (Card) cardEvent.getSource();
                    } else {
                        Card secondFlippedCard = (Card) cardEvent.getSource();
                        //check for a match
                        if (flippedCard.isMatch(secondFlippedCard)) {
                            flippedCard.IsActive(false);
                            secondFlippedCard.IsActive(false);
                            notifyBoardListeners(new BoardChangeEvent(flippedCard, secondFlippedCard, BoardChangeEvent.BoardChangeEventType.CARD_MATCH));
                            //check for game over
                            if (NumMatchedCards() == TotalNumCards())
                                notifyBoardListeners(new BoardChangeEvent(flippedCard, secondFlippedCard, BoardChangeEvent.BoardChangeEventType.GAME_OVER));
                        } else{
                            //no match, flip both cards back
                            flippedCard.flip();
                            secondFlippedCard.flip();
                            notifyBoardListeners(new BoardChangeEvent(flippedCard, secondFlippedCard, BoardChangeEvent.BoardChangeEventType.CARD_NO_MATCH));
                        }

                        // flippedCard is cleared after either outcome, so the next face-up card
                        // starts a new pair.
                        flippedCard = null;
                    }
                }
            }
        }
    };

	 private List<BoardChangeListener> boardListeners = new ArrayList<BoardChangeListener>();
	 private Card[][] cards;
	 /**
	  * Moves cardListener from the card being replaced to the new one, and passing null just
	  * empties the slot.
	  */
	 public void setCard(Card c, int x, int y) {
		 if(cards[x][y] != null)
			  cards[x][y].unregister(cardListener);
		  
		 cards[x][y] = c;
		 
		 if(c != null)
			 c.register(cardListener);
	 }
	 public Card getCard(int x, int y) { return cards[x][y]; }
	 private Theme theme;

	public Board(int width, int height, Theme theme) throws CloneNotSupportedException {
		this.width = width;
		this.height = height;
		this.theme = theme;
		
		cards = new Card[width][height];
		// reset reads the cards array, so the array has to be allocated before this call.
		reset();
	}

	public void reset() throws CloneNotSupportedException {
		//clear existing cards
        for(int x = 0; x < width; x++) {
            for(int y = 0; y < height; y++) {
                Card card = cards[x][y];
                if(card != null) {
                    // The old card is turned face down and made active again; the face-down event
                    // this sends is ignored by cardListener.
                    card.reset();
                    card.unregister(cardListener);
                }
            }
        }
        // a pick from the old grid does not carry over into the new game
        flippedCard = null;

        //generate random cards
		theme.shuffleCards();
		List<Card> deckOfCards = theme.Cards();
		
		List<Card> nCards = new ArrayList<Card>();
		
		//generate two of each card
		for (int i=0; i < TotalNumCards() / 2; i++) {
			// Each theme card is cloned twice to make one pair, so a 4x3 board uses the first 6
			// theme cards and the theme must hold at least that many.
			nCards.add((Card)deckOfCards.get(i).clone());
			nCards.add((Card)deckOfCards.get(i).clone());
            deckOfCards.get(i).register(cardListener);
		}
		
		// Shuffling scatters the pairs, and the loop below then fills the grid column by column
		// from this list.
		Collections.shuffle(nCards, new Random());
		
		int i = 0;
		for (int x = 0; x < width; x++) 
		{
			for (int y = 0; y < height; y++) 
			{

				cards[x][y] = nCards.get(i);
				i++; 
			}
		}
	}
	
	/**
	 * A listener that is already registered is not added again, so it receives each event once.
	 */
	public void register(BoardChangeListener listener) {
		 synchronized(lock) {
			 if (!boardListeners.contains(listener))
				 boardListeners.add(listener);
		 }
	 }
	
	public void unregister(BoardChangeListener listener) {
		 synchronized(lock) {
			 boardListeners.remove(listener);
		 }
	 }

	/**
	 * Iterating the ArrayList under lock means a listener that registers or unregisters from
	 * inside boardChange would trigger ConcurrentModificationException.
	 */
	protected void notifyBoardListeners(BoardChangeEvent event) {
		 synchronized(lock) {
			 for (BoardChangeListener listener : boardListeners) {
				 listener.boardChange(event);
			 }
		 }
	 }

	/**
	 * Each slot is cleared through setCard, so every old card also loses cardListener.
	 */
	public void clearCards()
	{
		for (int y = 0; y < height; y++) 
		{
			for (int x = 0; x < width; x++) 
			{
				setCard(null, x, y);
			}
		}
	}
}
