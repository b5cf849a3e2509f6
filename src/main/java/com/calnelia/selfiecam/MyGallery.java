/*
 * A full-screen gallery that lists the .jpg and .mp4 files in the SelfieCam folder under the
 * public DCIM directory, last name first, and shows one per page in a ViewPager. onCreate builds
 * two translucent button bars in code and wires them to edit, slideshow, map, settings, share,
 * step and delete actions; resetButtonVisibility shows the bars and a CountDownTimer hides them
 * four seconds later. Each page is a MyImageView whose bitmap an AsyncTask decodes off the UI
 * thread, downsampled, rotated by EXIF orientation and marked with a play symbol for videos. Page
 * turns from buttons or the slideshow are fake drags of the pager, stepped by a Handler through a
 * shared counter. listFiles is the single list of bare file names that the adapter, the buttons
 * and the image views all index with the pager's current item.
 */
package com.calnelia.selfiecam;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class MyGallery extends Activity
{
	private ViewPager pager;
	private RelativeLayout layout;
	private LinearLayout linearLayoutTop, linearLayoutBottom;
	private ImageButton share, back, forward, modify, delete, play, viewInMap, conf;
	private PopupMenu popupMenu;
	private LinearLayout.LayoutParams buttonLayoutParams;
	private RelativeLayout.LayoutParams layoutParams;
	private TextView photoCounter;
	/**
	 * A square whose side is a fifth of the screen width, centred on the screen. For example, on a
	 * 1080 x 1920 screen the side is 216 and the square spans 432..648 horizontally and 852..1068
	 * vertically.
	 */
	private RectF playerButtonRect;// rettangolo che delimita play button

	/**
	 * dragStep counts fake-drag steps. slideShowTime is the slideshow period in seconds, kept
	 * between 1 and 10 by the picker. dimButton is the side of every bar button.
	 */
	private int width, height, dragStep, slideShowTime, dimButton, marginBottom, marginTop;
	private DisplayMetrics displayMetrics;
	/**
	 * Bare file names without the folder. Each action joins one with publicFolder and
	 * File.separator to get the path.
	 */
	private ArrayList<String> listFiles;
	private File publicFolder;

	private Handler handler;
	private CountDownTimer countDownTimer;
	private Timer timer;

	/**
	 * Writes the slideshow period to this activity's private preferences under the SLIDESHOW key.
	 */
	private SharedPreferences.Editor editor;
	private static final String SLIDESHOW = "slideshow";


		@Override
		public void onCreate(Bundle savedInstanceState)
		{
				super.onCreate(savedInstanceState);

				// screenBrightness 1f asks for full brightness. The flags field is assigned rather
				// than OR'ed, so FLAG_FULLSCREEN replaces whatever flags the object held.
				WindowManager.LayoutParams attributes = getWindow().getAttributes();
				attributes.screenBrightness = 1f;
				attributes.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN;

				setContentView(R.layout.gallery);

				SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
				editor = sharedPreferences.edit();
				// Defaults to 3 seconds until a value has been saved from the slideshow-time
				// dialog.
				slideShowTime = sharedPreferences.getInt(SLIDESHOW, 3);

				displayMetrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
				width = displayMetrics.widthPixels;
				height = displayMetrics.heightPixels;

				handler = new Handler();
				// The "NO PICTURES" label is added to the centre of the layout when the list is
				// empty, both here and after the last file is deleted.
				TextView mex = new TextView(this);

				final MyAdapter adapter = new MyAdapter();
				pager = (ViewPager) findViewById(R.id.pager);
				layout = (RelativeLayout) findViewById(R.id.layout);
				linearLayoutBottom = new LinearLayout(this);
				linearLayoutBottom.setOrientation(LinearLayout.HORIZONTAL);
				linearLayoutBottom.setBackgroundColor(Color.argb(40, 0, 0, 0));
				linearLayoutTop = new LinearLayout(this);
				linearLayoutTop.setOrientation(LinearLayout.HORIZONTAL);
				linearLayoutTop.setBackgroundColor(Color.argb(40, 0, 0, 0));

				// dimButton is a tenth of the shorter screen side. marginTop splits what the top
				// bar's four buttons leave into three gaps. The bottom bar holds four buttons and
				// a counter three buttons wide, so seven button widths, and its remainder goes
				// into eight margins, two per gap between neighbours. On 1080 x 1920 this gives
				// dimButton 108, marginTop (1080-432)/3 = 216 and marginBottom (1080-756)/8 = 40.
				dimButton = Math.min(width, height) / 10;
				marginTop = (width - dimButton * 4) / 3;
				marginBottom = (width - dimButton * 7) / 8;
				share = new ImageButton(this);
				back = new ImageButton(this);
				photoCounter = new TextView(this);
				forward = new ImageButton(this);
				delete = new ImageButton(this);
				modify = new ImageButton(this);
				play = new ImageButton(this);
				viewInMap = new ImageButton(this);
				conf = new ImageButton(this);
				popupMenu = new PopupMenu(this, conf);
				popupMenu.inflate(R.menu.mymenu);

				share.setBackgroundResource(R.drawable.ic_action_share);
				back.setBackgroundResource(R.drawable.ic_action_back);
				forward.setBackgroundResource(R.drawable.ic_action_forward);
				delete.setBackgroundResource(R.drawable.ic_action_trash);
				modify.setBackgroundResource(R.drawable.gallery_modify);
				play.setBackgroundResource(R.drawable.gallery_play);
				viewInMap.setBackgroundResource(R.drawable.gallery_map);
				conf.setBackgroundResource(R.drawable.gallery_conf);
				// setTextSize(float) takes scaled pixels, so the counter text grows with the
				// button size: 108 gives 27sp.
				photoCounter.setTextSize(dimButton / 4);
				photoCounter.setGravity(Gravity.CENTER);
				photoCounter.setTextColor(Color.WHITE);
				playerButtonRect = new RectF((width - width / 5) / 2, (height - width / 5) / 2, (width - width / 5) / 2 + width / 5, (height - width / 5) / 2 + width / 5);
				layoutParams = new RelativeLayout.LayoutParams(width, dimButton);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				layout.addView(linearLayoutBottom, layoutParams);
				layoutParams = new RelativeLayout.LayoutParams(width, dimButton);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				layout.addView(linearLayoutTop, layoutParams);
				buttonLayoutParams = new LinearLayout.LayoutParams(dimButton, dimButton);
				linearLayoutTop.addView(modify, buttonLayoutParams);

				buttonLayoutParams = new LinearLayout.LayoutParams(dimButton, dimButton);
				buttonLayoutParams.setMargins(marginTop, 0, marginTop, 0);
				linearLayoutTop.addView(play, buttonLayoutParams);
				buttonLayoutParams = new LinearLayout.LayoutParams(dimButton, dimButton);
				linearLayoutTop.addView(viewInMap, buttonLayoutParams);
				buttonLayoutParams = new LinearLayout.LayoutParams(dimButton, dimButton);
				buttonLayoutParams.setMargins(marginTop, 0, 0, 0);
				linearLayoutTop.addView(conf, buttonLayoutParams);

				buttonLayoutParams = new LinearLayout.LayoutParams(dimButton, dimButton);
				buttonLayoutParams.setMargins(0, 0, marginBottom, 0);
				linearLayoutBottom.addView(share, buttonLayoutParams);
				buttonLayoutParams = new LinearLayout.LayoutParams(dimButton, dimButton);
				buttonLayoutParams.setMargins(marginBottom, 0, marginBottom, 0);
				linearLayoutBottom.addView(back, buttonLayoutParams);
				buttonLayoutParams = new LinearLayout.LayoutParams(dimButton * 3, dimButton);
				buttonLayoutParams.setMargins(marginBottom, 0, marginBottom, 0);
				linearLayoutBottom.addView(photoCounter, buttonLayoutParams);
				buttonLayoutParams = new LinearLayout.LayoutParams(dimButton, dimButton);
				buttonLayoutParams.setMargins(marginBottom, 0, marginBottom, 0);
				linearLayoutBottom.addView(forward, buttonLayoutParams);
				buttonLayoutParams = new LinearLayout.LayoutParams(dimButton, dimButton);
				buttonLayoutParams.setMargins(marginBottom, 0, 0, 0);
				linearLayoutBottom.addView(delete, buttonLayoutParams);

				// The pager opens on item 0, where stepping back is impossible.
				back.setVisibility(View.INVISIBLE);
				mex.setText("NO PICTURES");
				mex.setGravity(Gravity.CENTER);
				mex.setTextSize(Math.min(width, height) / 32);
				final RelativeLayout.LayoutParams mexParams = new RelativeLayout.LayoutParams(width, width / 8);
				mexParams.addRule(RelativeLayout.CENTER_IN_PARENT);

				// Fires once, four seconds after start; onTick does nothing. Nothing starts it
				// here, so the bars stay up until the first call to resetButtonVisibility.
				countDownTimer = new CountDownTimer(4000, 4000)
				{
						@Override
						public void onTick(long millisUntilFinished)
						{
						}

						@Override
						public void onFinish()
						{
								linearLayoutTop.setVisibility(View.INVISIBLE);
								linearLayoutBottom.setVisibility(View.INVISIBLE);
						}
				};

				// creo la directory dove vanno le foto se non esiste
				publicFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "SelfieCam");
				// mkdir creates only the last level of the path, and its result is not checked.
				if (!publicFolder.exists())
						publicFolder.mkdir();
				// mi creo la lista dei jpg e mp4
				FilenameFilter filter = new FilenameFilter()
				{
						@Override
						public boolean accept(File dir, String filename)
						{
								// The suffix test is case-insensitive, so "A.JPG" is listed too.
								return ((filename.toLowerCase().endsWith(".jpg")) || (filename.toLowerCase().endsWith(".mp4")));
						}
				};
				listFiles = new ArrayList<>();
				// File.list returns null when the folder cannot be listed; in that case listFiles
				// stays empty. Otherwise the folder is listed a second time inside the block.
				if ((publicFolder.list(filter)) != null)
				{
						String[] fileNames = publicFolder.list(filter);
						// An ascending sort walked backwards gives descending name order: a.jpg,
						// b.mp4, c.jpg become c.jpg, b.mp4, a.jpg.
						Arrays.sort(fileNames);
						for (int i = fileNames.length - 1; i >= 0; i--)// loop sull'array inverso
								listFiles.add(fileNames[i]);// add del nome del file

						// An empty folder disables the pager, shows the centred label and hides
						// the bottom bar; the top bar stays.
						if (listFiles.size() == 0)
						{
								pager.setEnabled(false);
								layout.addView(mex, mexParams);
								linearLayoutBottom.setVisibility(View.INVISIBLE);
						}
				}

				pager.setAdapter(adapter);
				pager.setPageTransformer(true, new ZoomOutPageTransformer());
				pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
				{
						@Override
						public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
						{
						}

						@Override
						public void onPageSelected(int position)
						{
								// Hides back on the first page and forward on the last, so the
								// arrows offer only moves that exist.
								if (position == 0)
										back.setVisibility(View.INVISIBLE);
								else
										back.setVisibility(View.VISIBLE);

								if (position == adapter.getCount() - 1)
										forward.setVisibility(View.INVISIBLE);
								else
										forward.setVisibility(View.VISIBLE);
						}

						@Override
						public void onPageScrollStateChanged(int state)
						{
						}
				});

				modify.setOnClickListener(new View.OnClickListener()
				{
						@Override
						public void onClick(View v)
						{
								// Without files there is no current item to index.
								if (listFiles.size() == 0)
										return;
								resetButtonVisibility();
								Intent editIntent = new Intent(Intent.ACTION_EDIT);
								// The file shown on the current page, resolved the same way by
								// every action here.
								Uri myUri = Uri.fromFile(new File(publicFolder.getAbsolutePath() + File.separator + listFiles.get(pager.getCurrentItem())));
								editIntent.setDataAndType(myUri, "image/jpeg");
								// EXTRA_OUTPUT names the same file as the output of the edit.
								editIntent.putExtra(MediaStore.EXTRA_OUTPUT, myUri);
								startActivity(editIntent);
						}
				});

				play.setOnClickListener(new View.OnClickListener()
				{
						@Override
						public void onClick(View v)
						{
								linearLayoutTop.setVisibility(View.INVISIBLE);
								linearLayoutBottom.setVisibility(View.INVISIBLE);
								// Each press creates a new Timer. The first step runs after 100
								// ms, then one step every slideShowTime seconds, using the period
								// read at the time of the press. Timer tasks run on a background
								// thread, so the pager is moved through runOnUiThread. The
								// slideshow stops on a touch of an image (onDown) or in onDestroy.
								timer = new Timer();
								timer.scheduleAtFixedRate(new TimerTask()
								{
										@Override
										public void run()
										{
												runOnUiThread(new Runnable()
												{
														@Override
														public void run()
														{
																// Steps 20 ms apart, so one slide takes about 400 ms
																// plus scheduling delay, slower than the 10 ms used
																// by the arrow buttons.
																slideShowAhead(20);
														}
												});
										}
								}, 100, slideShowTime * 1000);
						}
				});

				viewInMap.setOnClickListener(new View.OnClickListener()
				{
						@Override
						public void onClick(View v)
						{
								if (listFiles.size() == 0)
										return;
								File photoFile = new File(publicFolder.getAbsolutePath() + File.separator + listFiles.get(pager.getCurrentItem()));
								// The ExifInterface constructor throws IOException for an
								// unreadable file. exifInterface then stays null and the toast
								// below is shown.
								ExifInterface exifInterface = null;
								try
								{
										exifInterface = new ExifInterface(photoFile.getAbsolutePath());
								}
								catch (IOException e)
								{
										e.printStackTrace();
								}
								String geo_y = null, geo_x = null;
								double latitude = 0, longitude = 0;
								if (exifInterface != null)
								{
										geo_y = exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
										geo_x = exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
								}
								if (geo_y != null && geo_x != null)
								{
										// The character class splits on '/' and ','. The three
										// rationals are degrees, minutes and seconds:
										// "45/1,30/1,0/1" gives 45.5, negated for S or W.
										String[] num_geo_y = geo_y.split("[//,]");
										latitude = degrees(num_geo_y);
										if ("S".equals(exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF)))
												latitude = -latitude;
										String[] num_geo_x = geo_x.split("[//,]");
										longitude = degrees(num_geo_x);
										if ("W".equals(exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF)))
												longitude = -longitude;
										// Builds a geo URI that searches for the coordinates with
										// the label "here". For example, latitude 45.5 and
										// longitude -73.25 give "geo:0,0?q=45.5,-73.25(here)".
										Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + String.valueOf(latitude) + "," + String.valueOf(longitude) + "(here)"));
										startActivity(mapIntent);
								}
								else
										Toast.makeText(getApplicationContext(), "Tag GPS not present", Toast.LENGTH_SHORT).show();
						}
				});

				final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
				final NumberPicker numberPicker = new NumberPicker(this);
				// The slideshow period is limited to 1..10 seconds and starts at the saved value.
				numberPicker.setMaxValue(10);
				numberPicker.setMinValue(1);
				numberPicker.setValue(slideShowTime);
				final AlertDialog slideTime = alertDialog.setTitle("Slideshow time").setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
								// commit writes the value synchronously. A slideshow that is
								// already running keeps its old period; the new one applies on the
								// next play press.
								slideShowTime = numberPicker.getValue();
								editor.putInt(SLIDESHOW, slideShowTime);
								editor.commit();
								dialog.dismiss();
						}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
				{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
								dialog.dismiss();
						}
				}).setView(numberPicker).create();

				// alert dialog i dettagli della foto
				final AlertDialog detail = new AlertDialog.Builder(this).setTitle("Details:").setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
								dialog.dismiss();
						}
				}).create();
				// One text view per detail line, stacked vertically inside 20 px padding.
				LinearLayout linear = new LinearLayout(this);
				linear.setOrientation(LinearLayout.VERTICAL);
				linear.setPadding(20, 20, 20, 20);
				final TextView detail1 = new TextView(this);
				final TextView detail2 = new TextView(this);
				final TextView detail3 = new TextView(this);
				final TextView detail4 = new TextView(this);
				final TextView detail5 = new TextView(this);
				final TextView detail6 = new TextView(this);
				final TextView detail7 = new TextView(this);
				final TextView detail8 = new TextView(this);
				linear.addView(detail1);
				linear.addView(detail2);
				linear.addView(detail3);
				linear.addView(detail4);
				linear.addView(detail5);
				linear.addView(detail6);
				linear.addView(detail7);
				linear.addView(detail8);

				popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
				{
						@Override
						public boolean onMenuItemClick(MenuItem item)
						{
								switch (item.getItemId())
								{
										case R.id.detail:
												// apro il dialog dei dettagli
												if (listFiles.size() == 0)
														break;
												ExifInterface exifInterface = null;
												File photoFile = new File(publicFolder.getAbsolutePath() + File.separator + listFiles.get(pager.getCurrentItem()));
												try
												{
														exifInterface = new ExifInterface(photoFile.getAbsolutePath());
												}
												catch (IOException e)
												{
														e.printStackTrace();
												}
												if (exifInterface == null)
														break;
												// getAttribute returns null for an absent tag, and
												// string concatenation then prints "null", for
												// example "ISO: null".
												detail1.setText("Manufacturer: " + exifInterface.getAttribute(ExifInterface.TAG_MAKE));
												detail2.setText("Model: " + exifInterface.getAttribute(ExifInterface.TAG_MODEL));
												detail3.setText("Time: " + exifInterface.getAttribute(ExifInterface.TAG_DATETIME));
												detail4.setText("Size: " + exifInterface.getAttribute(ExifInterface.TAG_IMAGE_WIDTH) + " x " + exifInterface.getAttribute(ExifInterface.TAG_IMAGE_LENGTH));
												detail5.setText("Aperture: " + exifInterface.getAttribute(ExifInterface.TAG_F_NUMBER) + "f");
												detail6.setText("Exposure time: " + exifInterface.getAttribute(ExifInterface.TAG_EXPOSURE_TIME) + "s");
												detail7.setText("ISO: " + exifInterface.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS));
												// Integer division by 1000, so 1,499 bytes shows as
												// "1 Kb" and 999 bytes as "0 Kb".
												detail8.setText("File dimension: " + String.valueOf(photoFile.length() / 1000) + " Kb");
												detail.setView(linear);
												detail.show();
												break;
										case R.id.time:
												slideTime.show();
												break;
								}
								// Returning false leaves the menu click marked as unhandled, but
								// both actions have already run.
								return false;
						}
				});

				conf.setOnClickListener(new View.OnClickListener()
				{
						@Override
						public void onClick(View v)
						{
								popupMenu.show();
						}
				});

				share.setOnClickListener(new View.OnClickListener()
				{
						@Override
						public void onClick(View v)
						{
								resetButtonVisibility();
								// The current file goes out both as the intent data and as
								// EXTRA_STREAM, and the chooser lets the user pick the receiving
								// app.
								Uri sdCard = Uri.fromFile(new File(publicFolder.getAbsolutePath() + File.separator + listFiles.get(pager.getCurrentItem())));
								Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setDataAndType(sdCard, "image/jpeg");
								shareIntent.putExtra(Intent.EXTRA_STREAM, sdCard);
								Intent chooser = Intent.createChooser(shareIntent, "share with :");
								startActivity(chooser);
						}
				});

				back.setOnClickListener(new View.OnClickListener()
				{
						@Override
						public void onClick(View v)
						{
								resetButtonVisibility();
								if (!pager.isFakeDragging())
								{
										slideShowReverse(10);
										// These checks run right after the drag is scheduled and
										// before any step has moved the pager, so getCurrentItem
										// still returns the page shown before the press.
										if (pager.getCurrentItem() == 0)
												back.setVisibility(View.INVISIBLE);
										if (pager.getCurrentItem() < adapter.getCount() - 1)
												forward.setVisibility(View.VISIBLE);
								}
						}
				});

				back.setOnLongClickListener(new View.OnLongClickListener()
				{
						@Override
						public boolean onLongClick(View v)
						{
								v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
								// Jumps to the first page with a smooth scroll. Returning false
								// leaves the long press unhandled, so releasing the button can
								// also deliver a normal click.
								pager.setCurrentItem(0, true);
								return false;
						}
				});

				forward.setOnClickListener(new View.OnClickListener()
				{
						@Override
						public void onClick(View v)
						{
								resetButtonVisibility();
								if (!pager.isFakeDragging())
								{
										slideShowAhead(10);
										if (pager.getCurrentItem() == adapter.getCount() - 1)
												forward.setVisibility(View.INVISIBLE);
										if (pager.getCurrentItem() > 0)
												back.setVisibility(View.VISIBLE);
								}
						}
				});

				forward.setOnLongClickListener(new View.OnLongClickListener()
				{
						@Override
						public boolean onLongClick(View v)
						{
								v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
								// Jumps to the last page the same way, and may also be followed by
								// a click on release.
								pager.setCurrentItem(adapter.getCount() - 1, true);
								return false;
						}
				});

				delete.setOnClickListener(new View.OnClickListener()
				{
						@Override
						public void onClick(View v)
						{
								resetButtonVisibility();
								new AlertDialog.Builder(v.getContext()).setTitle("Delete File").setMessage("Confirm deleting?").setPositiveButton("OK", new DialogInterface.OnClickListener()
								{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
												// Deletes the file from disk, removes its name at
												// the current index and notifies the adapter.
												// getItemPosition then returns POSITION_NONE for the
												// removed name and new indexes for the rest, so the
												// pager drops only that page.
												if (listFiles.size() > 0)
												{
														File file = new File(publicFolder.getAbsolutePath() + File.separator + listFiles.get(pager.getCurrentItem()));
														file.delete();
														listFiles.remove(pager.getCurrentItem());
														adapter.notifyDataSetChanged();

														// Removing the last file produces the same empty
														// state that onCreate sets up.
														if (listFiles.size() == 0)
														{
																pager.setEnabled(false);
																layout.addView(mex, mexParams);
																linearLayoutBottom.setVisibility(View.INVISIBLE);
														}
												}
										}
								}).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
								{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
												dialog.dismiss();
										}
								}).show();
						}
				});
		}

		// ****************** Slide Show **********************
		private void slideShowAhead(final int interval)
		{
				// Turns one page forward: a fake drag is started if none is running, then every
				// interval ms one step moves the pager left by a twentieth of the screen width.
				// Twenty steps cover the full width; at 1080 px that is 20 x 54 = 1080. Negative
				// offsets move toward the next page.
				if (!pager.isFakeDragging())
						pager.beginFakeDrag();
				handler.postDelayed(new Runnable()
				{
						@Override
						public void run()
						{
								// dragStep is one counter shared by slideShowAhead and
								// slideShowReverse. Each run drags on the calls where dragStep is 1
								// to 20, then ends the drag and resets dragStep to 0 on the 21st.
								// Only one of the two animations may be in progress, or they would
								// consume each other's steps. The click handlers check
								// isFakeDragging before starting one.
								dragStep++;
								if (dragStep <= 20)
								{
										// fakeDragBy needs an active fake drag, so the step is
										// skipped if the drag has already ended.
										if (pager.isFakeDragging())
												pager.fakeDragBy(-displayMetrics.widthPixels / 20);
										slideShowAhead(interval);
								}
								else
								{
										dragStep = 0;
										pager.endFakeDrag();
								}
						}
				}, interval);
		}

		/**
		 * Mirror of slideShowAhead: positive offsets drag toward the previous page, with the same
		 * twenty steps through the shared dragStep. Here fakeDragBy is called without checking
		 * isFakeDragging.
		 */
		private void slideShowReverse(final int interval)
		{
				if (!pager.isFakeDragging())
						pager.beginFakeDrag();
				handler.postDelayed(new Runnable()
				{
						@Override
						public void run()
						{
								dragStep++;
								if (dragStep <= 20)
								{
										pager.fakeDragBy(displayMetrics.widthPixels / 20);
										slideShowReverse(interval);
								}
								else
								{
										dragStep = 0;
										pager.endFakeDrag();
								}
						}
				}, interval);
		}

		/**
		 * Pages are keyed by file name. instantiateItem returns the name and tags the view with
		 * it, isViewFromObject matches tag to key, and destroyItem finds the view by that tag.
		 * Because the key is the name and not the index, getItemPosition can find a page's new
		 * index after a deletion.
		 */
		public class MyAdapter extends PagerAdapter
		{
				/*
				Crea le View all'interno del viewPager
				 */
				@Override
				public Object instantiateItem(ViewGroup container, int position)
				{
						// The view is added to the pager before its bitmap exists. It stays blank
						// until ImageDecode's onPostExecute sets the image.
						MyImageView imageView = new MyImageView(getApplicationContext());
						//faccio partire l'AsyncTask
						new ImageDecode(publicFolder.getAbsolutePath() + File.separator + listFiles.get(position), imageView).execute();
						imageView.setTag(listFiles.get(position));
						container.addView(imageView);
						return listFiles.get(position);
				}

				/*
				Ritorna la posizione dell'elemento nella lista dei file, oppure POSITION_NONE se il file è stato rimosso
				 */
				@Override
				public int getItemPosition(Object object)
				{
						String fileName = (String) object;
						// Names come from one directory listing, so each appears once. For
						// example, after deleting index 1 from [c, b, a], "a" moves from 2 to 1
						// and "b" gets POSITION_NONE.
						if (listFiles.contains(fileName))
								return listFiles.indexOf(fileName);
						else
								return POSITION_NONE;
				}

				@Override
				public int getCount()
				{
						return listFiles.size();
				}

				@Override
				public boolean isViewFromObject(View view, Object object)
				{
						return view.getTag().equals(object);
				}

				@Override
				public void setPrimaryItem(ViewGroup container, int position, Object object)
				{
						super.setPrimaryItem(container, position, object);
						// The counter is 1-based: position 0 of twelve files shows "1/12". It is
						// refreshed whenever the pager sets a primary item, including after a
						// deletion changes getCount.
						photoCounter.setText(String.valueOf(position + 1) + "/" + String.valueOf(getCount()));
				}

				@Override
				public void destroyItem(ViewGroup container, int position, Object object)
				{
						// findViewWithTag compares tags with equals, so the name key finds the
						// view that instantiateItem tagged.
						container.removeView(container.findViewWithTag(object));
				}

				/**
				 * Reads the EXIF data in the constructor on the UI thread, decodes in
				 * doInBackground, then sets the rotation and the bitmap on the view in
				 * onPostExecute back on the UI thread.
				 */
				public class ImageDecode extends AsyncTask<Void, Void, Bitmap>
				{
						private String file;
						private MyImageView imageView;
						private ExifInterface exifInterface;

						public ImageDecode(String file, MyImageView imageView)
						{
								this.file = file;
								this.imageView = imageView;
								exifInterface = null;
								try
								{
										// A failed read leaves exifInterface null, and
										// onPostExecute then treats the orientation as unknown.
										exifInterface = new ExifInterface(file);
								}
								catch (IOException e1)
								{
										e1.printStackTrace();
								}
						}

						//in questo metodo avviene il decoding del BitMap
						@Override
						protected Bitmap doInBackground(Void... voids)
						{
								Bitmap bitmap = null;

								// se è un video disegno il bitmap relativo al primo frame con il cerchietto con la freccia
								if (file.endsWith(".mp4") && (new File(file).length()) > 0)
								{
										MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
										mediaMetadataRetriever.setDataSource(file);
										if (mediaMetadataRetriever.getFrameAtTime() != null)
										{
												bitmap = mediaMetadataRetriever.getFrameAtTime();
												// The circle's radius is a tenth of the frame width.
												// The triangle spans from x to centerX + y, between
												// centerY ± y. For a 1920 x 1080 frame: radius 192,
												// y 96, x about 892.1, giving points (892.1, 444),
												// (1056, 540) and (892.1, 636).
												float centerX = (float) bitmap.getWidth() / 2;
												float centerY = (float) bitmap.getHeight() / 2;
												float radius = (float) bitmap.getWidth() / 10;
												float x = centerX - radius / 1.414f / 2;
												float y = radius / 2;
												Canvas canvas = new Canvas(bitmap);
												Paint paint = new Paint();
												Path path = new Path();
												path.setLastPoint(x, centerY - y);
												path.lineTo(centerX + y, centerY);
												path.lineTo(x, centerY + y);
												path.close();
												paint.setAntiAlias(true);
												// The stroke is a tenth of the radius, 19.2 px in
												// the example above. The circle is drawn as an
												// outline, and the triangle is filled.
												paint.setStrokeWidth(radius / 10f);
												paint.setColor(Color.WHITE);
												paint.setStyle(Paint.Style.STROKE);
												canvas.drawCircle(centerX, centerY, radius, paint);
												paint.setStyle(Paint.Style.FILL_AND_STROKE);
												canvas.drawPath(path, paint);
												return bitmap;
										}
								}
								else if ((new File(file).length()) == 0)
								{
										// se il file è vuoto disegno un bitmap bianco
										bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
										Canvas c = new Canvas(bitmap);
										c.drawColor(Color.WHITE);
										return bitmap;
								}

								//con questo metodo ricavo le dimensioni del file e riduco la dimensione del bitmap
								BitmapFactory.Options options = new BitmapFactory.Options();
								// The first decode reads only the dimensions. The sample size then
								// doubles while half the image width still exceeds width times the
								// factor. For example, an image 4000 wide on a 1080 screen: 2000 >
								// 1080 gives 2, then 2000 > 2160 fails, so the image decodes at
								// about 2000 wide. An unreadable file reports outWidth -1, and the
								// factor stays 1.
								options.inJustDecodeBounds = true;
								BitmapFactory.decodeFile(file, options);
								int scaleFactor = 1;
								while (options.outWidth / 2 > width * scaleFactor)
										scaleFactor *= 2;
								options.inJustDecodeBounds = false;
								options.inSampleSize = scaleFactor;
								// decodeFile returns null when the data cannot be decoded.
								bitmap = BitmapFactory.decodeFile(file, options);
								options.inBitmap = bitmap;
								return bitmap;
						}

						// questo è il thread principale, posso disegnare il bitmap
						@Override
						protected void onPostExecute(Bitmap result)
						{
								super.onPostExecute(result);
								// EXIF orientation 1, 3, 6 and 8 map to 0, 180, 90 and 270
								// degrees. Other values, and the default of 90 used when the tag
								// is absent or the EXIF could not be read, match no case, so rot
								// keeps its initial 0.
								switch (exifInterface == null ? 90 : exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 90))
								{
										case 1:
												imageView.rot = 0;
												break;
										case 3:
												imageView.rot = 180;
												break;
										case 6:
												imageView.rot = 90;
												break;
										case 8:
												imageView.rot = 270;
								}
								// A file that did not decode leaves the page blank.
								if (result != null)
										imageView.setImageBitmap(result);
						}
				}
		}

		/**
		 * Runs when the activity handles a configuration change itself instead of being recreated.
		 * The bars are laid out again with the same formulas as in onCreate, now from refreshed
		 * displayMetrics. The width and height fields keep their onCreate values. For example, a
		 * 1920 px wide landscape screen with dimButton 108 gives marginTop 496 and marginBottom
		 * (1920-756)/8 = 145 in integer arithmetic.
		 */
		@Override
		public void onConfigurationChanged(Configuration newConfig)
		{
				super.onConfigurationChanged(newConfig);
				// dimButton stays as computed in onCreate. Only the play square, the margins and
				// the bar widths follow the new screen.
				getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
				playerButtonRect = new RectF((displayMetrics.widthPixels - displayMetrics.widthPixels / 5) / 2, (displayMetrics.heightPixels - displayMetrics.widthPixels / 5) / 2, (displayMetrics.widthPixels - displayMetrics.widthPixels / 5) / 2 + displayMetrics.widthPixels / 5, (displayMetrics.heightPixels - displayMetrics.widthPixels / 5) / 2 + displayMetrics.widthPixels / 5);
				marginBottom = (displayMetrics.widthPixels - dimButton * 7) / 8;
				marginTop = (displayMetrics.widthPixels - dimButton * 4) / 3;
				layoutParams = new RelativeLayout.LayoutParams(displayMetrics.widthPixels, dimButton);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				linearLayoutTop.setLayoutParams(layoutParams);
				buttonLayoutParams = new LinearLayout.LayoutParams(dimButton, dimButton);
				modify.setLayoutParams(buttonLayoutParams);
				buttonLayoutParams = new LinearLayout.LayoutParams(dimButton, dimButton);
				buttonLayoutParams.setMargins(marginTop, 0, marginTop, 0);
				play.setLayoutParams(buttonLayoutParams);
				buttonLayoutParams = new LinearLayout.LayoutParams(dimButton, dimButton);
				viewInMap.setLayoutParams(buttonLayoutParams);
				buttonLayoutParams = new LinearLayout.LayoutParams(dimButton, dimButton);
				buttonLayoutParams.setMargins(marginTop, 0, 0, 0);
				conf.setLayoutParams(buttonLayoutParams);

				layoutParams = new RelativeLayout.LayoutParams(displayMetrics.widthPixels, dimButton);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				linearLayoutBottom.setLayoutParams(layoutParams);
				buttonLayoutParams = new LinearLayout.LayoutParams(dimButton, dimButton);
				buttonLayoutParams.setMargins(0, 0, marginBottom, 0);
				share.setLayoutParams(buttonLayoutParams);
				buttonLayoutParams = new LinearLayout.LayoutParams(dimButton, dimButton);
				buttonLayoutParams.setMargins(marginBottom, 0, marginBottom, 0);
				back.setLayoutParams(buttonLayoutParams);
				buttonLayoutParams = new LinearLayout.LayoutParams(dimButton * 3, dimButton);
				buttonLayoutParams.setMargins(marginBottom, 0, marginBottom, 0);
				photoCounter.setLayoutParams(buttonLayoutParams);
				buttonLayoutParams = new LinearLayout.LayoutParams(dimButton, dimButton);
				buttonLayoutParams.setMargins(marginBottom, 0, marginBottom, 0);
				forward.setLayoutParams(buttonLayoutParams);
				buttonLayoutParams = new LinearLayout.LayoutParams(dimButton, dimButton);
				buttonLayoutParams.setMargins(marginBottom, 0, 0, 0);
				delete.setLayoutParams(buttonLayoutParams);
		}

		@Override
		protected void onDestroy()
		{
				super.onDestroy();
				// A running slideshow stops with the gallery.
				if (timer != null)
						timer.cancel();
		}

		// Degrees, minutes and seconds, each a rational given as numerator and denominator.
		private static double degrees(String[] rationals)
		{
				// Expects at least six parts, three numerator/denominator pairs, or indexing
				// fails. For example, "40/1,26/1,4632/100" gives 40 + 26/60 + 46.32/3600 ≈
				// 40.4462. A zero denominator yields Infinity or NaN, since this is double
				// division.
				return Double.parseDouble(rationals[0]) / Double.parseDouble(rationals[1]) + Double.parseDouble(rationals[2]) / Double.parseDouble(rationals[3]) / 60 + Double.parseDouble(rationals[4]) / Double.parseDouble(rationals[5]) / 3600;
		}

		/**
		 * Cancelling before starting makes every call restart the full four seconds, so the bars
		 * hide only after four seconds without a button press or a touch on an image.
		 */
		private void resetButtonVisibility()
		{
				linearLayoutTop.setVisibility(View.VISIBLE);
				linearLayoutBottom.setVisibility(View.VISIBLE);
				countDownTimer.cancel();
				countDownTimer.start();
		}

		/**
		 * Draws its bitmap itself: src is the whole bitmap and dst is the screen rectangle it is
		 * drawn into. setImageBitmap fits dst to the screen. A pinch resizes dst around the focus
		 * point, and a scroll moves it within the screen bounds. Both gestures are ignored on
		 * video pages.
		 */
		class MyImageView extends ImageView
		{
				private RectF dst;
				private Rect src;
				/**
				 * currFocusX and currFocusY are the pinch focus as fractions of the image size.
				 * offset is the gap that centres the fitted image along its shorter screen axis.
				 */
				private float dstX, dstY, dstWidth, dstHeight, currFocusX, currFocusY, dst2X, dst2Y, offset;
				private int bitmapWidth, bitmapHeight;
				private Bitmap bitmap;
				/**
				 * Set by ImageDecode before setImageBitmap. The bitmap is rotated clockwise by
				 * this many degrees.
				 */
				public float rot = 0;
				private boolean isaVideo;

				MyImageView(Context context)
				{
						super(context);
				}

				@Override
				protected void onDraw(Canvas canvas)
				{
						// super.onDraw is not called, so only this bitmap is drawn, never the
						// ImageView's own drawable.
						if (bitmap != null)
								canvas.drawBitmap(bitmap, src, dst, null);
				}

				private ScaleGestureDetector scaleGestureDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.OnScaleGestureListener()
				{
						@Override
						public boolean onScale(ScaleGestureDetector detector)
						{
								// Each callback multiplies the current size. In portrait the width
								// cannot drop below the screen width, and in landscape the height
								// cannot drop below the screen height; the other side follows the
								// aspect ratio. For example, on 1080 x 1920 with a 1080 x 1440
								// image, a 0.8 pinch gives 864 wide, which is reset to 1080 x
								// 1440.
								dstWidth = dst.width() * detector.getScaleFactor();
								dstHeight = dst.height() * detector.getScaleFactor();

								// non scendo sotto la dimensione normale fissa
								if (displayMetrics.widthPixels < displayMetrics.heightPixels)
								{
										if (dstWidth < displayMetrics.widthPixels)
										{
												dstWidth = displayMetrics.widthPixels;
												dstHeight = (displayMetrics.widthPixels * bitmapHeight) / bitmapWidth;
										}
								}
								else
								{
										if (dstHeight < displayMetrics.heightPixels)
										{
												dstWidth = (displayMetrics.heightPixels * bitmapWidth) / bitmapHeight;
												dstHeight = displayMetrics.heightPixels;
										}
								}

								// trasla la figura quando zoomo
								dstX = dst.left - (dstWidth - dst.width()) * (currFocusX);
								dstY = dst.top - (dstHeight - dst.height()) * (currFocusY);
								dst.set(dstX, dstY, dstX + dstWidth, dstY + dstHeight);
								invalidate();
								return true;
						}

						@Override
						public boolean onScaleBegin(ScaleGestureDetector detector)
						{
								if (isaVideo)
										return false;

								// dstWidth and dstHeight stay 0 until the first onScale, so the
								// first pinch uses the screen fraction. Later pinches add the part
								// scrolled off the left or top edge: with left -200, width 2000
								// and focusX 540, the fraction is 740/2000 = 0.37.
								if (dstWidth < displayMetrics.widthPixels)
										currFocusX = detector.getFocusX() / displayMetrics.widthPixels;
								else
										currFocusX = (detector.getFocusX() + Math.abs(dst.left)) / dst.width();

								if (dstHeight < displayMetrics.heightPixels)
										currFocusY = detector.getFocusY() / displayMetrics.heightPixels;
								else
										currFocusY = (detector.getFocusY() + Math.abs(dst.top)) / dst.height();

								return true;
						}

						@Override
						public void onScaleEnd(ScaleGestureDetector detector)
						{
						}
				});

				private GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener()
				{
						@Override
						public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
						{
								// Pans only when the image overflows the screen along its main
								// axis: width in portrait, height in landscape. Otherwise the
								// scroll is left unhandled.
								if (!isaVideo && paragon(displayMetrics.widthPixels < displayMetrics.heightPixels))
								{
										dst2X = dst.left - distanceX;
										dst2Y = dst.top - distanceY;

										if (displayMetrics.widthPixels < displayMetrics.heightPixels)
										{
												// The left edge is clamped between screen width
												// minus image width and 0, so no gap opens at either
												// side. For example, a 1620 px image on a 1080 px
												// screen allows left between -540 and 0. An image
												// shorter than the screen is centred on the cross
												// axis.
												dst2X = Math.max(displayMetrics.widthPixels - dst.width(), Math.min(dst2X, 0));
												if (dst.height() < displayMetrics.heightPixels)
												{
														//allineo verticalmente al centro
														dst2Y = (displayMetrics.heightPixels - dst.height()) / 2;
												}
												else
														dst2Y = Math.max(displayMetrics.heightPixels - dst.height(), Math.min(dst2Y, 0));
										}
										else
										{
												dst2Y = Math.max(displayMetrics.heightPixels - dst.height(), Math.min(dst2Y, 0));
												if (dst.width() < displayMetrics.widthPixels)
												{
														dst2X = (displayMetrics.widthPixels - dst.width()) / 2;
												}
												else
														dst2X = Math.max(displayMetrics.widthPixels - dst.width(), Math.min(dst2X, 0));
										}

										dst.set(dst2X, dst2Y, dst2X + dst.width(), dst2Y + dst.height());
										invalidate();
										return true;
								}

								return false;
						}

						@Override
						public boolean onDown(MotionEvent e)
						{
								// Any touch on an image shows the bars again. Unless a page drag
								// is running, it also stops the slideshow timer and recomputes the
								// centring gap.
								resetButtonVisibility();
								if (!pager.isFakeDragging())
								{
										if (timer != null)
										{
												timer.cancel();
												timer = null;
										}
										if (displayMetrics.widthPixels < displayMetrics.heightPixels)
												offset = (displayMetrics.heightPixels - ((displayMetrics.widthPixels * bitmapHeight) / bitmapWidth)) / 2;
										else
												offset = (displayMetrics.widthPixels - ((displayMetrics.heightPixels * bitmapWidth) / bitmapHeight)) / 2;
								}
								return true;
						}

						@Override
						public boolean onDoubleTap(MotionEvent e)
						{
								return super.onDoubleTap(e);
						}

						@Override
						public boolean onSingleTapUp(MotionEvent e)
						{
								// On video pages, a tap inside the centred play square opens a
								// viewer for the file as video/mp4. Taps elsewhere are consumed
								// and do nothing.
								if (isaVideo && playerButtonRect.contains(e.getX(), e.getY()))
								{
										//faccio partire il player multimediale se hai cliccato sul cerchietto
										Uri sdCard = Uri.fromFile(new File(publicFolder.getAbsolutePath() + File.separator + listFiles.get(pager.getCurrentItem())));
										Intent playerIntent = new Intent(Intent.ACTION_VIEW);
										playerIntent.setDataAndType(sdCard, "video/mp4");
										playerIntent.putExtra(Intent.EXTRA_STREAM, sdCard);
										startActivity(playerIntent);
								}
								return true;
						}
				});

				@Override
				public boolean onTouchEvent(MotionEvent event)
				{
						if (bitmap != null)
						{
								// When a touch starts on an image that overflows the screen, the
								// pager is asked not to intercept, so the drag pans the image
								// instead of turning the page. Both detectors see every event.
								// Returning true keeps the rest of the gesture coming to this
								// view, even before a bitmap is set.
								if (event.getActionMasked() == MotionEvent.ACTION_DOWN && paragon(displayMetrics.widthPixels < displayMetrics.heightPixels))
										pager.requestDisallowInterceptTouchEvent(true);
								scaleGestureDetector.onTouchEvent(event);
								gestureDetector.onTouchEvent(event);
						}
						return true;
				}

				@Override
				protected void onConfigurationChanged(Configuration newConfig)
				{
						// A rotation resets any zoom or pan to the fitted size and position, once a
						// bitmap is set.
						super.onConfigurationChanged(newConfig);
						if (bitmap == null)
								return;
						// Recomputes the fit with the same formulas as setImageBitmap, from
						// whatever displayMetrics holds at this point.
						if (displayMetrics.widthPixels < displayMetrics.heightPixels)
						{
								offset = (displayMetrics.heightPixels - ((displayMetrics.widthPixels * bitmapHeight) / bitmapWidth)) / 2;
								dst.set(0, offset, displayMetrics.widthPixels, ((displayMetrics.widthPixels * bitmapHeight) / bitmapWidth) + offset);
						}
						else
						{
								offset = (displayMetrics.widthPixels - ((displayMetrics.heightPixels * bitmapWidth) / bitmapHeight)) / 2;
								dst.set(offset, 0, ((displayMetrics.heightPixels * bitmapWidth) / bitmapHeight) + offset, displayMetrics.heightPixels);
						}
				}

				// true se l'immagine supera lo schermo in larghezza (orientation true) o in altezza (orientation false)
				private boolean paragon(boolean orientation)
				{
						// Only the axis that matters in the given orientation is checked: width
						// for portrait, height for landscape.
						if (orientation)
								return dst.width() > displayMetrics.widthPixels;
						else
								return dst.height() > displayMetrics.heightPixels;
				}

				@Override
				public void setImageBitmap(Bitmap b)
				{
						super.setImageBitmap(b);
						// displayMetrics is the activity's field, so each new bitmap replaces the
						// shared object with a fresh measurement. Every page, and the slide
						// methods, then read that object.
						displayMetrics = new DisplayMetrics();
						getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

						// A rotated copy is made, so 90 and 270 swap the sides: a 4000 x 3000
						// bitmap at 90 becomes 3000 x 4000.
						if (rot != 0)
						{
								Matrix m = new Matrix();
								m.setRotate(rot);
								bitmap = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, false);
						}
						else
								bitmap = b;

						bitmapWidth = bitmap.getWidth();
						bitmapHeight = bitmap.getHeight();
						// The type comes from the tag's suffix and is case-sensitive. It decides
						// whether pinch, pan and the play tap apply.
						isaVideo = ((String) getTag()).endsWith(".mp4") || ((String) getTag()).endsWith(".mpg");
						dst = new RectF();
						src = new Rect(0, 0, bitmapWidth, bitmapHeight);
						// Portrait fills the width and centres vertically; landscape fills the
						// height and centres horizontally. The arithmetic is integer. For example,
						// on 1080 x 1920 a 2000 x 1500 bitmap is 1080*1500/2000 = 810 high, offset
						// (1920-810)/2 = 555, so dst is (0, 555, 1080, 1365).
						if (displayMetrics.widthPixels < displayMetrics.heightPixels)
						{
								offset = (displayMetrics.heightPixels - ((displayMetrics.widthPixels * bitmapHeight) / bitmapWidth)) / 2;
								dst.set(0, offset, displayMetrics.widthPixels, ((displayMetrics.widthPixels * bitmapHeight) / bitmapWidth) + offset);
						}
						else
						{
								offset = (displayMetrics.widthPixels - ((displayMetrics.heightPixels * bitmapWidth) / bitmapHeight)) / 2;
								dst.set(offset, 0, ((displayMetrics.heightPixels * bitmapWidth) / bitmapHeight) + offset, displayMetrics.heightPixels);
						}
				}
		}
}
