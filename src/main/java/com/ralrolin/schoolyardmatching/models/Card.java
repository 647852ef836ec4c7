/*
 * A game card whose face-down, active, image-path and sound-path properties each report their old
 * and new values through notifyListeners, which is how Board learns of flips. A new card starts
 * face down and active, flip toggles its face, and reset restores both states. clone returns
 * Object's field-by-field copy, which Board uses to make pairs. view is a plain slot that sends no
 * notification.
 */
package com.ralrolin.schoolyardmatching.models;

import com.ralrolin.schoolyardmatching.NotificationObject;

public class Card extends NotificationObject implements Cloneable {

    private boolean isFaceDown;
    /**
     * The face setter is private, so a card's face changes only through the constructor, flip and
     * reset.
     */
    private void IsFaceDown(boolean value) {
		boolean oldValue  = isFaceDown;
		isFaceDown = value; 
		notifyListeners("IsFaceDown", oldValue, isFaceDown);
	}
    public boolean IsFaceDown(){ return isFaceDown; }
    private boolean isActive;
    public void IsActive(boolean value) {
		boolean oldValue  = isActive;
		isActive = value; 
		notifyListeners("IsActive", oldValue, isActive);
	}
    public boolean IsActive(){ return isActive; }
    private String imageFilename;
    public void ImageFilename(String value){
    	String oldValue = imageFilename;
    	imageFilename = value;
    	notifyListeners("ImageFilename", oldValue, imageFilename);
    }
    public String ImageFilename(){  return imageFilename; }
    private String soundFilename;
    public void SoundFilename(String value){
    	String oldValue = soundFilename;
    	soundFilename = value;
    	notifyListeners("SoundFilename", oldValue, soundFilename);
    }
    public String SoundFilename(){  return soundFilename; }

    private Object view;

    public void setView(Object v) {
        view = v;
    }
    public Object getView() {
        return view;
    }

    public Card()
    {
    	IsFaceDown(true);
        IsActive(true);
    }
    
    /**
     * Cards match by image path, ignoring case, so two clones of the same theme card match each
     * other. Two cards without an image path match as well.
     */
    public boolean isMatch(Card c) {
    	// If neither card has an image, isMatch returns true, so two sound-only cards count as a
    	// match.
    	return imageFilename == null ? c.ImageFilename() == null : imageFilename.equalsIgnoreCase(c.ImageFilename());
    }

    public void flip() {
        IsFaceDown(!IsFaceDown());
    }

    public void reset() {
		IsFaceDown(true);
        IsActive(true);
    }

    /**
     * A failed super.clone is rethrown as a new CloneNotSupportedException with no message.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        try {
            return super.clone();
        } catch(CloneNotSupportedException cnse) {
            throw new CloneNotSupportedException();
        }
    }
}
