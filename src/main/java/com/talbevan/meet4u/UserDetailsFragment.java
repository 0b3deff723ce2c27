/*
 * Shows one contact's profile: location, status, previews of recent gifts and photos, a table of
 * extended fields, three counters, and buttons to block, favourite, complain or give a gift. The
 * fragment's arguments hold only the contact id. newInstance puts the contact into the app state
 * first, so onCreateView can look it up by that id. onResume and updateContact both redraw through
 * updateViews, and updateContact also rebuilds the extended-field table first. One AtomicBoolean
 * is shared by every ClickLockListener here and is cleared on each resume.
 */
package com.talbevan.meet4u;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.talbevan.ClickLockListener;
import com.talbevan.android.FindView;
import com.talbevan.android.bundleparams.LongBundleParam;
import com.talbevan.android.meetserver.models.Gift;
import com.talbevan.android.meetserver.models.Image;
import com.talbevan.android.meetserver.models.User;
import com.talbevan.android.meetserver.models.User.ExtendedField;
import com.talbevan.android.meetserver.models.User.ExtendedValue;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class UserDetailsFragment extends Fragment implements ContactUpdatable {
	/**
	 * Number of preview cells in the gift grid, including a final "+N" cell when more gifts exist
	 * than fit. fillGifts shows at most NUM_LAST_GIFTS - 1 gifts before it decides what the last
	 * cell holds.
	 */
	public static final int NUM_LAST_GIFTS = 6;
	public static final int NUM_LAST_PHOTOS = 6;

	/**
	 * Argument key for the contact id, which is the only contact data kept in the fragment's
	 * arguments.
	 */
	private static final LongBundleParam FP_CONTACT_ID = new LongBundleParam(
			"contactId");
	private Button blockButton;
	private Button favouriteButton;
	User contact;

	private ViewGroup giftsGrid;

	private ViewGroup giftsGroup;
	private TextView locationView;

	private TextView numFollowersView;
	private TextView numLikersView;
	private TextView numVisitorsView;

	private ViewGroup photosGrid;

	private ViewGroup photosGroup;

	private ViewGroup privateInfoGroup;

	private TextView statusView;
	
	/**
	 * Shared by every ClickLockListener this fragment creates; onResume sets it back to false.
	 */
	private AtomicBoolean clickLock = new AtomicBoolean(false);

	/**
	 * Starts with an empty Bundle so that setArguments(User) always has a bundle to write the id
	 * into.
	 */
	public UserDetailsFragment() {
		setArguments(new Bundle());
	}

	/**
	 * Inflates one gift cell and starts loading its small image. Tapping it opens the profile of
	 * the user returned by the gift's getUser.
	 */
	private void addGiftView(final ViewGroup group, final Gift gift) {
		ImageView giftView = (ImageView) getActivity().getLayoutInflater()
				.inflate(R.layout.simple_gift_item, group, false);
		General.tryDownloadImage(giftView, gift.getSmallUrl());
		group.addView(giftView);
		giftView.setOnClickListener(new ClickLockListener(clickLock) {
			
			@Override
			public void onLockedClick(View v) {
				General.toContactProfile(UserDetailsFragment.this.getActivity(), gift.getUser());
			}
		});
	}

	/**
	 * Builds one photo cell. position is the photo's index in the user's photo list and is passed
	 * to PhotoFullActivity so the full view opens at that photo.
	 */
	private void addPhotoView(final ViewGroup group, final User user,
			final Image photo, final int position) {
		PhotoGridItem gridItem = (PhotoGridItem) getActivity()
				.getLayoutInflater().inflate(R.layout.photo_grid_item, group,
						false);
		gridItem.findViews();
		gridItem.setContact(user);
		gridItem.setViews(photo, position);
		group.addView(gridItem);
		gridItem.setOnClickListener(new ClickLockListener(clickLock) {

			@Override
			public void onLockedClick(View v) {
				PhotoFullActivity
				.show(getActivity(), user, photo, position);
			}
		});
	}

	/**
	 * Does nothing if the view has not been created yet. Otherwise it rebuilds the details table
	 * with one row per extended field, shows the private-info group only when there is at least
	 * one field, and then refreshes every other view.
	 */
	private void extendedProfileLoaded(User contact) {
		View v = getView();
		if (v == null) {
			return;
		}
		TableLayout detailsGrid = FindView.id(v,
				R.id.details_table);
		List<ExtendedField> extendedFields = contact.getExtendedFields();
		// Each update lists the fields afresh.
		detailsGrid.removeAllViews();
		if ((extendedFields != null) && (extendedFields.size() > 0)) {
			for (ExtendedField extendedField : extendedFields) {
				ViewGroup detailGroup = (ViewGroup) getActivity()
						.getLayoutInflater().inflate(R.layout.detail_row,
								detailsGrid, false);
				TextView nameView = FindView.id(detailGroup,
						R.id.name);
				TextView valueView = FindView.id(detailGroup,
						R.id.value);

				nameView.setText(extendedField.getCaption());
				// Values are joined with ", " and the trailing separator is cut off: values "A"
				// and "B" give "A, B, " and then "A, B". With no values the buffer stays empty and
				// nothing is cut.
				StringBuilder buffer = new StringBuilder();
				for (ExtendedValue extendedValue : extendedField.getValues()) {
					buffer.append(extendedValue.getValue());
					buffer.append(", ");
				}
				if (buffer.length() > 0) {
					buffer.setLength(buffer.length() - 2);
				}

				valueView.setText(buffer.toString());
				detailsGrid.addView(detailGroup);
			}
			privateInfoGroup.setVisibility(View.VISIBLE);
		} else {
			privateInfoGroup.setVisibility(View.GONE);
		}
		updateViews(contact);
	}

	/**
	 * Returns without adding anything when the loaded gift list is null or empty, even if the gift
	 * count is positive.
	 */
	private void fillGifts(ViewGroup grid, final User user) {
		int totalGifts = user.getGiftsCount();
		List<Gift> gifts = user.getGifts();
		if (gifts == null || gifts.size() == 0) {
			return;
		}
		for (int i = 0; i < gifts.size() && i < NUM_LAST_GIFTS - 1; i++) {
			addGiftView(grid, gifts.get(i));
		}
		// Counts against the server total, not the loaded list. With 10 gifts in total, five gift
		// cells are shown and restGifts is 4, so the last cell reads "+5" and the six cells stand
		// for all 10. That cell opens the full gifts screen.
		int restGifts = totalGifts - NUM_LAST_GIFTS;
		if (restGifts > 0) {
			TextView moreGiftsTextView = (TextView) getActivity()
					.getLayoutInflater().inflate(R.layout.blue_count_item, grid,
							false);
			moreGiftsTextView.setText("+" + (restGifts + 1));
			grid.addView(moreGiftsTextView);
			moreGiftsTextView.setOnClickListener(new ClickLockListener(clickLock) {

						@Override
						public void onLockedClick(View v) {
							ViewGiftsActivity.show(
									getActivity(), user);
						}
					});
		} else if (restGifts == 0 && gifts.size() == NUM_LAST_GIFTS) {
			// With exactly six gifts in total and six loaded, the sixth cell shows the gift itself
			// instead of a "+1".
			addGiftView(grid, gifts.get(NUM_LAST_GIFTS - 1));
		}
	}

	/**
	 * Mirrors fillGifts for photos. Its "+N" cell switches the host UserActivity to the photos
	 * tab, so this path needs the fragment to sit inside a UserActivity.
	 */
	private void fillPhotos(ViewGroup grid, final User user) {
		int totalPhotos = user.getPhotosCount();
		List<Image> photos = user.getPhotos();
		if (photos == null || photos.size() == 0) {
			return;
		}
		for (int i = 0; i < photos.size() && i < NUM_LAST_PHOTOS - 1; i++) {
			addPhotoView(grid, user, photos.get(i), i);
		}
		int restPhotos = totalPhotos - NUM_LAST_PHOTOS;
		if (restPhotos > 0) {
			TextView morePhotosTextView = (TextView) getActivity()
					.getLayoutInflater().inflate(R.layout.pink_count_item, grid,
							false);
			morePhotosTextView.setText("+" + (restPhotos + 1));
			grid.addView(morePhotosTextView);
			morePhotosTextView.setOnClickListener(new ClickLockListener(clickLock) {
				
				@Override
				public void onLockedClick(View v) {
					((UserActivity)getActivity()).showTab(UserActivity.Tab.PHOTOS);
				}
			});
		} else if (restPhotos == 0
				&& photos.size() == NUM_LAST_PHOTOS) {
			addPhotoView(grid, user,
					photos.get(NUM_LAST_PHOTOS - 1),
					NUM_LAST_PHOTOS - 1);
		}
	}

	/**
	 * Stores the contact in the app state before creating the fragment, because onCreateView reads
	 * it back from there by id.
	 */
	public static UserDetailsFragment newInstance(User contact) {
		MeetApp.getInstance().getAppState().addContact(contact);
		UserDetailsFragment details = new UserDetailsFragment();
		details.setArguments(contact);
		return details;
	}

	final void updateBlockButton(boolean isInBlackList) {
		if (isInBlackList) {
			blockButton.setText(R.string.unblock_lbl);
		} else {
			blockButton.setText(R.string.block_lbl);
		}
	}

	/**
	 * Uses every view field that onCreateView sets, so it may only run once the view exists. Both
	 * grids are emptied before refilling so that repeated calls do not stack cells. A zero count
	 * hides the whole group and leaves its grid's old cells in place.
	 */
	private void updateViews(User contact) {
		locationView.setText(contact.getLocation());

		String status = contact.getStatus();
		if (!TextUtils.isEmpty(status)) {
			statusView.setText(status);
			statusView.setVisibility(View.VISIBLE);
		} else {
			statusView.setVisibility(View.GONE);
		}

		if (contact.getGiftsCount() > 0) {
			giftsGrid.removeAllViews();
			fillGifts(giftsGrid, contact);
			giftsGroup.setVisibility(View.VISIBLE);
		} else {
			giftsGroup.setVisibility(View.GONE);
		}

		if (contact.getPhotosCount() > 0) {
			photosGrid.removeAllViews();
			fillPhotos(photosGrid, contact);
			photosGroup.setVisibility(View.VISIBLE);
		} else {
			photosGroup.setVisibility(View.GONE);
		}

		favouriteButton.setText(contact.isMyFavourite() ? R.string.remove_favourite : R.string.add_favourite);
		// The block label follows the loaded contact.
		updateBlockButton(contact.isInBlackList());
		numFollowersView.setText(Integer.toString(contact.getNumFavoritesMe()));
		numLikersView.setText(Integer.toString(contact.getNumLikers()));
		numVisitorsView.setText(Integer.toString(contact.getNumGuests()));
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.user_details_fragment, container,
				false);
		// Relies on newInstance having put this contact into the app state.
		final long contactId = FP_CONTACT_ID.get(getArguments());
		contact = MeetApp.getInstance().getAppState()
				.getContactById(contactId);

		locationView = FindView.id(v, R.id.location);
		locationView.setText(contact.getLocation());
		
		statusView = FindView.id(v, R.id.status);
		String status = contact.getStatus();
		if (!TextUtils.isEmpty(status)) {
			statusView.setText(status);
			statusView.setVisibility(View.VISIBLE);
		} else {
			statusView.setVisibility(View.GONE);
		}

		privateInfoGroup = FindView.id(v, R.id.private_info_group);
		// Stays hidden until updateContact delivers the extended fields.
		privateInfoGroup.setVisibility(View.GONE);

		giftsGroup = FindView.id(v, R.id.gifts_group);
		giftsGrid = FindView.id(v, R.id.gifts_grid);

		photosGroup = FindView.id(v, R.id.photos_group);
		photosGrid = FindView.id(v, R.id.photos_grid);

		Button giftButton = FindView.id(v, R.id.gift_btn);
		giftButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				((UserActivity)getActivity()).showTab(UserActivity.Tab.GIVE_GIFT);
			}
		});

		// The host must be a MeetActivity; the block, favourite and complain listeners use its
		// backend and dialogs.
		final MeetActivity activity = (MeetActivity) UserDetailsFragment.this
				.getActivity();
		blockButton = FindView.id(v, R.id.block);
		blockButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
						activity);
				// The dialog's wording follows the current state, offering to unblock when the
				// contact is already blocked.
				if (!contact.isInBlackList()) {
					dialogBuilder.setTitle(R.string.block_lbl);
					dialogBuilder.setMessage(R.string.block_msg);
				} else {
					dialogBuilder.setTitle(R.string.unblock_lbl);
					dialogBuilder.setMessage(R.string.unblock_msg);
				}
				dialogBuilder.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								activity.disableWaitForNextCommand();
								// The command is chosen from the flag before it is toggled, so
								// confirming an unblock dialog sends the unblock command and then
								// clears the flag.
								if (contact.isInBlackList()) {
									activity.backend.sendChatUnblockCommand(
											contact.getId(),
											new BaseHttpCommandListener(activity));
								} else {
									activity.backend.sendChatBlockCommand(
											contact.getId(),
											new BaseHttpCommandListener(activity));
								}
								contact.toggleInBlackList();
								updateBlockButton(contact.isInBlackList());
							}
						});
				dialogBuilder.setNegativeButton(R.string.no, null);
				dialogBuilder.show();
			}
		});
		// Sets the initial block label before onResume runs updateViews.
		updateBlockButton(contact.isInBlackList());
		favouriteButton = FindView.id(v, R.id.favourite);
		favouriteButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// As with blocking, the state flips at once, without waiting for the reply.
				activity.disableWaitForNextCommand();
				if (contact.isMyFavourite()) {
					activity.backend.sendRemoveFavouriteCommand(contact.getId(),
							new BaseHttpCommandListener(activity));
				} else {
					activity.backend.sendAddFavouriteCommand(contact.getId(),
							new BaseHttpCommandListener(activity));
				}
				// updateViews redraws the whole fragment, including both grids, just to relabel
				// this button.
				contact.setMyFavourite(!contact.isMyFavourite());
				updateViews(contact);
			}
		});
		Button complainButton = FindView.id(v, R.id.complain);
		complainButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.showComplainDialog(contact);
			}
		});

		// These counters are filled only by updateViews, first on onResume.
		numFollowersView = FindView.id(v, R.id.num_followers);
		numLikersView = FindView.id(v, R.id.num_likers);
		numVisitorsView = FindView.id(v, R.id.num_visitors);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		updateViews(contact);
		// Every resume clears the shared lock after the redraw, so a lock still set when the
		// fragment was left does not carry over.
		clickLock.set(false);
	}

	/**
	 * Overload that writes only the contact's id into the bundle made by the constructor.
	 */
	public void setArguments(User contact) {
		FP_CONTACT_ID.put(getArguments(), contact.getId());
	}

	@Override
	public void updateContact(User contact) {
		// Replaces the displayed contact, lists its extended fields afresh, then refreshes the rest
		// of the views.
		this.contact = contact;
		extendedProfileLoaded(contact);
	}
}
