/*
 * Runs the app's main screen: a switch that starts or stops MainService, a checkbox for an
 * instant-mode preference, a button that downloads a post from a link on the clipboard, and
 * buttons that open Instagram, settings and help. onCreate wires all views and listeners, restores
 * the two toggles from SharedPreferences and runs one-time setup guarded by boolean flags in the
 * same preferences. A pasted link flows through two chained AsyncTasks: the first scrapes the
 * page's Open Graph tags and thumbnail, and the second caches the thumbnail as a private file and
 * hands everything to SaveActivity. Until terms are accepted, the service is stopped and a
 * blocking dialog is shown.
 */
package com.bravedex.instasaver;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.SwitchCompat;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.kskkbys.rate.RateThisApp;

import io.presage.Presage;
import io.presage.utils.IADHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

public class Main extends Activity {
	/**
	 * Opened once in onCreate from a private preferences file; holds every flag and toggle this
	 * screen reads or writes.
	 */
	SharedPreferences prefs;
	/**
	 * Terms dialog, created only while the "tos" flag is unset.
	 */
	Dialog dialog;
	SwitchCompat switch1;
	ImageButton instaBut, settingsBut, helpBut;
	ProgressBar progress;
	View instaLayout;
	CheckBox switchInstant;
	View persAd;
	ImageView imageView;
	Button link;
	TextView txtOr, txtInsta;
	View linkLayout;
    Tracker mTracker;

	/**
	 * Request code handed to the Play services error dialog in checkPlayServices.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;


	/**
	 * Built once so that onKeyDown can check whether this same toast is still on screen.
	 */
	Toast quitToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        //Google Analytics
        mTracker = ((InstaSaver) getApplication()).getDefaultTracker();
        // Reports one screen view per onCreate, so a re-created activity counts again.
        mTracker.setScreenName("Main");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		// The context is set before start, and both run before adToServe below requests an
		// interstitial.
		Presage.getInstance().setContext(getBaseContext());
		Presage.getInstance().start();

		//FindById
        switchInstant = findViewById(R.id.switchInstant);
        
        quitToast = Toast.makeText(getApplicationContext(), R.string.quit_toast, Toast.LENGTH_SHORT);
        
        //Presage
        Presage.getInstance().adToServe("interstitial", new IADHandler() {
        	@Override
        	public void onAdFound() {
        		Log.i("PRESAGE", "ad found");
        	}

        	@Override
        	public void onAdNotFound() {

        	}
        	@Override
        	public void onAdClosed() {
        		Log.i("PRESAGE", "ad closed");
        	}

        	@Override
        	public void onAdError(int msg) {
        		Log.i("PRESAGE", String.format("error with code %d", msg));
        	}

        	@Override
        	public void onAdDisplayed() {
        		Log.i("PRESAGE", "ad displayed");
        	}
        });

        //START ADS
        final AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest1 = new AdRequest.Builder().build();
        // The banner is made visible only once an ad has loaded, so a failed load leaves its
        // visibility as the layout set it.
        mAdView.setAdListener(new AdListener() {
        	@Override
        	public void onAdLoaded() {
        		super.onAdLoaded();
        		mAdView.setVisibility(View.VISIBLE);
        	}
        });
        mAdView.loadAd(adRequest1);
        //END ADS

		//FindByIDRest


        link = findViewById(R.id.linkB);
        txtOr = findViewById(R.id.txtOR);
        txtInsta = findViewById(R.id.instaButT);
        instaLayout = findViewById(R.id.openInsta);
        instaBut = findViewById(R.id.instaBut);
        settingsBut = findViewById(R.id.settingsBut);
        progress = findViewById(R.id.progress);
        // Tints the spinner by multiplying the accent colour into its drawable.
        progress.getIndeterminateDrawable()
				.setColorFilter(getResources().getColor(R.color.accentColor), PorterDuff.Mode.MULTIPLY);

        linkLayout = findViewById(R.id.linkLayout);

        //SharedPreferences
		prefs = this.getSharedPreferences("com.bravedex.instasaver", MODE_PRIVATE);

		//Utils
		Utils.folder_path = prefs.getString("folderSave",
				Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath() + "/InstaSaver"
					);
        
        
        // Creates the Movies and Pictures InstaSaver folders once; the Movies one is also the
        // default save folder when "folderSave" is unset. mkdir makes only the last path segment,
        // and the flag is set regardless of the mkdir results, so this block is not retried.
        if (prefs.getBoolean("folderCreate", false) == false) {
        	File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath() + "/InstaSaver");
        	File ff = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/InstaSaver");
        	if (!f.exists() || !f.isDirectory()) {
        		f.mkdir();
        	}
        	if (!ff.exists() || !ff.isDirectory()) {
        		ff.mkdir();
        	}
        	prefs.edit().putBoolean("folderCreate", true).commit();
        }
        
        //Pers AD
        persAd = findViewById(R.id.persAd);


        // Until the promo has been tapped, each onCreate shows it with even odds, since
        // Math.random() < 0.5 holds for half of the range [0,1).
        if (prefs.getBoolean("persAd2", false) == false) {
        	if (Math.random() < 0.5) {
        		persAd.setVisibility(View.VISIBLE);
        	}
        }
        // Tapping opens the promoted app's store page, hides the banner and stores "persAd2", so
        // the random check above is skipped from then on.
        persAd.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View arg0) {
        		//Intent to Play
                mTracker.send(new HitBuilders.EventBuilder().setCategory("Pers AD").setAction("A-BOT").build());
        		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.bravedex.abot"));
        		startActivity(i);

        		persAd.setVisibility(View.GONE);
				prefs.edit().putBoolean("persAd2", true).commit();
        	}
        });


        switch1 = findViewById(R.id.switch1);

        helpBut = findViewById(R.id.helpBut);
		helpBut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(getApplicationContext(), HelpActivity.class));
				overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
			}
		});

        // Both toggles are restored before any listener is attached, so these setChecked calls
        // neither write preferences nor start or stop services.
        switch1.setChecked(prefs.getBoolean("switch", false));

        switchInstant.setChecked(prefs.getBoolean("switchInstant", false));

        // Must follow the restore above because toggleColors reads switch1's checked state.
        toggleColors();

        imageView = findViewById(R.id.imageView1);

        //AlarmManager
        if (prefs.getBoolean("aset_fb", false) == false) {
        	// Schedules one notification broadcast 24 hours after the first launch that reaches
        	// here; "aset_fb" stops later launches from rescheduling it. Example: a first run at
        	// 10:00 sets the alarm for 10:00 the next day.
        	Calendar cal = Calendar.getInstance();
        	cal.add(Calendar.HOUR, 24);
        	
        	Intent alarmIntent = new Intent(getApplicationContext(), InternalNotificationReceiver.class);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching PendingIntent instead of
            // creating a second one.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

            // One-time alarm, 24 hours from now
            alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);

            prefs.edit().putBoolean("aset_fb", true).commit();
        }

        // Applies the restored switch state: off greys the logo, stops the service and shows the
        // paste-link area in place of the instant checkbox; on starts the service and leaves the
        // views as laid out.
        if (switch1.isChecked() == false) { //Disable
        	toGrayScale(imageView);
        	stopService(new Intent(getApplicationContext(), MainService.class));
        	switchInstant.setVisibility(View.GONE);
        	linkLayout.setVisibility(View.VISIBLE);
        } else { //Enable
        	startService(new Intent(getApplicationContext(), MainService.class));
        }


        // Only persists the choice under "switchInstant"; nothing on this screen reacts to it
        // further.
        switchInstant.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
				//Save value
				prefs.edit().putBoolean("switchInstant", isChecked).commit();
			}
        });

        switch1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        	@Override
        	public void onCheckedChanged(CompoundButton v, boolean isChecked) {

        		if (isChecked) { //Enable
					// On Android N and later, the first enable shows a non-cancellable notice; the
					// flag is written only when its button is pressed, so closing the app before
					// that shows it again. Enabling goes on regardless of the notice.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && prefs.getBoolean("nougatDg", false) == false) {
						AlertDialog.Builder db = new AlertDialog.Builder(Main.this);
	        			db.setCancelable(false)
							.setMessage(R.string.notSupported)
							.setPositiveButton(getString(R.string.understand), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									prefs.edit().putBoolean("nougatDg", true).commit();
									// Uses the field rather than the callback argument; the field
									// is assigned right after create, before the dialog can be
									// clicked.
									notSupportedDialog.dismiss();
								}
							});
						notSupportedDialog = db.create();
						notSupportedDialog.show();

					}
	        		// Showcases need API 11; sequence two points at the controls that matter once
	        		// the service is on.
	        		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
	        			showSequenceTwo();

					mTracker.send(new HitBuilders.EventBuilder().setCategory("Main Switch").setAction("On").build());

	        		imageView.setColorFilter(android.R.color.transparent);
		        	startService(new Intent(getApplicationContext(), MainService.class));
		        	switchInstant.setVisibility(View.VISIBLE);
		        	linkLayout.setVisibility(View.GONE);
	        	} else { //Disable
                    mTracker.send(new HitBuilders.EventBuilder().setCategory("Main Switch").setAction("Off").build());

		        	toGrayScale(imageView);
		        	stopService(new Intent(getApplicationContext(), MainService.class));
		        	switchInstant.setVisibility(View.GONE);
		        	linkLayout.setVisibility(View.VISIBLE);
	        	}
	        	//Save value
	        	prefs.edit().putBoolean("switch", isChecked).commit();
	        	// Runs after the new state is saved so the background colour matches the switch.
	        	toggleColors();
        	}
		});
        
        link.setOnClickListener(new View.OnClickListener() {
        	@SuppressLint("NewApi")
			@Override
        	public void onClick(View v) {
        		// empty marks clipboards with nothing usable: no clip, a first item without text,
        		// or no text on the legacy clipboard.
        		boolean empty = false;
        		String linkAp = "";
        		// API 11 and later use the content clipboard; older versions fall back to the
        		// text-only clipboard service.
        		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        			if (clipboard.hasPrimaryClip()) {
        				// Non-text clips (e.g. images) have no text
        				CharSequence clipText = clipboard.getPrimaryClip().getItemAt(0).getText();
        				if (clipText != null) {
        					linkAp = clipText.toString();
        				} else {
        					empty = true;
        				}
        			} else {
        				empty = true;
        			}
        		} else {
        			android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					if (clipboard.hasText()) {
						linkAp = clipboard.getText().toString();
					} else {
						empty = true;
					}
        		}
        		
        		if (!empty) {
        			// Only https post links pass, with or without the www prefix, before the
        			// instagram.com/p/ path. An http link or a profile link instead shows
        			// linkError with the copied text quoted.
        			if (linkAp.startsWith("https://instagram.com/p/") || linkAp.startsWith("https://www.instagram.com/p/")) {
        				PasteLinkMode pLink = new PasteLinkMode();
        				// getThumb is an inner class of PasteLinkMode, so it needs an enclosing
        				// instance; this fresh PasteLinkMode holds the results the task fills in.
        				pLink.new getThumb().execute(linkAp);

                        mTracker.send(new HitBuilders.EventBuilder().setCategory("Manual download").setAction("Share link pasted").build());
        			} else {
        				Toast.makeText(getApplicationContext(), getString(R.string.linkError, linkAp), Toast.LENGTH_SHORT).show();
        			}
	        	} else {
	        		Toast.makeText(getApplicationContext(), R.string.linkErrorEmpty, Toast.LENGTH_SHORT).show();
	        	}
        	}
		});
        
        instaBut.setOnClickListener(new View.OnClickListener() {
			
        	@Override
        	public void onClick(final View v) {
                mTracker.send(new HitBuilders.EventBuilder().setCategory("Click").setAction("Open Instagram").build());
        		// Null when Instagram's package is not installed, hence the toast branch.
        		Intent intent = getPackageManager().getLaunchIntentForPackage("com.instagram.android");
        		if (intent != null) {
        			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
        			startActivity(intent);
        		} else {
        			Toast.makeText(getApplicationContext(), R.string.instaNotFound, Toast.LENGTH_LONG).show();
        		}
        	}
		});
        
        settingsBut.setOnClickListener(new View.OnClickListener() {
			
        	@Override
        	public void onClick(View v) {
        		startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
        	}
        });
        
        // The registration service starts only when Play services report success; otherwise
        // checkPlayServices has shown an error dialog or finished the activity.
        if (checkPlayServices()) {
            Intent intent = new Intent(this, RegistrationIntent.class);
            startService(intent);
        }
        
        
        // Until terms are accepted, the service is stopped even if the switch was restored on, and
        // a non-cancellable dialog blocks the screen.
        if (prefs.getBoolean("tos", false) == false) {
        	stopService(new Intent(getApplicationContext(), MainService.class));

        	dialog = new Dialog(this);
        	dialog.setContentView(R.layout.dialog_tos);
        	dialog.setCancelable(false);
        	
        	TextView tosText = dialog.findViewById(R.id.textTos);
        	TextView disagree = dialog.findViewById(R.id.doNotAgree);
        	Button agree = dialog.findViewById(R.id.btnAgree);
        	tosText.setMovementMethod(LinkMovementMethod.getInstance());
        	
        	// The terms string takes two format arguments, the bold button label and an HTML link,
        	// rendered by fromHtml and made clickable by the movement method set above.
        	tosText.setText(Html.fromHtml(
        			getString(R.string.tosText,
        					"<b>" + getString(R.string.tosBtn) + "</b>", 
        					"<a href=\"" + getString(R.string.tosLink) + "\">"
        					+ getString(R.string.tosTerms) + "</a>")));
        	
        	disagree.setOnClickListener(new View.OnClickListener() {
        		
        		@Override
        		public void onClick(View v) {
        			mTracker.send(new HitBuilders.EventBuilder().setCategory("TOS").setAction("Disagreed").build());
        			dialog.dismiss();
					// Declining closes the activity; "tos" stays unset, so the dialog returns on
					// the next launch.
					finish();
        		}
        	});
        	
        	agree.setOnClickListener(new View.OnClickListener() {
        		
        		@Override
        		public void onClick(View v) {
        			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        				showSequenceOne();
                    mTracker.send(new HitBuilders.EventBuilder().setCategory("TOS").setAction("Agreed").build());
        			//Save value
        			prefs.edit().putBoolean("tos", true).commit();
        			dialog.dismiss();
        			// Starts the service only now, because the terms branch stopped it earlier in
        			// onCreate.
        			if (prefs.getBoolean("switch", false))
        				startService(new Intent(getApplicationContext(), MainService.class));
        		}
        	});
        	
        	dialog.show();
        } else {
        	// With terms already accepted, the switch state picks the showcase: sequence two for
        	// the enabled controls, otherwise sequence one for the link button and switch.
        	if (prefs.getBoolean("switch", false)) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					showSequenceTwo();
			}
        	else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				showSequenceOne();
        }
    }

	private boolean adShown = false;
	
    @Override
    protected void onResume() {
    	super.onResume();
    			
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    }
    
    /**
     * Accent background when the main switch is on, gray when it is off.
     */
    private void toggleColors() {
    	instaLayout.setBackgroundColor(switch1.isChecked() ? getResources().getColor(R.color.accentColor) : Color.GRAY);
    }
    
    @SuppressLint("NewApi")
	private void showSequenceOne() {
    	MaterialShowcaseView show1 =  new MaterialShowcaseView.Builder(this)
			    .setContentText(R.string.showcaseLink)
			    .setTarget(link)
			    .setDismissText(R.string.ok)
			    .withRectangleShape()
			    .build();
    	
    	MaterialShowcaseView show2 = new MaterialShowcaseView.Builder(this)
			    .setContentText(R.string.showcaseSwitch)
			    .setTarget(switch1)
			    .setDismissText(R.string.gotit)
			    .build();
    	
    	ShowcaseConfig config = new ShowcaseConfig();
        config.setDelay(500); // half second between each showcase view

        // The sequence ID lets the library record that this sequence was shown, so it is not
        // repeated on later launches.
        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this, "sq1");

        sequence.setConfig(config);

        sequence.addSequenceItem(show1);
        sequence.addSequenceItem(show2);

        sequence.setOnItemDismissedListener(new MaterialShowcaseSequence.OnSequenceItemDismissedListener() {
            @Override
            public void onDismiss(MaterialShowcaseView itemView, int position) {

            }
        });
        mTracker.send(new HitBuilders.EventBuilder().setCategory("HelpShowcase").setAction("#1").build());

        sequence.start();
    }
    
    @SuppressLint("NewApi")
	private void showSequenceTwo() {
    	MaterialShowcaseView show3 =  new MaterialShowcaseView.Builder(this)
        .setContentText(R.string.showcaseInstant)
        .setTarget(switchInstant)
        .setDismissText(R.string.gotit)
        .withRectangleShape()
        .build();
    	
		MaterialShowcaseView show4 =  new MaterialShowcaseView.Builder(this)
        .setContentText(R.string.showcaseInstagram)
        .setTarget(instaBut)
        .setDismissText(R.string.ok)
        .withRectangleShape()
        .build();

		ShowcaseConfig config = new ShowcaseConfig();
		config.setDelay(500); // half second between each showcase view

		MaterialShowcaseSequence sequence2 = new MaterialShowcaseSequence(this, "sq2");

		sequence2.setConfig(config);

		sequence2.addSequenceItem(show3);
		sequence2.addSequenceItem(show4);

		mTracker.send(new HitBuilders.EventBuilder().setCategory("HelpShowcase").setAction("#2").build());
		sequence2.start();
    }
    
    /**
     * Holds what getThumb scrapes from a post page (thumbnail, video URL, media type and a file
     * name), read later by the chained save task.
     */
    private class PasteLinkMode {
    	Bitmap img;
    	String videoLink;
    	String type;
    	String mFileName;
    	
		/**
		 * Runs in three stages: onPreExecute locks the controls and starts a bouncing animation,
		 * doInBackground scrapes the page off the UI thread, and onPostExecute either restores the
		 * UI with an error or starts the cache-and-open step.
		 */
		private class getThumb extends AsyncTask<String, Void, Void> {
			Document doc;
			/**
			 * Doubles as the failure marker; onPostExecute treats "NOTHING" as a failed fetch.
			 */
			String title = "NOTHING";
			Animation animDown, animUp;
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				
				imageView.setColorFilter(android.R.color.transparent);
				progress.setVisibility(View.VISIBLE);
				// Hiding the switch and disabling the link button prevent a toggle or a second
				// paste while this task runs; both are restored on each completion path.
				switch1.setVisibility(View.GONE);
				txtOr.setVisibility(View.GONE);
				link.setEnabled(false);
				animUp = AnimationUtils.loadAnimation(Main.this, R.anim.anim_up);
				animDown = AnimationUtils.loadAnimation(Main.this, R.anim.anim_down);
				// The two listeners chain each other: when up ends, down starts, and when down
				// ends, up starts again, so the image keeps bouncing.
				animUp.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						animDown.setAnimationListener(new Animation.AnimationListener() {
							
							@Override
							public void onAnimationStart(Animation animation) {
								
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
								
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								imageView.startAnimation(animUp);
							}
						});
						imageView.startAnimation(animDown);
					}
				});
				imageView.startAnimation(animUp);
			}

			
			/**
			 * Returns the content attribute of the first element whose property attribute equals
			 * prop; when no tag matches, first() yields null and the call throws, which
			 * doInBackground catches as a failure.
			 */
			private String getMetaContent(String prop) throws Exception {
				return doc.getElementsByAttributeValue("property", prop)
						.first()
						.attr("content");
			}
			@Override
			protected Void doInBackground(String... params) {
				try {
					// Any network or parse error jumps to the catch below.
					doc = Jsoup.connect(params[0]).userAgent("Mozilla").get();
					
					// Keeps the text before " on Instagram". Example: "Ann on Instagram: hello"
					// gives "Ann".
					title = getMetaContent("og:title").split(" on Instagram")[0];
					type = getMetaContent("og:type");
					// Takes the path after the domain and removes its slashes. Example: a link
					// ending in instagram.com/p/AbC12/ gives "pAbC12".
					mFileName = params[0].split("instagram.com/")[1].replace("/", "");
					// Any type other than video is normalised to "picture", and videoLink stays
					// null for pictures.
					if (type.equals("video")) {
						videoLink = getMetaContent("og:video");
					} else {
						type = "picture";
					}
					// Fetched last, so a failure here leaves type and name set but resets title to
					// the failure marker.
					img = Utils.getBitmapFromURL(getMetaContent("og:image"));
				} catch (Exception e) {
					// onPostExecute shows the error for "NOTHING"
					title = "NOTHING";
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				
				// Failure path: undo onPreExecute's changes and report the error; no save screen
				// is opened.
				if (title.equals("NOTHING")) {
					toGrayScale(imageView);
					imageView.setAnimation(null);
					progress.setVisibility(View.GONE);
					switch1.setVisibility(View.VISIBLE);
					txtOr.setVisibility(View.VISIBLE);
					link.setEnabled(true);

					AlertDialog d = new AlertDialog.Builder(Main.this).setMessage(getString(R.string.downloadError)).create();
					d.show();
					return;
				}
				
				// The second task writes the thumbnail to disk off the UI thread, so only a file
				// name travels in the intent, not the bitmap itself.
				new AsyncTask<Void, Void, Void>() {
					String cacheFile = "is8545Cache";
					Intent saveIntent;
					
					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						
						// Extras are built on the UI thread from the fields getThumb set; vlink is
						// null for pictures.
						saveIntent = new Intent(getApplicationContext(), SaveActivity.class);
						saveIntent.putExtra("vlink", videoLink);
						saveIntent.putExtra("fname", mFileName);
						saveIntent.putExtra("type", type);
					}

					@Override
					protected Void doInBackground(Void... params) {
						try {
							ByteArrayOutputStream bytes = new ByteArrayOutputStream();
							// PNG is lossless, so the quality argument 100 does not change the
							// output.
							img.compress(Bitmap.CompressFormat.PNG, 100, bytes);
							// MODE_PRIVATE overwrites an earlier file of the same name, so each
							// paste replaces the previous thumbnail.
							FileOutputStream fo = openFileOutput(cacheFile, Context.MODE_PRIVATE);
							try {
								fo.write(bytes.toByteArray());
							} finally {
								fo.close();
							}
						} catch (Exception e) {
							e.printStackTrace();
							// A null name tells onPostExecute to omit the bmpF extra; SaveActivity
							// still opens.
							cacheFile = null;
						}							
						return null;
					}
					
					@Override
					protected void onPostExecute(Void result) {
						toGrayScale(imageView);
						imageView.setAnimation(null);
						progress.setVisibility(View.GONE);
						switch1.setVisibility(View.VISIBLE);
						txtOr.setVisibility(View.VISIBLE);
						link.setEnabled(true);
						
						if (cacheFile != null)
							saveIntent.putExtra("bmpF", cacheFile);
						startActivity(saveIntent);
					}
				}.execute();
			}
			
		}
    }
          
    @Override
	protected void onStart() {
		super.onStart();
        // Counts this start for the rating library; the call below decides from those counts
        // whether to prompt.
        RateThisApp.onStart(this);
        //If the criteria is satisfied, "Rate this app" dialog will be shown
        RateThisApp.showRateDialogIfNeeded(this);
	}
    
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        // Resolvable errors show the Play services dialog, and others finish the activity; both
        // paths return false.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();
            } else {
                finish();
            }
            return false;
        }
        return true;
    }
    
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		// The first back press shows the toast; a second press while it is still showing
    		// finishes the activity. Every key returns false.
    		if (quitToast.getView().isShown()) {
    			finish();
    			quitToast.cancel();
    		} else {
    			quitToast.show();
    		}
    	}
    	return false;
    }
    
    private void toGrayScale(ImageView img) {
    	ColorMatrix matrix = new ColorMatrix();
        // Saturation 0 maps each colour to its gray luminance.
        matrix.setSaturation(0);

        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        img.setColorFilter(filter);
    }

	/**
	 * Kept in a field so the dialog's own button listener can dismiss it after creation.
	 */
	AlertDialog notSupportedDialog = null;
}
