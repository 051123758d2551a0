/*
 * Shows user-shared photos one at a time from an id list in the fragment arguments, loading each
 * through a TaskManager into an EffectView, with controls to like, report, delete, step between
 * photos and hand a photo on for tattooing. showPhoto is the central path: it wraps the index,
 * records the current photo id and author hash, enqueues a load task, starts an author fetch on a
 * single-thread executor and refreshes labels and delete visibility. Like, report and delete state
 * is read from and written to the app's UsersContentManager, keyed by currentPhotoId. Author
 * fetches run off the UI thread and post back through runOnUiThread. onCreateView builds every
 * view, the executor and the task manager before its closing reloadCurrentPhoto call, so showPhoto
 * needs it to have run first.
 */
package com.mobile.bizo.tattoolibrary.social;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile.bizo.common.HashHelper;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.tattoolibrary.BaseAdFragment;
import com.mobile.bizo.tattoolibrary.EffectView;
import com.mobile.bizo.tattoolibrary.LoadImageTask;
import com.mobile.bizo.tattoolibrary.MainActivity;
import com.mobile.bizo.tattoolibrary.ImageLoaderCallback;
import com.mobile.bizo.tattoolibrary.LoadedImage;
import com.mobile.bizo.tattoolibrary.ProcessedImageRequest;
import com.mobile.bizo.tattoolibrary.R;
import com.mobile.bizo.tattoolibrary.TaskManager;
import com.mobile.bizo.tattoolibrary.TaskResult;
import com.mobile.bizo.tattoolibrary.social.UsersContentPhoto.ReportIssue;
import com.mobile.bizo.widget.TextFitHelper;
import com.mobile.bizo.widget.TextFitTextView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Fragment showing photos shared by users, with like, report, delete and author controls.
 */
public class UsersContentViewerFragment extends BaseAdFragment {

    /**
     * Arguments key of the int array of photo ids; showPhoto reads it on every call and needs at
     * least one id, since the array length is the modulus of its index wrap.
     */
    public static final String PHOTOS_IDS_KEY = "photosIds";

    /**
     * Arguments key of the current index; showPhoto writes the wrapped index back here, so next,
     * previous and reload all continue from the photo last shown.
     */
    public static final String PHOTO_INDEX_KEY = "photoIndex";

    /**
     * Boolean argument flags read through getArgumentFlag; a missing flag or missing arguments
     * bundle counts as false, so everything is shown by default.
     */
    public static final String HIDE_AUTHOR_KEY = "hideAuthor";

    public static final String HIDE_LIKE_KEY = "hideLike";

    public static final String HIDE_NAVIGATION_KEY = "hideNavigation";

    /**
     * Weight of the options popup container: 85 with only the report item, doubled to 170 when
     * updateDeleteVisibility shows the delete item.
     */
    protected static final int LAYOUT_WEIGHT_BASE = 85;

    /**
     * Called by createReportDialog only once an issue is checked and the positive button is
     * pressed.
     */
    public interface ReportIssueCallback {
        public void onIssueSelected(ReportIssue issue);
    }

    /**
     * Implemented by the host activity; onAttach casts the activity to it, so every call through
     * listener goes to that activity.
     */
    public interface UsersContentViewerActionListener {
        void onTattooSelected(UsersContentViewerFragment fragment, Uri uri);

        void onAuthorClicked(UsersContentViewerFragment fragment, UsersContentAuthor author);

        void onPhotoLoaded(UsersContentViewerFragment fragment, Uri uri, boolean cancelled);
    }

    protected UsersContentViewerActionListener listener;

    protected ViewGroup rootLayout;

    protected EffectView effectView;

    protected ViewGroup deleteLayout;

    protected View deleteButton;

    protected TextFitTextView deleteText;

    protected ViewGroup tattooLayout;

    protected View tattooButton;

    protected View likeButton;

    protected View prevImage;

    protected View nextImage;

    protected View likeLayout;

    protected View prevLayout;

    protected View nextLayout;

    protected View deleteSeparator;

    protected View tattooSeparator;

    protected TextFitTextView tattooText;

    protected TextFitTextView likeText;

    protected TextFitTextView prevImageText;

    protected TextFitTextView nextImageText;

    protected TextFitTextView optionsReportText;

    /**
     * Full-screen popup built once in createOptionsPopup; onDestroyView and closeOptionsPopup
     * dismiss it.
     */
    protected PopupWindow optionsPopup;

    protected LinearLayout optionsPopupContainer;

    protected ViewGroup optionsDeleteItem;

    protected View optionsButton;

    /**
     * Runs the photo load tasks; its finish and cancel callbacks are set up in onCreateView.
     */
    protected TaskManager taskManager;

    /**
     * Holds the activity's processed bitmap while a processed load is under way; after a
     * successful load it keeps that bitmap only if the result is the same object, and is null
     * otherwise. While non-null, the EffectView base bitmap is cleared before a new load or a
     * tattoo hand-off.
     */
    protected Bitmap currentBitmap;

    protected AlertDialog reportDialog;

    protected AlertDialog deleteDialog;

    protected ViewGroup authorContainer;

    protected ImageView authorPhoto;

    protected TextView authorName;

    protected ProgressBar authorLoading;

    /**
     * Last fetched author, written on the executor thread by loadAuthor and read on the UI thread;
     * isMyAuthor checks that it still belongs to the current photo.
     */
    protected UsersContentAuthor author;

    /**
     * Created in onCreateView and shut down and nulled in onDestroyView; loadAuthor submits
     * nothing while it is null.
     */
    protected ExecutorService executor;

    /**
     * Last submitted author fetch, cancelled when a newer fetch starts so only one runs at a time.
     */
    protected Future<?> authorFuture;

    /**
     * Set by the task manager's cancel runnable so the next finished result is thrown away, then
     * reset by that result's handler.
     */
    protected boolean cancelled;

    protected int currentPhotoId;

    /**
     * Author hash of the current photo from the manager, or null when the lookup fails.
     */
    protected String currentAuthorHash;

    /**
     * Photo-loaded callback held back while the fragment state is saved; onResume runs it once.
     */
    protected Runnable pendingRunnable;

    /**
     * Builds and immediately shows a single-choice list of every ReportIssue value. The positive
     * button's listener is replaced after show(), so a press with nothing checked only shows a
     * hint and the dialog stays open; a stock button listener would close the dialog on every
     * press.
     */
    public static AlertDialog createReportDialog(final Context context, ReportIssueCallback callback) {
        final ListView list = new ListView(context);
        list.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<ReportIssue>(context, android.R.layout.simple_list_item_single_choice, ReportIssue.values()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses the stock single-choice row and restyles it with the report text colour,
                // 18sp text and the issue's own string resource; the height is set to wrap content
                // only when the row already has layout params.
                TextView view = (TextView) super.getView(position, convertView, parent);
                ReportIssue issue = getItem(position);
                view.setTextColor(context.getResources().getColor(R.color.users_content_viewer_report_issue_text_color));
                view.setTextSize(18f);
                view.setText(issue.nameResId);
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                if (layoutParams != null) {
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    view.setLayoutParams(layoutParams);
                }
                return view;
            }
        });
        final AlertDialog dialog = new AlertDialog.Builder(context).setView(list)
                .setTitle(R.string.users_content_viewer_report_title)
                .setMessage(R.string.users_content_viewer_report_message)
                .setPositiveButton(android.R.string.yes, null)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReportIssue reason = null;
                // INVALID_POSITION means no row is checked, which leaves reason null and takes the
                // hint branch.
                int pos = list.getCheckedItemPosition();
                if (pos != ListView.INVALID_POSITION) {
                    reason = (ReportIssue) list.getItemAtPosition(pos);
                }
                if (reason != null) {
                    callback.onIssueSelected(reason);
                    Toast.makeText(context, R.string.users_content_viewer_report_confirmation, Toast.LENGTH_LONG).show();
                    dialog.dismiss();
                } else {
                    Toast.makeText(context, R.string.users_content_viewer_report_select_issue, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The list's layout params are read after show() has placed it in the dialog; the height
        // is then fixed at 55% of the screen, for example 1056 px on a 1920 px tall display.
        ViewGroup.LayoutParams layoutParams = list.getLayoutParams();
        layoutParams.height = (int) (context.getResources().getDisplayMetrics().heightPixels * 0.55f);
        list.setLayoutParams(layoutParams);

        return dialog;
    }

    /**
     * Container that loadAds fills with a native or banner ad.
     */
    protected ViewGroup getLinearLayout(View view) {
        return (ViewGroup) view.findViewById(R.id.linearLayout1);
    }

    /**
     * Inflates the full-screen options popup, non-focusable, with a report item and a delete item;
     * tapping the backdrop closes it and each item closes it after its action. optionsReportText
     * and optionsDeleteItem are kept in fields because updateButtons and updateDeleteVisibility
     * change them later.
     */
    protected void createOptionsPopup() {
        View popupView = LayoutInflater.from(getActivity()).inflate(R.layout.users_content_viewer_options_popup, rootLayout, false);
        popupView.findViewById(R.id.usersContentViewer_optionsPopupRoot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                optionsPopup.dismiss();
            }
        });

        optionsPopupContainer = (LinearLayout) popupView.findViewById(R.id.usersContentViewer_optionsPopupContainer);
        optionsPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
        TextFitHelper textFitHelper = new TextFitHelper();

        View reportView = popupView.findViewById(R.id.usersContentViewer_optionsPopupReport);
        ImageView reportIcon = (ImageView) reportView.findViewById(R.id.usersContentViewer_optionIcon);
        reportIcon.setImageResource(R.drawable.users_content_viewer_report_selector);
        optionsReportText = (TextFitTextView) reportView.findViewById(R.id.usersContentViewer_optionText);
        optionsReportText.setMaxLines(1);
        textFitHelper.add(optionsReportText);
        optionsReportText.setText(R.string.users_content_viewer_report);
        reportView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onReportClick();
                optionsPopup.dismiss();
            }
        });

        optionsDeleteItem = (ViewGroup) popupView.findViewById(R.id.usersContentViewer_optionsPopupDelete);
        ImageView deleteIcon = (ImageView) optionsDeleteItem.findViewById(R.id.usersContentViewer_optionIcon);
        deleteIcon.setImageResource(R.drawable.users_content_viewer_delete_selector);
        // This local deleteText is separate from the field of the same name, which holds the label
        // in the main layout.
        TextFitTextView deleteText = (TextFitTextView) optionsDeleteItem.findViewById(R.id.usersContentViewer_optionText);
        deleteText.setMaxLines(1);
        textFitHelper.add(deleteText);
        deleteText.setText(R.string.users_content_viewer_delete);
        refitText(deleteText);
        optionsDeleteItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDelete();
                optionsPopup.dismiss();
            }
        });
    }

    /**
     * Queues a delete request keyed by photo id and user id and marks the photo deleted locally,
     * so isDeletable turns false at once. Any failure is logged and swallowed.
     */
    protected void deletePhoto() {
        try {
            UsersContentManager manager = getTattooApp().getUsersContentManager();
            String userId = manager.getUserId();
            UsersContentKey key = new UsersContentKey(currentPhotoId, userId);
            manager.addDeleteRequest(key);
            manager.setDeleted(key.getId(), true);
        } catch (Throwable e) {
            Log.e("UsersContentViewer", "delete has failed", e);
        }
    }

    /**
     * Local copy path of a photo, for example id 42 gives usersPhotos/42.jpg under the app's files
     * directory.
     */
    protected File getPhotoFile(int id) {
        return new File(getPhotosDir(), String.valueOf(id) + ".jpg");
    }

    /**
     * Prefers the local copy when it exists and otherwise falls back to the remote URL built for
     * the current photo id.
     */
    protected Uri getPhotoUri() {
        File photoFile = getPhotoFile(currentPhotoId);
        if (photoFile.exists()) {
            return Uri.fromFile(photoFile);
        }
        return Uri.parse(UsersContentDownloadingService.getPhotoUrl(getTattooApp(), currentPhotoId));
    }

    /**
     * Created with mkdirs in onCreateView before the first load.
     */
    protected File getPhotosDir() {
        return new File(getActivity().getFilesDir(), "usersPhotos");
    }

    /**
     * Picks a native ad or a banner by the app setting and puts it in the layout from
     * getLinearLayout.
     */
    protected void loadAds(View rootView) {
        if(getTattooApp().useNativeAds()) {
            loadNativeAd(getTattooApp().getNativeAdId(), getLinearLayout(rootView), false);
        } else {
            loadBannerAd(getTattooApp().getBannerAdId(), getLinearLayout(rootView));
        }
    }

    /**
     * Looks up the main layout labels and registers all five in one TextFitHelper.
     */
    protected void initViews(View rootView) {
        deleteText = (TextFitTextView) rootView.findViewById(R.id.usersContentViewer_delete_text);
        tattooText = (TextFitTextView) rootView.findViewById(R.id.usersContentViewer_tattoo_text);
        likeText = (TextFitTextView) rootView.findViewById(R.id.usersContentViewer_like_text);
        prevImageText = (TextFitTextView) rootView.findViewById(R.id.usersContentViewer_prevImage_text);
        nextImageText = (TextFitTextView) rootView.findViewById(R.id.usersContentViewer_nextImage_text);
        new TextFitHelper().addAll(deleteText, tattooText, likeText, prevImageText, nextImageText);
    }

    /**
     * True only when a fetched author exists and its hash equals the current photo's author hash,
     * so an author from an earlier photo never counts.
     */
    protected boolean isMyAuthor() {
        return author != null && author.getAuthorHash().equals(currentAuthorHash);
    }

    /**
     * A photo already deleted or awaiting deletion is not deletable. Otherwise the SHA-256 of this
     * user's id must match the photo's author hash, ignoring case. Any failure, such as a null
     * author hash, yields false.
     */
    protected boolean isDeletable() {
        try {
            UsersContentManager manager = getTattooApp().getUsersContentManager();
            if (manager.isDeleted(currentPhotoId) || manager.isDeleteRequested(currentPhotoId)) {
                return false;
            }
            String authorId = manager.getUserId();
            String hash = authorId != null ? HashHelper.calculateSHA256(authorId) : null;
            return currentAuthorHash.equalsIgnoreCase(hash);
        } catch (Throwable e) {
            Log.e("UsersContentViewer", "isDeletable has failed", e);
            return false;
        }
    }

    protected boolean isAuthorHidden() {
        return getArgumentFlag(HIDE_AUTHOR_KEY);
    }

    protected boolean isLikeHidden() {
        return getArgumentFlag(HIDE_LIKE_KEY);
    }

    protected boolean isNavigationHidden() {
        return getArgumentFlag(HIDE_NAVIGATION_KEY);
    }

    /**
     * False when there are no arguments or the key is absent, since getBoolean defaults to false.
     */
    protected boolean getArgumentFlag(String key) {
        return getArguments() != null && getArguments().getBoolean(key);
    }

    /**
     * A manager failure is logged and read as not liked, so the like label falls back to its
     * default.
     */
    protected boolean isLiked() {
        try {
            return getTattooApp().getUsersContentManager().isLiked(currentPhotoId);
        } catch (Throwable e) {
            Log.e("UsersContentViewer", "isLiked has failed", e);
            return false;
        }
    }

    /**
     * A manager failure is logged and read as not reported, so the report label falls back to its
     * default.
     */
    protected boolean isReported() {
        try {
            return getTattooApp().getUsersContentManager().isReported(currentPhotoId);
        } catch (Throwable e) {
            Log.e("UsersContentViewer", "isReported has failed", e);
            return false;
        }
    }

    /**
     * Marks the photo liked locally before queueing the like, and only when it is not liked yet,
     * so repeated calls add no second like; the labels are refreshed either way.
     */
    protected void like() {
        try {
            UsersContentManager manager = getTattooApp().getUsersContentManager();
            if (!isLiked()) {
                manager.setLiked(currentPhotoId, true);
                manager.addLike(currentPhotoId);
            }
            updateButtons();
        } catch (Throwable e) {
            Log.e("UsersContentViewer", "like has failed", e);
        }
    }

    /**
     * Reloads the stored index; it needs non-null arguments holding the index and id keys.
     */
    public void reloadCurrentPhoto() {
        showPhoto(getArguments().getInt(PHOTO_INDEX_KEY));
    }

    protected void showNextPhoto() {
        showPhoto(getArguments().getInt(PHOTO_INDEX_KEY) + 1);
    }

    protected void showPreviousPhoto() {
        showPhoto(getArguments().getInt(PHOTO_INDEX_KEY) - 1);
    }

    /**
     * Wraps any index into range, so stepping past either end cycles: with five ids, -1 gives (-1
     * % 5 + 5) % 5 = 4 and 5 gives (0 + 5) % 5 = 0. Returns the enqueued task.
     */
    protected LoadImageTask showPhoto(int index) {
        int[] photosIds = getArguments().getIntArray(PHOTOS_IDS_KEY);
        index = (index % photosIds.length + photosIds.length) % photosIds.length;
        currentPhotoId = photosIds[index];
        try {
            // A failed hash lookup leaves the hash null, which isDeletable turns into false and
            // which hides the author once loading ends.
            UsersContentManager manager = getTattooApp().getUsersContentManager();
            currentAuthorHash = manager.getAuthorHash(currentPhotoId);
        } catch (Throwable e) {
            currentAuthorHash = null;
        }
        getArguments().putInt(PHOTO_INDEX_KEY, index);
        // The previous base bitmap is cleared before currentBitmap is replaced below.
        if (currentBitmap != null) {
            effectView.setBaseBitmap(null, false, false);
        }
        LoadImageTask task;
        // When the activity holds a processed bitmap, the photo loads through a
        // ProcessedImageRequest together with that bitmap and the activity's output bitmap;
        // otherwise a plain LoadImageTask is used.
        currentBitmap = getMainActivity().getProcessedBitmap();
        if (currentBitmap != null) {
            ProcessedImageRequest request = new ProcessedImageRequest(getPhotoUri(), getActivity(), currentBitmap, getMainActivity().getOutputBitmap());
            task = request;
        } else {
            task = new LoadImageTask(getPhotoUri(), getActivity(), false);
        }

        // The task gets the photo's local file, the same path getPhotoUri checks first.
        task.setDownloadDir(getPhotoFile(currentPhotoId));
        taskManager.enqueue(task, null);
        // The author is fetched only when not hidden and not already held for this photo's author
        // hash, which avoids a second fetch when the hash is unchanged.
        if (!isAuthorHidden() && !isMyAuthor()) {
            loadAuthor(currentAuthorHash);
        }
        updateButtons();
        updateDeleteVisibility();
        return task;
    }

    /**
     * Returns whether a showing popup was dismissed, and false when none was showing.
     */
    public boolean closeOptionsPopup() {
        if (optionsPopup != null && optionsPopup.isShowing()) {
            optionsPopup.dismiss();
            return true;
        }
        return false;
    }

    /**
     * Does nothing when the photo is not deletable. On confirmation it deletes, hides the delete
     * item, shows a toast and then navigates back through the activity.
     */
    protected void confirmDelete() {
      if (isDeletable()) {
          deleteDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.users_content_viewer_delete_title)
                  .setMessage(R.string.users_content_viewer_delete_message)
                  .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                          deletePhoto();
                          updateDeleteVisibility();
                          Toast.makeText(getActivity(), R.string.users_content_viewer_delete_confirmation, Toast.LENGTH_LONG).show();
                          getMainActivity().onBackPressed();
                      }
                  }).setNegativeButton(android.R.string.cancel, null).show();
      }
    }

    /**
     * An already liked photo only shows an info toast instead of liking again.
     */
    protected void onLikeClick() {
        if (isLiked()) {
            Toast.makeText(getActivity(), R.string.users_content_viewer_like_info, Toast.LENGTH_LONG).show();
        } else {
            like();
        }
    }

    protected void notifyPhotoLoaded(final boolean cancelled) {
        // If the fragment state is already saved, the callback is deferred until onResume.
        Runnable runnable = new Runnable() {
            // The activity is checked again when the runnable actually runs, since a deferred run
            // may come after detaching.
            @Override
            public void run() {
                if (getActivity() != null) {
                    listener.onPhotoLoaded(UsersContentViewerFragment.this, getPhotoUri(), cancelled);
                }
            }
        };
        // Only the most recent deferred callback is kept; a newer one replaces any still waiting.
        if (isStateSaved()) {
            pendingRunnable = runnable;
        } else {
            runnable.run();
        }
    }

    /**
     * An already reported photo only shows an info toast; otherwise the dialog is kept in
     * reportDialog so onDestroyView can dismiss it.
     */
    protected void onReportClick() {
        if (isReported()) {
            Toast.makeText(getActivity(), R.string.users_content_viewer_report_info, Toast.LENGTH_LONG).show();
        } else {
            reportDialog = createReportDialog(getActivity(), new ReportIssueCallback() {
                @Override
                public void onIssueSelected(final ReportIssue issue) {
                    reportPhoto(issue);
                }
            });
        }
    }

    /**
     * Sends the report with the issue id, marks the photo reported locally and refreshes the
     * labels; any failure is logged and swallowed.
     */
    protected void reportPhoto(ReportIssue reason) {
        try {
            getTattooApp().getUsersContentManager().addReport(currentPhotoId, reason.issueId);
            getTattooApp().getUsersContentManager().setReported(currentPhotoId, true);
            updateButtons();
        } catch (Throwable e) {
            Log.e("UsersContentViewer", "report has failed", e);
        }
    }

    /**
     * Does nothing while no author is held. Any earlier Picasso request on the view is cancelled
     * before the new load, and the default photo serves as both placeholder and error image.
     */
    protected void showAuthor(Picasso picasso) {
        if (author != null) {
            authorName.setText(author.getName());
            int defaultImageId = R.drawable.users_content_ranking_default_photo;
            picasso.cancelRequest(authorPhoto);
            picasso.load(author.getPhotoUri())
                    .error(defaultImageId)
                    .placeholder(defaultImageId)
                    .fit()
                    .centerCrop().into(authorPhoto);

            authorContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onAuthorClicked(UsersContentViewerFragment.this, author);
                }
            });
            authorLoading.setVisibility(View.INVISIBLE);
            authorContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the spinner at once, cancels any previous fetch with interruption and submits a new
     * one. The fetched author is stored from the executor thread, and the finally block always
     * calls setAuthorLoading(false), even on failure, so the spinner is cleared. With no executor
     * only the spinner state changes.
     */
    protected void loadAuthor(final String hash) {
        setAuthorLoading(true);
        if (executor != null) {
            if (authorFuture != null) {
                authorFuture.cancel(true);
            }
            authorFuture = executor.submit(new Runnable() {

                @Override
                public void run() {
                    try {
                        author = UsersContentDownloadingService.fetchAuthor(getTattooApp(), hash);
                    } catch (Exception e) {
                        Log.e("UsersContentViewer", "getAuthor failed", e);
                    } finally {
                        setAuthorLoading(false);
                    }
                }
            });
        }
    }

    /**
     * Each call first clears the name, photo and click handler on the UI thread. While loading,
     * the container stays visible with the spinner; when loading ends it shows the author if it
     * matches the current hash and hides the container otherwise. Without an attached MainActivity
     * nothing happens.
     */
    protected void setAuthorLoading(final boolean loading) {
        final MainActivity activity = getMainActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    authorName.setText("");
                    authorPhoto.setImageBitmap(null);
                    authorContainer.setOnClickListener(null);
                    authorLoading.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
                    if (loading) {
                        authorContainer.setVisibility(View.VISIBLE);
                    }
                    // The author is shown only when it matches the current photo's author hash;
                    // otherwise the container is hidden once loading ends.
                    if (currentAuthorHash != null && isMyAuthor()) {
                        Picasso picasso = activity.getPicasso();
                        showAuthor(picasso);
                    } else if (!loading) {
                        authorContainer.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Labels come from the current like and report state and are refit after each change; each
     * view is null-checked before use.
     */
    protected void updateButtons() {
        if (optionsReportText != null) {
            optionsReportText.setText(isReported() ? R.string.users_content_viewer_reported : R.string.users_content_viewer_report);
            refitText(optionsReportText);
        }
        if (likeText != null) {
            likeText.setText(isLiked() ? R.string.users_content_viewer_liked : R.string.users_content_viewer_like);
            refitText(likeText);
        }
        if (deleteText != null) {
            deleteText.setText(R.string.users_content_viewer_delete);
            refitText(deleteText);
        }
        refitTexts(tattooText, prevImageText, nextImageText);
    }

    /**
     * Needs createOptionsPopup to have run, since it uses optionsDeleteItem and
     * optionsPopupContainer; the container weight follows the item count, 170 with delete shown
     * and 85 without.
     */
    protected void updateDeleteVisibility() {
        boolean visible = isDeletable();
        optionsDeleteItem.setVisibility(visible ? View.VISIBLE : View.GONE);

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) optionsPopupContainer.getLayoutParams();
        layoutParams.weight = visible ? LAYOUT_WEIGHT_BASE * 2 : LAYOUT_WEIGHT_BASE;
        optionsPopupContainer.setLayoutParams(layoutParams);
    }

    /**
     * Fails fast with a ClassCastException when the host activity does not implement
     * UsersContentViewerActionListener.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            listener = (UsersContentViewerActionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnUsersContentViewerActionSelectedCallback");
        }
    }

    /**
     * Setup order matters: views, visibility flags, executor, ads, task manager, click handlers
     * and popup all exist before reloadCurrentPhoto, the last step, uses them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.users_content_viewer, container, false);
        rootLayout = (ViewGroup) rootView.findViewById(R.id.usersContentViewer_root);
        effectView = (EffectView) rootView.findViewById(R.id.usersContentViewer_image);

        deleteLayout = (ViewGroup) rootView.findViewById(R.id.usersContentViewer_deleteLayout);
        deleteButton = rootView.findViewById(R.id.usersContentViewer_delete);
        tattooLayout = (ViewGroup) rootView.findViewById(R.id.usersContentViewer_tattooLayout);
        tattooButton = rootView.findViewById(R.id.usersContentViewer_tattoo);
        likeButton = rootView.findViewById(R.id.usersContentViewer_like);
        prevImage = rootView.findViewById(R.id.usersContentViewer_prevImage);
        nextImage = rootView.findViewById(R.id.usersContentViewer_nextImage);

        deleteSeparator = rootView.findViewById(R.id.usersContentViewer_deleteSeparator);
        tattooSeparator = rootView.findViewById(R.id.usersContentViewer_tattooSeparator);
        likeLayout = rootView.findViewById(R.id.usersContentViewer_likeLayout);
        prevLayout = rootView.findViewById(R.id.usersContentViewer_prevLayout);
        nextLayout = rootView.findViewById(R.id.usersContentViewer_nextLayout);

        initViews(rootView);

        likeLayout.setVisibility(isLikeHidden() ? View.GONE : View.VISIBLE);
        prevLayout.setVisibility(isNavigationHidden() ? View.GONE : View.VISIBLE);
        nextLayout.setVisibility(isNavigationHidden() ? View.GONE : View.VISIBLE);

        authorContainer = (ViewGroup) rootView.findViewById(R.id.usersContentViewer_authorContainer);
        authorPhoto = (ImageView) rootView.findViewById(R.id.usersContentViewer_authorPhoto);
        authorName = (TextView) rootView.findViewById(R.id.usersContentViewer_authorName);
        authorLoading = (ProgressBar) rootView.findViewById(R.id.usersContentViewer_authorLoading);
        // A single-thread executor runs author fetches one at a time, in order.
        executor = Executors.newSingleThreadExecutor();
        authorContainer.setVisibility(isAuthorHidden() ? View.INVISIBLE : View.VISIBLE);

        loadAds(rootView);
        cancelled = false;
        taskManager = new TaskManager(getActivity(), new ImageLoaderCallback() {
            @Override
            public void onTaskFinished(LoadedImage loaded, TaskResult result, Object data) {
                // A missing result or payload leaves newBitmap null.
                Bitmap newBitmap = result != null && result.getPayload() != null
                        ? ((LoadImageTask.LoadedImage) result.getPayload()).bitmap : null;
                Bitmap originalBitmap = getActivity() != null ? getMainActivity().getProcessedBitmap() : null;
                // The result of a cancelled task is discarded; a new bitmap is
                // recycled unless it is the activity's original, which must stay usable.
                if (cancelled) {
                    cancelled = false;
                    if (newBitmap != null && newBitmap != originalBitmap) {
                        newBitmap.recycle();
                    }
                } else if (result != null && result.isSuccess()) {
                    // A successful load becomes the base bitmap; photo-loaded notification comes
                    // only from the failure branch below and from the cancel runnable.
                    effectView.setBaseBitmap(newBitmap, currentBitmap == null, true);
                    currentBitmap = newBitmap == originalBitmap ? originalBitmap : null;
                } else {
                    notifyPhotoLoaded(false);
                }
            }

            @Override
            public void onProgress(String info) {

            }
        }, new Runnable() {
            @Override
            public void run() {
                // The cancelled task still reports once; only that result is discarded.
                cancelled = true;
                notifyPhotoLoaded(true);
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDelete();
            }
        });

        // The shown bitmap is cleared from the EffectView when currentBitmap is held, then the
        // listener gets the photo's URI, local or remote.
        tattooButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentBitmap != null) {
                    effectView.setBaseBitmap(null, false, false);
                }
                listener.onTattooSelected(UsersContentViewerFragment.this, getPhotoUri());
            }
        });

        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLikeClick();
            }
        });

        prevImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPreviousPhoto();
            }
        });

        nextImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNextPhoto();
            }
        });
        optionsButton = rootView.findViewById(R.id.usersContentViewer_options);
        createOptionsPopup();
        optionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup fills the screen, so it is placed at the top-left corner of the root
                // with no offset.
                optionsPopup.showAtLocation(rootLayout, Gravity.TOP | Gravity.LEFT, 0, 0);
            }
        });

        getPhotosDir().mkdirs();

        // Shows any author already held before the current photo is loaded.
        showAuthor(getMainActivity().getPicasso());
        reloadCurrentPhoto();
        return rootView;
    }

    /**
     * shutdownNow interrupts a running author fetch and the null executor stops further fetches;
     * the popup, EffectView bitmap, load task and dialogs are then released before the superclass
     * call.
     */
    @Override
    public void onDestroyView() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }

        if (optionsPopup != null) {
            optionsPopup.dismiss();
        }

        if (effectView != null) {
            effectView.setBaseBitmap(null, currentBitmap == null, false);
        }

        if (taskManager != null) {
            taskManager.detachTask();
            taskManager.dismissDialog();
        }
        // Dialogs may be missing or already detached; failures are ignored.
        try {
            reportDialog.dismiss();
        } catch (Throwable e) {
        }
        try {
            deleteDialog.dismiss();
        } catch (Throwable e) {
        }
        super.onDestroyView();
    }

    /**
     * Runs a photo-loaded callback deferred by notifyPhotoLoaded, then clears it so it runs only
     * once.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (pendingRunnable != null) {
            pendingRunnable.run();
            pendingRunnable = null;
        }
    }
}
