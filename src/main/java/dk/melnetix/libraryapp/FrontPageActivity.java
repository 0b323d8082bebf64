/*
 * Shows the front page of news, filled from the model's standard-type info objects: four featured
 * tiles on top and a list of the remaining items below. onCreate registers the activity as an
 * observer of the model and calls update once itself, so items the model already holds appear at
 * once and later changes redraw the page; onDestroy removes the observer. Each update picks the
 * four featured items and rebuilds every tile and the bottom list. It then fades the page in and
 * dismisses the loading dialog. Clicks on tiles or list rows read the string id from the view tag
 * and open the details activity with it.
 */
package dk.melnetix.libraryapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import dk.melnetix.lib.log.Log;
import dk.melnetix.lib.model.InfoGalleriModel;
import dk.melnetix.lib.model.InfoObject;
import dk.melnetix.lib.model.Media;
import dk.melnetix.lib.net.ImageCache;
import dk.melnetix.lib.utils.AppConfiguration;
import dk.melnetix.lib.utils.UIUtils;
import dk.melnetix.libraryapp.activityutils.LibraryAppActivity;
import dk.melnetix.libraryapp.utils.ResourceUtils;
import dk.melnetix.libraryapp.viewutils.ViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class FrontPageActivity extends LibraryAppActivity implements Observer {
	private static final String logTag = "FrontPageActivity";

	/**
	 * Loading dialog shown from onCreate until the first non-empty update; null once dismissed.
	 */
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frontpage);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		ImageView wideLogoImageView = (ImageView) findViewById(R.id.frontpageWideLogoImageView);
		wideLogoImageView.setImageResource(ResourceUtils.getWideLogoResourceId());

		/**
		 * Subscribe to news list
		 */
		InfoGalleriModel.getInstance().addInfoObjectsObserver(this);

		// The dialog is indeterminate (last argument true) and stays up while the model is empty;
		// an update with items, onPause or onStop dismisses it.
		progressDialog = ProgressDialog.show(this, getString(R.string.frontpageProgressTitleText), getString(R.string.frontpageProgressBodyText), true);
		
		// Observers only hear about later changes, so this direct call renders any items the model
		// already holds; on an empty model it returns and the dialog stays.
		update();
	}

	/**
	 * Called when a news item view is clicked.
	 * Starts the information object details view activity.
	 * 
	 * @param newsItemView
	 */
	public void onNewsItemClicked(View newsItemView) {
		Log.d(logTag, "News item clicked");
		Intent intent = new Intent(this, NewsItemDetailsActivity.class);
		// The tag is the absolute id string that update sets on each featured tile and on the
		// clickable row layout of each list item; a view without a tag sends the literal "none"
		// instead.
		String absId = (String) newsItemView.getTag();
		if (absId != null) {
			intent.putExtra("infoObjectId", absId);
		} else {
			intent.putExtra("infoObjectId","none");
			Log.w(logTag, "No info object associated with view. This should never happen");
		}
		startActivity(intent);
	}

	@Override
	public void onSearchButtonClick(View button) {
		onSearchButtonClick(button,false);
	}
	
	/**
	 * Nulling the field makes later calls from onPause, onStop or update stop at the null check
	 * instead of dismissing again.
	 */
	private void destroyProgressDialog(){
		if(progressDialog != null)
			progressDialog.dismiss();
		progressDialog = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item, false);
	}

	private void update() {
		// Both arguments are passed as null because the observer method ignores them and reads the
		// model directly.
		update(null, null);
	}
	
	/**
	 * The dialog is dismissed on both pause and stop so it does not outlive the visible activity;
	 * doing it twice is harmless because the field is nulled.
	 */
	public void onPause(){
		super.onPause();
		destroyProgressDialog();
	}

	public void onStop(){
		super.onStop();
		destroyProgressDialog();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate so the model stops notifying a destroyed
		// activity.
		InfoGalleriModel.getInstance().removeInfoObjectsObserver(this);
	}

	@Override
	public void update(Observable observable, Object data) {
		Log.d(logTag, "Received notification that info object list changed");

		// The list is changed in place below as items are taken for the tiles, so after slot
		// filling it holds only the items for the bottom list.
		List<InfoObject> ios = InfoGalleriModel.getInstance().getInfoObjects(InfoObject.TYPE_STANDARD);
		

		// An empty model leaves the current page and the progress dialog as they are.
		if (ios.size() > 0) {
			InfoObject topLeftIo = null;
			InfoObject topRightIo = null;
			InfoObject bottomLeftIo = null;
			InfoObject bottomRightIo = null;

			// Iterates a copy because items are removed from ios inside the loop, which would make
			// an iterator over ios itself throw ConcurrentModificationException. The else-if chain
			// tests categories in the order top left, top right, bottom left, bottom right. An
			// item carrying several featured categories is therefore considered only for the first
			// of them, and if that slot is already taken the item stays in ios.
			for (InfoObject infoObject : new ArrayList<InfoObject>(ios)) {
				if (infoObject.hasCategory(getResources().getString(R.string.topLeftFeaturedNewsItemCategory))) {
					Log.d(logTag, "Found top left featured news item");
					if (topLeftIo == null) {
						topLeftIo = infoObject;
						ios.remove(infoObject);
					}
				} else if (infoObject.hasCategory(getResources().getString(R.string.topRightFeaturedNewsItemCategory))) {
					Log.d(logTag, "Found top right featured news item");
					if (topRightIo == null) {
						topRightIo = infoObject;
						ios.remove(infoObject);
					}
				} else if (infoObject.hasCategory(getResources().getString(R.string.bottomLeftFeaturedNewsItemCategory))) {
					Log.d(logTag, "Found bottom left featured news item");
					if (bottomLeftIo == null) {
						bottomLeftIo = infoObject;
						ios.remove(infoObject);
					}
				} else if (infoObject.hasCategory(getResources().getString(R.string.bottomRightFeaturedNewsItemCategory))) {
					Log.d(logTag, "Found bottom right featured news item");
					if (bottomRightIo == null) {
						bottomRightIo = infoObject;
						ios.remove(infoObject);
					}
				}
			}

			// Empty slots are filled in order from the head of the remaining items. Example: items
			// A to F with only C tagged top right gives C top right, A top left, B bottom left and
			// D bottom right, and E and F go to the bottom list.
			if (topLeftIo == null && ios.size() > 0) {
				topLeftIo = ios.remove(0);
			}

			if (topRightIo == null && ios.size() > 0) {
				topRightIo = ios.remove(0);
			}

			if (bottomLeftIo == null && ios.size() > 0) {
				bottomLeftIo = ios.remove(0);
			}

			if (bottomRightIo == null && ios.size() > 0) {
				bottomRightIo = ios.remove(0);
			}

			// Now add the remaining news items to the bottom
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout bottomNewsLayout = (LinearLayout) findViewById(R.id.bottomNewsLinearLayout);

			Log.d(logTag, "Removing all news views from bottom news layout");
			// Cleared before re-adding so repeated notifications replace the list instead of
			// appending to it.
			bottomNewsLayout.removeAllViews();
			
			// Placeholder loaded into every image view before any real image URL.
			Bitmap defaultBitmap = ViewUtils.getNewsItemDefaultBitmap();

			if (topLeftIo != null) {
				// Each featured tile is built the same way: inflate, set the id tag that
				// onNewsItemClicked reads, write the headline, replace the slot's content, then
				// load images.
				View newsItem = inflater.inflate(R.layout.featurednewsitem, null);
				// Headline in the configured content language, parsed as HTML so its markup
				// renders as styled text.
				Spanned headline = Html.fromHtml(topLeftIo.getHeadline(AppConfiguration.getInstance().getContentLanguage()));
				
				newsItem.setTag(topLeftIo.getAbsoluteId().toString());

				TextView newsItemTextView = (TextView) newsItem.findViewById(R.id.featuredNewsItemTextView);
				TextView newsItemTextView2 = (TextView) newsItem.findViewById(R.id.featuredNewsItemTextView2);
				TextView newsItemTextView3 = (TextView) newsItem.findViewById(R.id.featuredNewsItemTextView3);
				TextView newsItemTextView4 = (TextView) newsItem.findViewById(R.id.featuredNewsItemTextView4);
				TextView newsItemTextView5 = (TextView) newsItem.findViewById(R.id.featuredNewsItemTextView5);
				TextView newsItemTextView6 = (TextView) newsItem.findViewById(R.id.featuredNewsItemTextView6);

				// All six text views of the tile layout receive the same headline.
				newsItemTextView.setText(headline);
				newsItemTextView2.setText(headline);
				newsItemTextView3.setText(headline);
				newsItemTextView4.setText(headline);
				newsItemTextView5.setText(headline);
				newsItemTextView6.setText(headline);

				ImageView newsItemBackgroundImageView = (ImageView) newsItem.findViewById(R.id.featuredNewsItemBackgroundImageView);

				LinearLayout topLeftLinearLayout = (LinearLayout) findViewById(R.id.featuredNewsLinearLayoutTopLeft);

				Log.d(logTag, "Replacing top left featured news item");
				// Removing the old views first keeps exactly one tile in the slot across updates.
				topLeftLinearLayout.removeAllViews();
				topLeftLinearLayout.addView(newsItem);

				Media firstImage = topLeftIo.getFirstImageMedia();

				// The default bitmap is loaded first; the URL load follows only when the item has
				// image media, targeting half the screen width by 100 dp.
				ImageCache.getInstance().loadImage(defaultBitmap, newsItemBackgroundImageView, null, UIUtils.getScreenWidth(), UIUtils.dipToPx(100));
				if (firstImage != null)
					ImageCache.getInstance().loadImage(firstImage.getUrl(), newsItemBackgroundImageView, null, UIUtils.getScreenWidth() / 2, UIUtils.dipToPx(100));
			}

			// Same steps as the top left tile, for the top right slot.
			if (topRightIo != null) {
				View newsItem = inflater.inflate(R.layout.featurednewsitem, null);
				Spanned headline = Html.fromHtml(topRightIo.getHeadline(AppConfiguration.getInstance().getContentLanguage()));
				
				newsItem.setTag(topRightIo.getAbsoluteId().toString());

				TextView newsItemTextView = (TextView) newsItem.findViewById(R.id.featuredNewsItemTextView);
				TextView newsItemTextView2 = (TextView) newsItem.findViewById(R.id.featuredNewsItemTextView2);
				TextView newsItemTextView3 = (TextView) newsItem.findViewById(R.id.featuredNewsItemTextView3);
				TextView newsItemTextView4 = (TextView) newsItem.findViewById(R.id.featuredNewsItemTextView4);
				TextView newsItemTextView5 = (TextView) newsItem.findViewById(R.id.featuredNewsItemTextView5);
				TextView newsItemTextView6 = (TextView) newsItem.findViewById(R.id.featuredNewsItemTextView6);

				newsItemTextView.setText(headline);
				newsItemTextView2.setText(headline);
				newsItemTextView3.setText(headline);
				newsItemTextView4.setText(headline);
				newsItemTextView5.setText(headline);
				newsItemTextView6.setText(headline);

				ImageView newsItemBackgroundImageView = (ImageView) newsItem.findViewById(R.id.featuredNewsItemBackgroundImageView);

				LinearLayout topRightLinearLayout = (LinearLayout) findViewById(R.id.featuredNewsLinearLayoutTopRight);

				Log.d(logTag, "Replacing top right featured news item");
				topRightLinearLayout.removeAllViews();
				topRightLinearLayout.addView(newsItem);

				Media firstImage = topRightIo.getFirstImageMedia();
				ImageCache.getInstance().loadImage(defaultBitmap, newsItemBackgroundImageView, null, UIUtils.getScreenWidth() / 2, UIUtils.dipToPx(100));
				if (firstImage != null)
					ImageCache.getInstance().loadImage(firstImage.getUrl(), newsItemBackgroundImageView, null, UIUtils.getScreenWidth() / 2, UIUtils.dipToPx(100));
			}

			// Same steps as the top left tile, for the bottom left slot.
			if (bottomLeftIo != null) {
				View newsItem = inflater.inflate(R.layout.featurednewsitem, null);
				Spanned headline = Html.fromHtml(bottomLeftIo.getHeadline(AppConfiguration.getInstance().getContentLanguage()));
				
				newsItem.setTag(bottomLeftIo.getAbsoluteId().toString());

				TextView newsItemTextView = (TextView) newsItem.findViewById(R.id.featuredNewsItemTextView);
				TextView newsItemTextView2 = (TextView) newsItem.findViewById(R.id.featuredNewsItemTextView2);
				TextView newsItemTextView3 = (TextView) newsItem.findViewById(R.id.featuredNewsItemTextView3);
				TextView newsItemTextView4 = (TextView) newsItem.findViewById(R.id.featuredNewsItemTextView4);
				TextView newsItemTextView5 = (TextView) newsItem.findViewById(R.id.featuredNewsItemTextView5);
				TextView newsItemTextView6 = (TextView) newsItem.findViewById(R.id.featuredNewsItemTextView6);

				newsItemTextView.setText(headline);
				newsItemTextView2.setText(headline);
				newsItemTextView3.setText(headline);
				newsItemTextView4.setText(headline);
				newsItemTextView5.setText(headline);
				newsItemTextView6.setText(headline);

				ImageView newsItemBackgroundImageView = (ImageView) newsItem.findViewById(R.id.featuredNewsItemBackgroundImageView);

				LinearLayout bottomLeftLinearLayout = (LinearLayout) findViewById(R.id.featuredNewsLinearLayoutBottomLeft);

				Log.d(logTag, "Replacing bottom left featured news item");
				bottomLeftLinearLayout.removeAllViews();
				bottomLeftLinearLayout.addView(newsItem);

				Media firstImage = bottomLeftIo.getFirstImageMedia();
				ImageCache.getInstance().loadImage(defaultBitmap, newsItemBackgroundImageView, null, UIUtils.getScreenWidth() / 2, UIUtils.dipToPx(100));
				if (firstImage != null)
					ImageCache.getInstance().loadImage(firstImage.getUrl(), newsItemBackgroundImageView, null, UIUtils.getScreenWidth() / 2, UIUtils.dipToPx(100));
			}

			// Same steps as the top left tile, for the bottom right slot.
			if (bottomRightIo != null) {
				View newsItem = inflater.inflate(R.layout.featurednewsitem, null);
				Spanned headline = Html.fromHtml(bottomRightIo.getHeadline(AppConfiguration.getInstance().getContentLanguage()));
				
				newsItem.setTag(bottomRightIo.getAbsoluteId().toString());

				TextView newsItemTextView = (TextView) newsItem.findViewById(R.id.featuredNewsItemTextView);
				TextView newsItemTextView2 = (TextView) newsItem.findViewById(R.id.featuredNewsItemTextView2);
				TextView newsItemTextView3 = (TextView) newsItem.findViewById(R.id.featuredNewsItemTextView3);
				TextView newsItemTextView4 = (TextView) newsItem.findViewById(R.id.featuredNewsItemTextView4);
				TextView newsItemTextView5 = (TextView) newsItem.findViewById(R.id.featuredNewsItemTextView5);
				TextView newsItemTextView6 = (TextView) newsItem.findViewById(R.id.featuredNewsItemTextView6);

				newsItemTextView.setText(headline);
				newsItemTextView2.setText(headline);
				newsItemTextView3.setText(headline);
				newsItemTextView4.setText(headline);
				newsItemTextView5.setText(headline);
				newsItemTextView6.setText(headline);

				ImageView newsItemBackgroundImageView = (ImageView) newsItem.findViewById(R.id.featuredNewsItemBackgroundImageView);

				LinearLayout bottomRightLinearLayout = (LinearLayout) findViewById(R.id.featuredNewsLinearLayoutBottomRight);

				Log.d(logTag, "Replacing bottom right featured news item");
				bottomRightLinearLayout.removeAllViews();
				bottomRightLinearLayout.addView(newsItem);

				Media firstImage = bottomRightIo.getFirstImageMedia();
				ImageCache.getInstance().loadImage(defaultBitmap, newsItemBackgroundImageView, null, UIUtils.getScreenWidth() / 2, UIUtils.dipToPx(100));
				if (firstImage != null)
					ImageCache.getInstance().loadImage(firstImage.getUrl(), newsItemBackgroundImageView, null, UIUtils.getScreenWidth() / 2, UIUtils.dipToPx(100));
			}
			
			// Gradient bitmap passed along with every thumbnail load in the bottom list.
			Bitmap gradientBmp = ViewUtils.getNewsItemGradientBitmap();

			// Each remaining item becomes a row appended to the bottom layout in list order.
			for (InfoObject io : ios) {
				View newsItem = inflater.inflate(R.layout.newsitem, null);
				// The view id is the hash code of the item's absolute id.
				newsItem.setId(io.getAbsoluteId().hashCode());
				Media firstImage = io.getFirstImageMedia();
				// The row root holds the InfoObject itself, while the clickable child layout holds
				// the id string that onNewsItemClicked reads.
				newsItem.setTag(io);
				View clickableView = newsItem.findViewById(R.id.newsItemLayout);
				clickableView.setTag(io.getAbsoluteId().toString());
				TextView newsItemTextView = (TextView) newsItem.findViewById(R.id.newsItemTextView);
				ImageView newsItemThumbnailImageView = (ImageView) newsItem.findViewById(R.id.newsItemThumbnailImageView);

				newsItemTextView.setText(Html.fromHtml(io.getHeadline(AppConfiguration.getInstance().getContentLanguage())));

				bottomNewsLayout.addView(newsItem);
				Log.d(logTag, "ImageView size: " + newsItemThumbnailImageView.getWidth() + "x" + newsItemThumbnailImageView.getHeight());
				// Thumbnail loads use a fixed 75 by 80 target with the gradient bitmap; as with
				// the tiles, the URL load runs only when an image exists.
				ImageCache.getInstance().loadImage(defaultBitmap, newsItemThumbnailImageView, gradientBmp, 75, 80);
				if (firstImage != null)
					ImageCache.getInstance().loadImage(firstImage.getUrl(), newsItemThumbnailImageView, gradientBmp, 75, 80);
			}
			
			View mainView = findViewById(R.id.frontpageNewsItemsLinearLayout);
			// Fades the news area from transparent to opaque over one second after each rebuild.
			AlphaAnimation alphaAnim = new AlphaAnimation(0.0f, 1.0f);			
			alphaAnim.setDuration(1000);
			mainView.startAnimation(alphaAnim);
			
			// The dialog is dismissed only here or on pause and stop, so it stays up until the
			// first non-empty update.
			destroyProgressDialog();
		} else {
			Log.d(logTag, "Ignoring notification, as model is currently empty");
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

}
