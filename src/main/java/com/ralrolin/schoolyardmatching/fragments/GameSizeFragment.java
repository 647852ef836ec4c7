/*
 * Shows a dialog where the player picks a board size from three radio buttons, then closes itself.
 * onCreateDialog removes the window title, and onCreateView inflates the layout and tags each
 * radio button with its BoardSize. When a button is checked, the listener reads that button's tag
 * and hands the size to the hosting activity through EditDialogListener.updateResult. It then
 * sends an analytics event and dismisses the dialog. The hosting activity must implement both
 * EditDialogListener and ITrackerProvider, because the listener casts getActivity() to each and
 * would throw ClassCastException otherwise.
 */
package com.ralrolin.schoolyardmatching.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioGroup;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ralrolin.schoolyardmatching.ITrackerProvider;
import com.ralrolin.schoolyardmatching.R;

public class GameSizeFragment extends DialogFragment {
	private static final String TAG = "GameSizeFragment";
	View mDialogView;
	RadioGroup mSizeRadioGroup;
	Button mPlayButton;
	Button mCancelButton;

	public static GameSizeFragment newInstance() {
		return new GameSizeFragment();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		// request a window without the title
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Make sure the dialog background is transparent.
		getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		// inflate the layout
		mDialogView = inflater.inflate(R.layout.game_size_fragment, container,
				false);

		mSizeRadioGroup = (RadioGroup) mDialogView.findViewById(R.id.gameSizeRadioGroup);
		mSizeRadioGroup.setOnCheckedChangeListener(gameSizeDialog_OnCheckListener);

		// The tags let the check listener turn whichever button is checked into a BoardSize by
		// reading its tag, with no switch on view ids.
		mDialogView.findViewById(R.id.gameSizeSmall).setTag(BoardSize.SMALL);
		mDialogView.findViewById(R.id.gameSizeMedium).setTag(BoardSize.MEDIUM);
		mDialogView.findViewById(R.id.gameSizeLarge).setTag(BoardSize.LARGE);

		return mDialogView;
	}
	
	private RadioGroup.OnCheckedChangeListener gameSizeDialog_OnCheckListener = new RadioGroup.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			EditDialogListener activity = (EditDialogListener) getActivity();
			// The checked button's id is looked up in the inflated view, and its tag is the
			// BoardSize set in onCreateView.
			BoardSize result = (BoardSize) mDialogView.findViewById(
					mSizeRadioGroup.getCheckedRadioButtonId()).getTag();
			
			activity.updateResult(result);
			
			Tracker t = ((ITrackerProvider) getActivity()).getTracker();
		    
		    // report the chosen size as an analytics event
		    t.send(new HitBuilders.EventBuilder()
		    .setCategory("ui_action")
		    .setAction("game_difficulty")
		    .setLabel(result.name())
		    .build());
			
			// Dismissing straight after the choice means one tap both selects a size and closes
			// the dialog.
			dismiss();
		}
	};

    public interface EditDialogListener {
        void updateResult(BoardSize result);
    }
    
	public enum BoardSize {
		SMALL, MEDIUM, LARGE
	}
}
