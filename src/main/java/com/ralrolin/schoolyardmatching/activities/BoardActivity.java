/*
 * Runs one round of a card-matching game on Android. It sizes a grid of cards to the screen, loads
 * each card's face image off the UI thread, and builds a table of flip views when the images
 * arrive. Taps go to the Board model, which reports flips, matches, mismatches and game over back
 * through boardChange. Those events are queued and played one at a time by runAnimations, and each
 * next step is posted either when a flip animation ends or after a short delay. The activity also
 * binds to a background music service between onStart and onStop, plays asset sounds according to
 * stored preferences, shows ads and sends analytics, and restarts itself when a new board size is
 * chosen from the end screen.
 */
package com.ralrolin.schoolyardmatching.activities;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ralrolin.schoolyardmatching.AsyncAssetImageLoaderTask;
import com.ralrolin.schoolyardmatching.AsyncAssetImageLoaderTaskParams;
import com.ralrolin.schoolyardmatching.IAsyncAssetImageLoaderTaskCallback;
import com.ralrolin.schoolyardmatching.ITrackerProvider;
import com.ralrolin.schoolyardmatching.R;
import com.ralrolin.schoolyardmatching.Utils;
import com.ralrolin.schoolyardmatching.fragments.GameSizeFragment;
import com.ralrolin.schoolyardmatching.models.Board;
import com.ralrolin.schoolyardmatching.models.BoardChangeEvent;
import com.ralrolin.schoolyardmatching.models.BoardChangeListener;
import com.ralrolin.schoolyardmatching.models.Card;
import com.ralrolin.schoolyardmatching.models.Theme;
import com.ralrolin.schoolyardmatching.services.BackgroundMusicService;

import fr.castorflex.android.flipimageview.library.FlipImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * The four interfaces make this activity the flip listener of every card view, the listener of its
 * Board model, the receiver of the size dialog's choice and the source of the analytics tracker.
 */
public class BoardActivity extends FragmentActivity implements FlipImageView.OnFlipListener, BoardChangeListener, GameSizeFragment.EditDialogListener, ITrackerProvider {


  private static final String TAG = "BoardActivity";
  private SharedPreferences SP;
  /**
   * Sound switches are read once in onCreate, and each defaults to true when the preference was
   * never saved, so a change in settings applies only to the next board.
   */
  private boolean enableBgMusic;
  private boolean enableVoices;
  private boolean enableSFX;

  /**
   * Set in loadCards from the board size; the Board, the image parameter list and the table are
   * all walked row by row with these values, so card (i, j) matches image index j * mColumns + i.
   */
  private int mRows;
  private int mColumns;

  /**
   * Pixel values derived from density in loadCards: every margin is 5dp rounded, and mAdviewSize
   * is the 50dp banner height kept free below the grid.
   */
  int mLeftMargin;
  int mRightMargin;
  int mTopMargin;
  int mBottomMargin;
  int mAdviewSize;

  /**
   * Delay in milliseconds between the end of a flip animation and the next queued event; onFlipEnd
   * reads it.
   */
  private int mInterval = 500;
  private Handler mHandler; // for executing repeated queued animations
  private Handler endHandler; // for executing one off events such as displaying reset and end match buttons

  /**
   * Created in loadCards with this activity registered as its listener, so every model change
   * arrives in boardChange.
   */
  private Board mBoard;
  /**
   * Computed once in loadCards, then used both as the decode target for images and as the layout
   * size of each flip view.
   */
  private int mCardHeight;
  private int mCardWidth;

  /**
   * Stays null in pro mode, which is why displayInterstitial checks it before use.
   */
  private InterstitialAd interstitial;

  /**
   * Set once images are placed in the table; onStart reads it to decide whether a cancelled loader
   * must be run again.
   */
  private boolean mLoadingComplete = false;



  // for passing to AsyncAssetImageLoader
  IAsyncAssetImageLoaderTaskCallback mImageCallback = new IAsyncAssetImageLoaderTaskCallback() {

    // Images arrive in the same row-major order as the parameters built in loadCards, so the
    // running image_index pairs each image with the card at the same position.
    @Override
    public void onPostExecute( List<BitmapDrawable> images ) {


      Log.d(TAG, "Got " + images.size() + " images from callback");

      // get the board layout object
      TableLayout tableLayout = (TableLayout) findViewById(R.id.board_tableLayout);

      // if it hasn't been removed from the app for some reason
      if (null != tableLayout) {

        // set the layout weight sum once
        tableLayout.setWeightSum(mRows);

        // create a common back drawable
        final BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        // This first decode only fills outWidth and outHeight, so calculateInSampleSize can pick a
        // power-of-two reduction before the real decode below.
        bitmapOptions.inJustDecodeBounds = true;

        BitmapFactory.decodeResource(
                BoardActivity.this.getResources(),
                R.drawable.card_large, bitmapOptions);

        bitmapOptions.inSampleSize = calculateInSampleSize(bitmapOptions, mCardWidth, mCardHeight);
        bitmapOptions.inJustDecodeBounds = false;
        bitmapOptions.inDither = false;

        // One back drawable is shared by every flip view, so the card back is decoded once, not
        // once per cell.
        final BitmapDrawable back_drawable = new BitmapDrawable(
                BoardActivity.this.getResources(),
                BitmapFactory.decodeResource(
                        BoardActivity.this.getResources(),
                        R.drawable.card_large, bitmapOptions));

        // keep track of which image
        int image_index = 0;

        // for each row
        for (int j = 0; j < mRows; j++) {

          // ADD THE ROW
          final TableRow tableRow = new TableRow(BoardActivity.this);

          // for each column
          for (int i = 0; i < mColumns; i++) {

            // getCard takes the column first and then the row, matching the loop variables i and
            // j.
            final Card aCard = mBoard.getCard(i, j);

            // add the cell
            TableLayout.LayoutParams rowLayoutParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);
            // Vertical spacing lives on the row's margins, while horizontal spacing is applied as
            // padding on each cell below.
            rowLayoutParams.setMargins(0, mTopMargin, 0, mBottomMargin);
            tableRow.setLayoutParams(rowLayoutParams);

            final FlipImageView flipView = new FlipImageView(BoardActivity.this);

            // assign an asset based drawable to the backing drawable
            flipView.setDrawable(back_drawable);
            // The flip view shows the shared back first and switches to this face image when
            // toggleFlip is called.
            flipView.setFlippedDrawable(images.get(image_index));
            flipView.setOnFlipListener(BoardActivity.this);
            // The card tag lets onClick and onFlipEnd get back from the view to its model card.
            flipView.setTag(aCard);

            final LinearLayout linearLayout = new LinearLayout(BoardActivity.this);

            // update its dimensions
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    mCardWidth,
                    mCardHeight);

            flipView.setLayoutParams(params);

            linearLayout.setPadding(mLeftMargin, 0, mRightMargin, 0);

            // The cell's tag holds the flip view and the card keeps the cell as its view, which is
            // the chain runAnimations follows via getView().getTag().
            linearLayout.setTag(flipView);
            linearLayout.addView(flipView);

            aCard.setView(linearLayout);

            // finally, add the cell to the row
            tableRow.addView(linearLayout);
            image_index++;
          }

          // add the row
          tableLayout.addView(tableRow);


          // Marking loading done stops onStart from restarting the loader, and running
          // mStatusChecker here plays any event already waiting in the queue.
          mLoadingComplete = true;
          progress.dismiss();

          // kick it off!
          startRepeatingAnimationTask();
        }
      }
    }
  };

  /**
   * The parameters are kept so onStart can run a fresh task with the same inputs, because an
   * AsyncTask instance can be executed only once.
   */
  private AsyncAssetImageLoaderTask mAsyncImageLoader;
  private AsyncAssetImageLoaderTaskParams[] mImageTaskParams;
  /**
   * True from an accepted bindService in onStart until onStop unbinds or the service disconnects.
   */
  boolean mBound = false;
  /**
   * Null until the first connection arrives, so onPause and onResume check it before calling.
   */
  BackgroundMusicService mMusicService;

  private ServiceConnection mConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName className,
                                         IBinder service) {
      // The cast to LocalBinder works only because the service returns its in-process binder.
      BackgroundMusicService.LocalBinder binder = (BackgroundMusicService.LocalBinder) service;
      mMusicService = binder.getServerInstance();
      mBound = true;

      // Music is started here as well as in onResume, because onResume can run before the
      // connection arrives and mMusicService is set.
      mMusicService.cancelPauseMusic();
      mMusicService.startMusic(false);
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Only the flag is cleared; mMusicService still refers to the last instance.
      mBound = false;
    }
  };

  /**
   * Each run handles at most one queued event; the next run is posted by onFlipEnd, by the
   * CARD_MATCH case itself, or by boardChange when the queue was empty.
   */
  Runnable mStatusChecker = new Runnable() {
    @Override
    public void run() {
      runAnimations();
    }
  };

  /**
   * Board events wait here until they are played, and onClick ignores taps while the queue is not
   * empty, so a new flip cannot start in the middle of a sequence.
   */
  private Queue<BoardChangeEvent> changeEvents = new LinkedList<>();
  private ProgressDialog progress;
  /**
   * Sound of the card just flipped face up; onFlipEnd plays it when that card's animation finishes
   * and then clears it.
   */
  String nextCardSound = null;

  /**
   * Posted 2200 ms after GAME_OVER; onDestroy removes it so it cannot touch views after the
   * activity is gone.
   */
  private Runnable showCongratsButtons = new Runnable() {
    @Override
    public void run() {

      // pop up congrats
      Animation endingAnim = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in);

      RelativeLayout overlay = (RelativeLayout)BoardActivity.this.findViewById(R.id.end_match_overlay);
      overlay.setVisibility(View.VISIBLE);
      overlay.startAnimation(endingAnim);

      ImageButton returnToMenu = (ImageButton)BoardActivity.this.findViewById(R.id.returnToMenu);
      returnToMenu.setVisibility(View.VISIBLE);
      returnToMenu.startAnimation(endingAnim);

      ImageButton restartGame = (ImageButton)BoardActivity.this.findViewById(R.id.restartGame);
      restartGame.setVisibility(View.VISIBLE);
      restartGame.startAnimation(endingAnim);

      displayInterstitial();
    }
  };

  /**
   * Intent extra holding a BoardSize ordinal; when it is absent, onCreate uses SMALL.
   */
  public static final String ARG_BOARD_SIZE = "boardSize";
  // ad banner and stuff
  AdView adView;
  /**
   * Static fields, so getTracker and the GAME_OVER event use the tracker made by the most recent
   * onCreate.
   */
  public static GoogleAnalytics analytics;
  public static Tracker tracker;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // A new tracker is made on every onCreate, including each restart through updateResult.
    analytics = GoogleAnalytics.getInstance(this);
    tracker = analytics.newTracker(this.getString(R.string.ga_trackingId));
    tracker.enableExceptionReporting(true);
    tracker.enableAdvertisingIdCollection(true);
    tracker.enableAutoActivityTracking(true);

    // The layout has to be set before loadCards, which looks up board_body, and before the image
    // callback looks up the table.
    setContentView(R.layout.board_activity);

    progress = new ProgressDialog(this, R.style.CustomProgressDialog);
    progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);

    // The transparent window background leaves only the spinner and the message visible.
    progress.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    progress.setMessage("Loading...");

    // try to show as soon as possible
    progress.show();
    // Both handlers are created on the UI thread, so the runnables they run can change views
    // directly.
    mHandler = new Handler();
    endHandler = new Handler();

    SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

    enableBgMusic = SP.getBoolean("enableBgMusic", true);
    enableVoices = SP.getBoolean("enableVoices", true);
    enableSFX = SP.getBoolean("enableSFX", true);

    Intent intent = getIntent();
    // values() is indexed by the ordinal stored in the extra, the same form that updateResult
    // writes.
    GameSizeFragment.BoardSize boardSize = GameSizeFragment.BoardSize.values()[intent.getIntExtra(ARG_BOARD_SIZE, GameSizeFragment.BoardSize.SMALL.ordinal())];

    Theme theme = new Theme(getAssets(), getResources().getString(R.string.theme_name));
    loadCards(boardSize, theme);

    // initialize adview
    adView = Utils.setUpAdmob(this);

    // In pro mode no interstitial is created, so interstitial stays null.
    if (!Utils.PRO_MODE_ENABLED) {
      // Create the interstitial.
      interstitial = new InterstitialAd(this);
      interstitial.setAdUnitId(getResources().getString(R.string.admob_interstitial_add_unit_id));

      // Create ad request.
      AdRequest adRequest = new AdRequest.Builder()
              .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").addTestDevice("542E698CD285A77B6693B24A25BA7D52").addTestDevice("71007FBAE30D5BB004A0B61F857BA31A").addTestDevice("DD38A249F8E4F41AAC06D14BC49078AA")
              .addTestDevice("EE293210C5A51A293FCDACAA9DE294AD")
              .build();

      // Begin loading your interstitial.
      interstitial.loadAd(adRequest);
    }
  }

  /**
   * At most one interstitial is shown per hour across launches, using the time stored under
   * LAST_AD_TIME. With a last ad at 10:00, calls at 10:59 show nothing and a call at 11:01 shows
   * one if it is loaded. A missing value reads as 0, so the first loaded ad always qualifies, and
   * commit saves the time before show is called.
   */
  public void displayInterstitial() {
    SharedPreferences lastAdDisplayPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    Long lastDisplayTime = lastAdDisplayPrefs.getLong("LAST_AD_TIME", 0L);
    Long timeNow = System.currentTimeMillis();

    // If at least one hour has passed between the current time and the last shown ad
    // and if the interstitial is loaded
    if (interstitial != null && interstitial.isLoaded() && ((lastDisplayTime + (60 * 60 * 1000L)) < timeNow)) {
      // Save the current time in the preferences.
      SharedPreferences.Editor adDisplayPrefsEditor = lastAdDisplayPrefs.edit();
      adDisplayPrefsEditor.putLong("LAST_AD_TIME", timeNow);
      adDisplayPrefsEditor.commit();
      interstitial.show();
    }
  }

  private void loadCards(GameSizeFragment.BoardSize boardSize, Theme theme) {

    // set margins for cards
    final float scale = getResources().getDisplayMetrics().density;
    // Adding 0.5 before the cast rounds to the nearest pixel: at density 2.0, margins are (int)
    // 10.5 = 10 px and the banner is (int) 100.5 = 100 px.
    mTopMargin = mLeftMargin = mRightMargin = mBottomMargin = (int) (5 * scale + 0.5f);
    mAdviewSize = (int) (50 * scale + 0.5f);

    WindowManager wm = getWindowManager();
    Display display = wm.getDefaultDisplay();
    DisplayMetrics displayMetrics = new DisplayMetrics();
    display.getMetrics(displayMetrics);

    // get size of screen
    int height = displayMetrics.heightPixels;
    int width = displayMetrics.widthPixels;

    // get the dimension of card bitmap from resources
    final Drawable drawable = getResources().getDrawable(R.drawable.card_large);
    // The intrinsic size depends on the device's density bucket; only the width-to-height ratio is
    // used below.
    float cardHeight = drawable.getIntrinsicHeight();// Device specific
    float cardWidth = drawable.getIntrinsicWidth();
    float aspectRatio;
    aspectRatio = cardWidth / cardHeight;


    // LARGE gives 3 x 6 = 18 cards, MEDIUM gives 2 x 5 = 10 and every other size gives 2 x 3 = 6.
    if (boardSize == GameSizeFragment.BoardSize.LARGE) {
      mRows = 3;
      mColumns = 6;
      Log.d(TAG, "Card size: small");
    } else if (boardSize == GameSizeFragment.BoardSize.MEDIUM) {
      mRows = 2;
      mColumns = 5;
      Log.d(TAG, "Card size: medium");
    } else {
      mRows = 2;
      mColumns = 3;
      Log.d(TAG, "Card size: large");
    }

    if (Utils.PRO_MODE_ENABLED)
    {
      RelativeLayout rl = (RelativeLayout)findViewById(R.id.board_body);
      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)rl.getLayoutParams();
      params.setMargins(0, 0, 0, 0);
    }

    // Height is fitted first: screen height minus six margins and the banner, shared among the
    // rows. For example, a 1280 px height, 10 px margins, a 100 px banner and 2 rows give (1280 -
    // 60 - 100) / 2 = 560.
    mCardHeight = (height - (6 * mTopMargin) - mAdviewSize) / mRows;
    float scaledCardWidth = mCardHeight * aspectRatio;

    // If a row of cards, each with its left and right margin, would overflow the width, the height
    // is fitted to the width instead. For example, 560 * 0.7 = 392 and 392 * 3 + 60 = 1236 > 720,
    // so the height becomes ((720 - 60) / 3) / 0.7 = 314 and the width 219.
    if (((scaledCardWidth * mColumns) + ((mLeftMargin * 2) * mColumns)) > width) {
      mCardHeight = (int) (((width - ((mLeftMargin * 2) * mColumns)) / mColumns) / aspectRatio);
    }

    mCardWidth = (int) (mCardHeight * aspectRatio);

    // If building the board throws, no loader is created, which is why onStart and onStop check
    // mAsyncImageLoader for null.
    try {

      // create board model
      mBoard = new Board(mColumns, mRows, theme);

      // create the view model
      mBoard.register(this);

      // create a list of params (get file names from model)
      final List<AsyncAssetImageLoaderTaskParams> taskParamsList = new ArrayList<AsyncAssetImageLoaderTaskParams>();

      for (int j = 0; j < mRows; j++) {

        final BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inJustDecodeBounds = true;

        for (int i = 0; i < mColumns; i++) {

          final Card aCard = mBoard.getCard(i, j);

          AsyncAssetImageLoaderTaskParams taskParams = new AsyncAssetImageLoaderTaskParams();
          // Each entry carries the target size so the loader can decode at card size, and all
          // entries share mImageCallback so that the results come back together as one list.
          taskParams.assetName = aCard.ImageFilename();
          taskParams.cardHeight = mCardHeight;
          taskParams.cardWidth = mCardWidth;
          taskParams.context = BoardActivity.this;
          taskParams.onPostExecuteCallback = mImageCallback;
          taskParamsList.add(taskParams);
        }
      }

      Log.d(TAG, "Executing image loading task");

      // execute the task and get the results in callback
      mAsyncImageLoader = new AsyncAssetImageLoaderTask();
      // The array is kept in a field so onStart can rerun the load after a cancel.
      mImageTaskParams = taskParamsList.toArray(new AsyncAssetImageLoaderTaskParams[taskParamsList.size()]);
      mAsyncImageLoader.execute(mImageTaskParams);
    } catch (Exception e) {

      // without cards there is nothing to show, just log it and drop the spinner
      Log.e(TAG, "exception", e);
      progress.dismiss();
    }
  }

  @Override
  protected void onStart() {
    super.onStart();

    // bind to the music service
    Intent intent = new Intent(this, BackgroundMusicService.class);
    mBound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

    // a loader that onStop cancelled before the images arrived starts over
    if (mAsyncImageLoader != null && mAsyncImageLoader.isCancelled() && !mLoadingComplete) {
      // A new instance is needed because a cancelled AsyncTask cannot be executed again.
      mAsyncImageLoader = new AsyncAssetImageLoaderTask();
      mAsyncImageLoader.execute(mImageTaskParams);
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    // unbindService is only called while a binding is held; mBound is set when onStart binds,
    // before the connection arrives.
    if (mBound) {
      unbindService(mConnection);
      mBound = false;
    }

    // end the image loading task, it might still be running
    Log.d(TAG, "onStop");
    // Cancelling stops the loader from delivering images to a stopped activity; onStart starts it
    // again. There is none when the board could not be built.
    if (mAsyncImageLoader != null)
      mAsyncImageLoader.cancel(true);
  }

  public boolean getLoadingComplete() {
    return mLoadingComplete;
  }

  public Board getBoardModel() {
    return mBoard;
  }

  /**
   * The new value applies to the next flip that ends, since onFlipEnd reads mInterval each time.
   */
  public void setAnimationInterval(int interval) {
    mInterval = interval;
  }

  public int getAnimationInterval() {
    return mInterval;
  }

  /**
   * This finds the largest power of two that keeps the half-size image above the request in both
   * dimensions. For example, a 600x900 image with a 150x200 request has halves of 300x450: 450 >
   * 200 and 300 > 150 give 2, then 300 / 2 = 150 is not > 150, so the result is 2 and the decode
   * is 300x450. It relies on outWidth and outHeight from a bounds-only decode and returns 1 when
   * the image is not larger than the request.
   */
  public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
    // Raw height and width of image
    final int height = options.outHeight;
    final int width = options.outWidth;
    int inSampleSize = 1;

    if (height > reqHeight || width > reqWidth) {

      final int halfHeight = height / 2;
      final int halfWidth = width / 2;

      // Calculate the largest inSampleSize value that is a power of 2 and keeps both
      // height and width larger than the requested height and width.
      while (halfHeight / inSampleSize > reqHeight
              && halfWidth / inSampleSize > reqWidth) {
        inSampleSize *= 2;
      }
    }

    return inSampleSize;
  }

  /**
   * poll returns null on an empty queue, so an extra posted run does nothing.
   */
  private void runAnimations() {

    // take from the queue and determine action to take based on state
    BoardChangeEvent event = changeEvents.poll();

    if (null != event) {
      switch (event.eventType) {
        case CARD_FLIP:

          Log.d(TAG, "runAnimations CARD_FLIP");

          // The card's view is its LinearLayout cell, and the cell's tag is the flip view set in
          // the image callback.
          final FlipImageView flipView = (FlipImageView) ((View) event.card0.getView()).getTag();
          flipView.toggleFlip();

          // set membervar for playing sound on event of flip end
          nextCardSound = event.card0.SoundFilename();

          if (enableSFX) {
            playAssetSound("flip.mp3");
          }

          break;
        case CARD_MATCH:

          Log.d(TAG, "runAnimations CARD_MATCH");

          Animation shrinkAnimation = AnimationUtils.loadAnimation(this,
                  R.anim.shrink);

          // The same Animation instance is started on both matched cells.
          if (shrinkAnimation != null) {
            ((View) event.card0.getView()).startAnimation(shrinkAnimation);
            ((View) event.card1.getView()).startAnimation(shrinkAnimation);
          }

          // play success sound
          if (enableSFX) {
            playAssetSound("Ta-Da.mp3");
          }

          // hide the matched cards
          ((View) event.card0.getView()).setVisibility(View.INVISIBLE);
          ((View) event.card1.getView()).setVisibility(View.INVISIBLE);

          // if we still have animations queued, run the next one right away
          if (!changeEvents.isEmpty()) {
            // A match runs no flip animation, so onFlipEnd will not fire; the next event has to be
            // posted here instead.
            mHandler.postDelayed(mStatusChecker, 1);
          }

          break;
        // Both cards turn face down again, and the onFlipEnd calls that follow continue the queue
        // if more events are waiting.
        case CARD_NO_MATCH:

          Log.d(TAG, "runAnimations CARD_NO_MATCH");

          final FlipImageView flipView0 = (FlipImageView) ((View) event.card0.getView()).getTag();
          flipView0.toggleFlip();

          final FlipImageView flipView1 = (FlipImageView) ((View) event.card1.getView()).getTag();
          flipView1.toggleFlip();

          break;

        // end_match and the button container appear at once, while showCongratsButtons fades in
        // the overlay and buttons and offers the interstitial 2200 ms later.
        case GAME_OVER:

          Log.d(TAG, "runAnimations GAME_OVER");
          tracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("game_finished").build());

          RelativeLayout endOfGameOverlay = (RelativeLayout) findViewById(R.id.end_match);

          // load animation and show the end of game overlay
          Animation endingAnim = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
          endOfGameOverlay.setVisibility(View.VISIBLE);
          endOfGameOverlay.startAnimation(endingAnim);

          // show the end buttons container
          LinearLayout endButtonWrapper = (LinearLayout) findViewById(R.id.endButtonWrapper);
          endButtonWrapper.setVisibility(View.VISIBLE);

          if (enableSFX) {
            playAssetSound("cheering.mp3");
          }

          // start the timer for the next animation
          endHandler.postDelayed(showCongratsButtons, 2200);

          // wire up buttons
          final ImageButton returnToMenu = (ImageButton) findViewById(R.id.returnToMenu);
          // FLAG_ACTIVITY_CLEAR_TOP brings back an existing MenuActivity and closes the activities
          // above it, including this board.
          returnToMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              Intent i = new Intent(BoardActivity.this, MenuActivity.class);
              i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
              startActivity(i);
            }
          });

          final ImageButton restartGame = (ImageButton) findViewById(R.id.restartGame);
          restartGame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // Choosing a size in this dialog calls updateResult, which rebuilds the board.
              GameSizeFragment.newInstance().show(getSupportFragmentManager(), "dialog");
            }
          });

          break;
      }
    }
  }

  /**
   * The message is only logged. The activity finishes itself and starts a new instance with the
   * chosen size, so the whole setup in onCreate runs again.
   */
  @Override
  public void updateResult(GameSizeFragment.BoardSize boardSize) {

    String toastMessage = "Board size: ";

    switch (boardSize) {
      case SMALL:
        toastMessage += "Small";
        break;
      case MEDIUM:
        toastMessage += "Medium";
        break;
      case LARGE:
        toastMessage += "Large";
        break;
    }

    Log.d(TAG, toastMessage);

    Intent intent = new Intent(this, BoardActivity.class);
    intent.putExtra(ARG_BOARD_SIZE, boardSize.ordinal());
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    this.finish();
    startActivity(intent);
  }

  /**
   * Runs one step at once on the calling thread; later steps are posted by onFlipEnd, boardChange
   * and the CARD_MATCH case.
   */
  void startRepeatingAnimationTask() {
    mStatusChecker.run();
  }

  /**
   * Removes only the mStatusChecker runs already posted to mHandler; events stay in the queue.
   */
  void stopRepeatingAnimationTask() {
    mHandler.removeCallbacks(mStatusChecker);
  }


  /**
   * Flipping the model card makes the Board send events to boardChange, which then start the
   * animation, so a tap is ignored while any event is queued or when the card is already face up.
   */
  @Override
  public void onClick(FlipImageView iv) {

    // if no events are queued, safe to go ahead and flip
    if (changeEvents.isEmpty()) {

      Card card1 = (Card) iv.getTag();

      // if face down, flip and queue up flip ended event
      if (card1.IsFaceDown()) {

        Log.d(TAG, "Empty, flipping (" + changeEvents.peek() + ")");
        card1.flip();
      }
    } else {
      Log.d(TAG, "Not empty, skipping (" + changeEvents.peek() + ")");
    }
  }

  @Override
  public void onFlipStart(FlipImageView iv) {

  }

  @Override
  public void onFlipEnd(FlipImageView iv) {

    // The next event is posted mInterval ms after any flip animation ends, 500 ms by default, so a
    // face stays visible before a match or a flip back.
    if (!changeEvents.isEmpty()) {
      mHandler.postDelayed(mStatusChecker, mInterval);
    }

    // play sound
    Card card = (Card) iv.getTag();
    // The voice plays only for the card whose face-up flip set nextCardSound in runAnimations; the
    // end of a flip for any other card does not play it.
    if (nextCardSound != null &&
            card.SoundFilename() != null &&
            card.SoundFilename().equals(nextCardSound)) {

      if (enableVoices) {
        playAssetSound(nextCardSound);
        nextCardSound = null;
      }
    }
  }

  /**
   * Each call makes its own MediaPlayer that releases itself on completion, so sounds can overlap.
   * A null name does nothing, and a missing asset or a failed prepare is only logged, after the
   * player is released.
   */
  private void playAssetSound(String fileName) {
    try {

      if (fileName != null) {
        AssetFileDescriptor afd = getAssets().openFd(fileName);
        MediaPlayer player = new MediaPlayer();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
          public void onCompletion(MediaPlayer mp) {
            mp.release();
          }
        });
        player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        try {
          player.prepare();
        } catch (IOException e) {
          player.release();
          throw e;
        }
        player.start();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
          public void onCompletion(MediaPlayer mp) {
            mp.release();
          }
        });
      }
    } catch (IOException e) {
      Log.e(TAG, "exception", e);
    }
  }

  /**
   * A run is posted only when the queue was empty; otherwise the chain already running through
   * onFlipEnd or CARD_MATCH reaches the new event. The 1 ms delay makes the run happen after this
   * call returns.
   */
  @Override
  public void boardChange(BoardChangeEvent boardChangeEvent) {
    final boolean wasEmpty = changeEvents.isEmpty();
    changeEvents.add(boardChangeEvent);
    if (wasEmpty)
      mHandler.postDelayed(mStatusChecker, 1);
  }

  @Override
  public void onPause() {
    // Music is paused with a delay instead of stopped; onResume or a new connection starts it
    // again.
    if (mMusicService != null)
      mMusicService.pauseMusicDelayed();
    if (adView != null)
      adView.pause();
    super.onPause();
  }

  @Override
  public void onResume() {
    if (mMusicService != null)
      mMusicService.startMusic(false);
    super.onResume();
    if (adView != null)
      adView.resume();
  }

  @Override
  public void onDestroy() {
    Log.d(TAG, "BoardActivity.onDestroy()");

    // Pending runs are removed before the views are torn down, so no queued animation reaches a
    // released view.
    stopRepeatingAnimationTask();

    endHandler.removeCallbacks(showCongratsButtons);

    // destroy adview
    if (adView != null)
      adView.destroy();

    // Drawables are detached from the whole board layout so the activity's bitmaps are not kept
    // alive by the views.
    unbindDrawables(findViewById(R.id.board_layout));

    super.onDestroy();

    System.gc();
  }


  /**
   * This walks the view tree depth first, clearing flip view and image drawables and background
   * callbacks, and handles each child before removeAllViews drops the children of its parent.
   */
  private void unbindDrawables(View view) {

    if (view instanceof FlipImageView) {
      FlipImageView flipImageView = (FlipImageView) view;
      flipImageView.setFlippedDrawable(null);
      flipImageView.setDrawable(null);
    }
    else if (view instanceof ImageView) {
      ((ImageView) view).setImageDrawable(null);
    }
    if (view.getBackground() != null)
      view.getBackground().setCallback(null);
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
        unbindDrawables(((ViewGroup) view).getChildAt(i));
      ((ViewGroup) view).removeAllViews();

      // setBackground exists only from API 16, so on older devices the group's background is left
      // in place.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        ((ViewGroup) view).setBackground(null);
      }
    }
  }

  @Override
  public Tracker getTracker() {
    return tracker;
  }
}
