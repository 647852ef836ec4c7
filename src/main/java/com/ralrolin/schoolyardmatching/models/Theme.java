/*
 * Builds a card deck from the asset folder themes/<name>. Each .png and .mp3 file whose name
 * matches apart from its extension becomes a single card holding an image path, a sound path or
 * both. AllThemes lists the folder names under themes. The Cards setter notifies listeners, and
 * shuffleCards reorders the same list in place, which Board.reset does before taking cards from
 * the front.
 */
package com.ralrolin.schoolyardmatching.models;

import android.content.Context;
import android.content.res.AssetManager;

import com.ralrolin.schoolyardmatching.NotificationObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class Theme extends NotificationObject {
	private static final String THEMES_DIR = "themes";

    private String name;
	private List<Card> cards;
	public void Cards(List<Card> value) { 
		List<Card> oldValue = cards;
		cards = value;
		notifyListeners("Cards", oldValue, cards);
	}
	public List<Card> Cards() { return cards; }

    public void shuffleCards() {
        Collections.shuffle(cards, new Random());
    }
	
	public String Name() { return name; } 
	
	public static List<String> AllThemes(Context c){
        List<String> themeNames = new ArrayList<String>();

        AssetManager assetManager = c.getAssets();
        try{
            // An IOException leaves the empty list, so callers get no themes rather than an error.
            themeNames = Arrays.asList(assetManager.list(THEMES_DIR));
        } catch (IOException exc) {
        }
        return themeNames;
	}
	
	public Theme(AssetManager assetManager, String themeName) {
		name = themeName;
		List<Card> nCards = new ArrayList<Card>();
		Map<String, Card> cardsByRootName = new HashMap<String, Card>();

        try{
            String[] fileList =  assetManager.list(THEMES_DIR + File.separator + themeName);
            for(String filename : Arrays.asList(fileList)) {
                // image and sound of a card share the file name without its extension
                String rootFileName = filename.substring(0, filename.length() - 3);
            	if (filename.endsWith(".png")) {
            		String pngFileName = THEMES_DIR + File.separator + themeName + File.separator + filename;
                    // Whichever of the two files comes first creates the card, and the other one
                    // fills in its missing path.
                    if(cardsByRootName.containsKey(rootFileName)) {
                        //card already exists from the sound file, just add the picture
                        cardsByRootName.get(rootFileName).ImageFilename(pngFileName);
                    } else {
						Card c = new Card();
	                    c.ImageFilename(pngFileName);
	                    cardsByRootName.put(rootFileName, c);
                    }
            	}
                if (filename.endsWith(".mp3")) {
					String mp3FileName = THEMES_DIR + File.separator + themeName + File.separator + filename;
					if(cardsByRootName.containsKey(rootFileName)) {
						//card already exists from the image file, just add the sound
						cardsByRootName.get(rootFileName).SoundFilename(mp3FileName);
					} else {
						Card c = new Card();
						c.SoundFilename(mp3FileName);
						cardsByRootName.put(rootFileName, c);
					}
				}
            }
            
        } catch (IOException exc) {
		}
        // HashMap values come out in no set order, so the deck order is arbitrary until
        // shuffleCards runs. An IOException above leaves only the cards built before the failure.
        nCards.addAll(cardsByRootName.values());
		
		Cards(nCards);
	}
}
