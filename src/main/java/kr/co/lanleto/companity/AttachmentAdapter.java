/*
 * Shows a post's attachments (images, map snapshots, videos, link previews and calendar events) in
 * a RecyclerView, choosing a holder class per item from the item's type string. Binding fills each
 * holder from the shared items list. Click handlers in the holders call back into
 * AttachmentListener to remove or edit items, or start map, browser, calendar and full-screen
 * viewers themselves. Every video holder shares the one SimpleExoPlayer passed in, and the
 * VideoHost records which holder's PlayerView, visibility view and thumbnail overlay currently own
 * it, so a new video first detaches the previous owner. The listener, editable flag and layoutMode
 * are read when holders are built, so they must be set before the list is attached.
 */
package kr.co.lanleto.companity;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import androidx.browser.customtabs.CustomTabsIntent;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import kr.co.lanleto.companity.model.AttachmentItem;
import kr.co.lanleto.companity.q0.AppConstants;
import kr.co.lanleto.companity.r0.MessageBox;
import kr.co.lanleto.companity.r0.ResultListener;
import kr.co.lanleto.companity.org.WindowUtils;
import kr.co.lanleto.companity.photoview.PhotoView;

/**
 * Holds the item list by reference and turns each item's type into one of four holder classes;
 * editable switches delete buttons, the event editors and the touch forwarding used in read-only
 * lists.
 */
public class AttachmentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Maps an item's media URL to the Uri the player should open; it is shared by all video
     * holders so a URL is parsed once and later binds reuse the stored Uri.
     */
    private HashMap<String, Uri> videoUris = new HashMap<>();
    /**
     * Adapter position of the event whose title field last gained focus; the title watcher writes
     * text into an item only while its holder sits at this position, and -1 means none yet.
     */
    private int editingPosition = -1;
    /**
     * Target width in pixels passed to the image loader for image, map and video thumbnails.
     */
    private int imageWidth;
    private ArrayList<AttachmentItem> items;
    private AttachmentListener listener;
    private boolean editable;
    /**
     * Single player shared by every video holder; only one video plays at a time, and whichever
     * holder starts playback takes it over.
     */
    private SimpleExoPlayer player;
    /**
     * Keeps track of the holder currently bound to the player, so another holder can detach it,
     * show its thumbnail overlay and hide its player view before taking over.
     */
    private VideoHost playbackHost;
    /**
     * Layout switch read by the holders and binding: 2 lets images fill the item with FIT_CENTER
     * and leaves their height unfixed, 3 gives image and video items a fixed dimension-resource
     * height.
     */
    private int layoutMode;
    /**
     * Set only for read-only adapters; event holders built afterwards forward their touches to
     * this view's parent.
     */
    private RecyclerView recyclerView;
    /**
     * Callbacks for edits the adapter cannot make itself; onRemove must take the item out of the
     * shared list, because the holder calls notifyItemRemoved right after it.
     */
    public interface AttachmentListener {
        void onRemove(int position);
        void onTimeClick(int dateType, int position);
        void onDateClick(int dateType, int position);
        /**
         * Receives the position of the event whose place field was tapped; without a listener the
         * holder opens the map viewer itself.
         */
        void onPlaceClick(int position);
    }
    /**
     * Host that owns the shared player binding; bindVideo records the new owner, and the getters
     * return the previous owner's views so they can be reset.
     */
    public interface VideoHost {
        PlayerView getPlayerView();
        void bindVideo(Uri uri, PlayerView playerView, VisibilityView visibilityView, View overlayView);
        Uri getVideoUri();
        VisibilityView getVisibilityView();
        View getOverlayView();
    }
    /**
     * Starts with an empty list until setItems is called; player and playbackHost are used by
     * every video holder this adapter creates.
     */
    AttachmentAdapter(int imageWidth, SimpleExoPlayer player, VideoHost playbackHost, int layoutMode, boolean editable) {
        this.imageWidth = imageWidth;
        this.player = player;
        this.playbackHost = playbackHost;
        this.layoutMode = layoutMode;
        this.items = new ArrayList<>();
        this.editable = editable;
    }
    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Keeps the RecyclerView only in read-only mode, where EventViewHolder uses its parent for
     * touch forwarding.
     */
    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        if (!editable) {
            this.recyclerView = recyclerView;
        }
    }


    /**
     * Stores the caller's list itself, not a copy, so removals the listener makes in that list are
     * the ones notifyItemRemoved reports.
     */
    public void setItems(ArrayList<AttachmentItem> items) {
        this.items = items;
    }

    /**
     * Holders check the listener when they are constructed, so a listener set later does not add
     * delete or edit handlers to holders that already exist.
     */
    public void setListener(AttachmentListener listener) {
        this.listener = listener;
    }

    /**
     * The viewType codes come from getItemViewType: 1 video, 3 link, 4 event; 2 and any other
     * value, including -1 for an unknown type, get an image holder.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        if (viewType == 1) {
            return new VideoViewHolder(LayoutInflater.from(context)
                    .inflate(R.layout.video_attachment, parent,false));
        }
        else if (viewType == 3) {
            return new LinkViewHolder(LayoutInflater.from(context)
                    .inflate(R.layout.search_item_with_image, parent,false));
        }
        else if (viewType == 4) {
            return new EventViewHolder(LayoutInflater.from(context)
                    .inflate(R.layout.schedule_attachment_layout, parent,false), context);
        }
        return new ImageViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.attachment_image_view, parent,false));
    }
    /**
     * Fills a recycled holder from the item at position; image, map and video thumbnails are
     * loaded through the image loader, and event items format their start and end from either
     * absolute timestamps or a separate date plus time-of-day.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        Context context = holder.itemView.getContext();
        if (holder instanceof ImageViewHolder)
        {
            final String url;
            GlideRequestBuilder<Drawable> gltRequest;
            ImageView imgContent = ((ImageViewHolder)holder).image;
            // Map items have no media URL; a static-map image URL is built from the stored
            // coordinates, location name and default zoom instead.
            boolean isMapImage = this.items.get(position).getType().equals("map");
            url = ((isMapImage)? WindowUtils.buildStaticMapUrl(this.items.get(position).getLatitude(),
                    this.items.get(position).getLongitude(),
                    AppConstants.defaultZoom,
                    this.items.get(position).getLocationName(),
                    0,
                    0): this.items.get(position).getMediaUrl());
            gltRequest = ImageLoader.with(context).load(url);
            gltRequest.placeholder(new ColorDrawable(Color.BLACK));
            // Height is Integer.MIN_VALUE in layoutMode 2 and the content-height dimension
            // otherwise, so only the other modes size the request to a fixed height.
            gltRequest.override(imageWidth, (layoutMode == 2)?
                    Integer.MIN_VALUE: WindowUtils.getDimensionPixels(imgContent.getContext(), R.dimen.companity_imageContent_height));
            gltRequest.optionalCenterCrop();
            // Map images skip the disk cache, while media images cache the fetched source data.
            gltRequest.diskCacheStrategy((isMapImage)? DiskCacheStrategy.NONE: DiskCacheStrategy.DATA);
            gltRequest.into(imgContent);

        }
        else if (holder instanceof VideoViewHolder)
        {
            VideoViewHolder videoViewHolder = (VideoViewHolder)holder;
            ((VideoViewHolder) holder).prepared = false;
            boolean isVideoLocal = this.items.get(position).isLocalFile();
            String url = this.items.get(position).getMediaUrl();
            GlideRequestBuilder<Drawable> gltReq = ImageLoader.with(context).load(url);
            gltReq.override(imageWidth, Integer.MIN_VALUE);
            gltReq.diskCacheStrategy(DiskCacheStrategy.DATA);
            gltReq.into(videoViewHolder.thumbnail);

            // Local files are re-wrapped on every bind as file Uris, replacing any earlier entry
            // for the same path.
            if (isVideoLocal) {
                Uri localUri = Uri.fromFile(new File(this.items.get(position).getMediaUrl()));
                videoUris.put(url, localUri);
                videoViewHolder.setVideoUri(localUri);
            }
            else
            {
                // First bind of a remote URL parses and stores it; later binds reuse the stored
                // Uri.
                if (!videoUris.containsKey(url)) {
                    String service_base_url = this.items.get(position).getMediaUrl();
                    Uri videoUri = Uri.parse(service_base_url);
                    videoUris.put(service_base_url, videoUri);
                    videoViewHolder.setVideoUri(videoUri);
                }
                else {
                    if (videoUris.get(url) != null) {
                        Uri videoUri = videoUris.get(url);
                        // The thumbnail is restored only when the holder was showing a different
                        // video; a holder rebound to its own Uri keeps its current player or
                        // thumbnail state.
                        if (videoViewHolder.videoUri == null || videoUri.compareTo(videoViewHolder.videoUri) != 0) {
                            videoViewHolder.setVideoUri(videoUri);
                            videoViewHolder.thumbContainer.setVisibility(View.VISIBLE);
                            videoViewHolder.playerView.setVisibility(View.GONE);
                        }
                        ((VideoViewHolder) holder).prepared = true;
                        // Returns early so the visibility reset below does not hide a player that
                        // is already showing this holder's video.
                        return;
                    }
                }
            }
            // Fresh binds start with the thumbnail shown and the player hidden until the user taps
            // play.
            videoViewHolder.thumbContainer.setVisibility(View.VISIBLE);
            videoViewHolder.playerView.setVisibility(View.GONE);
        }
        else if (holder instanceof LinkViewHolder) {
            LinkViewHolder linkViewHolder = (LinkViewHolder)holder;
            GlideRequestBuilder<Drawable> gltReq = ImageLoader.with(linkViewHolder.thumbnail.getContext()).load(this.items.get(position).getPageThumbnail());
            gltReq.centerCrop();
            gltReq.placeholder(R.drawable.preview);
            // Link previews always request a fixed 400 by 400 thumbnail, cropped to the centre.
            gltReq.override(400, 400);
            gltReq.into(linkViewHolder.thumbnail);
            linkViewHolder.titleText.setText(this.items.get(position).getPageTitle());
            linkViewHolder.urlText.setText(this.items.get(position).getPageUrl());
            linkViewHolder.snippetText.setText(this.items.get(position).getPageSnippet());
        }
        else if (holder instanceof EventViewHolder) {
            EventViewHolder eventViewHolder = (EventViewHolder)holder;
            AttachmentItem item = this.items.get(position);
            eventViewHolder.titleField.setText(item.getEventTitle());
            // A single space, not an empty string, is shown when the event has no location name.
            eventViewHolder.placeText.setText((item.getLocationName() == null)? " ": item.getLocationName());
            Calendar calendar = Calendar.getInstance();
            // A non-zero absolute end time wins; its date uses the locale's long date format and
            // its time is padded to two digits per field, so 7:05 shows as "07:05".
            if (item.getEventEndTime() != 0) {
                calendar.setTimeInMillis(item.getEventEndTime());
                String date = DateFormat.getDateInstance(DateFormat.LONG).format(calendar.getTime());
                eventViewHolder.dateToText.setText(date);
                String time = String.format("%s:%s",
                        (calendar.get(Calendar.HOUR_OF_DAY) > 9) ?
                                String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)):
                                "0"+calendar.get(Calendar.HOUR_OF_DAY),
                        (calendar.get(Calendar.MINUTE) > 9) ?
                                String.valueOf(calendar.get(Calendar.MINUTE)):
                                "0"+calendar.get(Calendar.MINUTE));
                eventViewHolder.timeToText.setText(time);
            }
            else {
                String time;
                // Without an absolute time, the time-of-day value is milliseconds since midnight:
                // 45,000,000 gives 45,000,000 / 3,600,000 = 12 hours and 750 % 60 = 30 minutes,
                // shown as "12:30".
                if (item.getEndTimeOfDay() != null) {
                    int hours = (item.getEndTimeOfDay() / (60 * 60 * 1000) % 24);
                    int mins = (item.getEndTimeOfDay() / (60 * 1000) % 60);
                    time = (((hours == 12) ? 12 : (hours > 9) ? hours : "0" + String.valueOf(hours)) +
                            ":" + (mins > 9 ? mins : ("0" + String.valueOf(mins))));
                    eventViewHolder.timeToText.setText(time);
                }
                else
                    eventViewHolder.timeToText.setText("");
                // An end date of 0 means no date and leaves the field empty.
                String date = ((item.getEndDate() == 0)? "":DateFormat.getDateInstance(DateFormat.LONG).format(new Date(item.getEndDate())));
                eventViewHolder.dateToText.setText(date);
            }


            // Start fields follow the same rules as the end fields above, written into the from
            // views.
            if (item.getEventBeginTime() != 0) {
                calendar.setTimeInMillis(item.getEventBeginTime());
                String date = DateFormat.getDateInstance(DateFormat.LONG).format(calendar.getTime());
                eventViewHolder.dateFromText.setText(date);
                String time = String.format("%s:%s",
                        (calendar.get(Calendar.HOUR_OF_DAY) > 9) ?
                                String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)):
                                "0"+calendar.get(Calendar.HOUR_OF_DAY),
                        (calendar.get(Calendar.MINUTE) > 9) ?
                                String.valueOf(calendar.get(Calendar.MINUTE)):
                                "0"+calendar.get(Calendar.MINUTE));
                eventViewHolder.timeFromText.setText(time);
            }
            else {
                String time;
                // Same conversion as the end time: 32,700,000 ms gives 9 hours and 5 minutes,
                // shown as "09:05".
                if (item.getStartTimeOfDay() != null) {
                    int hours = (item.getStartTimeOfDay() / (60 * 60 * 1000) % 24);
                    int mins = (item.getStartTimeOfDay() / (60 * 1000) % 60);
                    time = (((hours == 12) ? 12 : (hours > 9) ? hours : "0" + String.valueOf(hours)) +
                            ":" + (mins > 9 ? mins : ("0" + String.valueOf(mins))));
                    eventViewHolder.timeFromText.setText(time);
                }
                else
                    eventViewHolder.timeFromText.setText("");
                String date = ((item.getStartDate() == 0)? "":DateFormat.getDateInstance(DateFormat.LONG).format(new Date(item.getStartDate())));
                eventViewHolder.dateFromText.setText(date);
            }
            eventViewHolder.allDayButton.setSelected(item.isAllDay());
            // All-day events hide both time fields and the time icon and disable the fields so
            // they cannot open the time pickers.
            if (item.isAllDay()) {
                eventViewHolder.timeFromText.setVisibility(View.GONE);
                eventViewHolder.timeToText.setVisibility(View.GONE);
                eventViewHolder.timeIcon.setVisibility(View.GONE);
                eventViewHolder.allDayButton.setVisibility(View.VISIBLE);
                eventViewHolder.timeFromText.setEnabled(false);
                eventViewHolder.timeToText.setEnabled(false);
                if (editable)
                    eventViewHolder.allDayButton.setTextColor(ContextCompat.getColor(context, R.color.vote_limit_selected));
            }
            else {
                eventViewHolder.timeIcon.setVisibility(View.VISIBLE);
                eventViewHolder.timeToText.setVisibility(View.VISIBLE);
                eventViewHolder.timeFromText.setVisibility(View.VISIBLE);
                eventViewHolder.timeFromText.setEnabled(true);
                eventViewHolder.timeToText.setEnabled(true);
                // A read-only event that is not all-day hides the all-day button; an editable one
                // keeps it visible and uses the unselected colour.
                if (!editable)
                    eventViewHolder.allDayButton.setVisibility(View.GONE);
                else
                    eventViewHolder.allDayButton.setTextColor(ContextCompat.getColor(context, R.color.vote_limit_unselected));
            }
        }
    }
    /**
     * Turns the item's type string into the holder code used by onCreateViewHolder; an unlisted
     * type returns -1.
     */
    @Override
    public int getItemViewType(int position) {
        int viewType = -1;
        switch (this.items.get(position).getType()) {
            // Images share the map view type; both are shown by ImageViewHolder
            case "image":
                viewType = 2;
                break;
            case "video":
                viewType = 1;
                break;
            case "map":
                viewType = 2;
                break;
            case "link":
                viewType = 3;
                break;
            case "event":
                viewType = 4;
                break;
        }
        return viewType;
    }
    /**
     * Shows a page preview with thumbnail, title, URL and snippet, and opens the URL in a custom
     * tab when tapped.
     */
    public class LinkViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        TextView titleText;
        TextView urlText;
        TextView snippetText;

        public LinkViewHolder(View itemView) {
            super(itemView);
            // In layoutMode 2 the preview fills its parent; otherwise it takes the feed image
            // height from resources.
            itemView.setLayoutParams((layoutMode == 2)?
                    new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT):
                    new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            WindowUtils.getDimensionPixels(itemView.getContext(), R.dimen.feed_item_image_height)));
            this.thumbnail = itemView.findViewById(R.id.thumbImg);
            this.titleText = itemView.findViewById(R.id.title);
            this.urlText = itemView.findViewById(R.id.url);
            this.snippetText = itemView.findViewById(R.id.snippet);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the URL back from the bound text view, so it opens whatever text the
                    // last bind wrote there.
                    String url = urlText.getText().toString();
                    if(Patterns.WEB_URL.matcher(url).matches()) {
                        if (!url.startsWith("http://") && !url.startsWith("https://"))
                            url = "http://" + url;
                        try {
                            new CustomTabsIntent.Builder().build().launchUrl(itemView.getContext(), Uri.parse(url));
                        }
                        catch (Exception e) {
                            String status;
                            // Only a missing activity leads to the store page; any other failure
                            // just shows the generic toast.
                            if (e instanceof ActivityNotFoundException) {
                                // No browser can open the link: offer Chrome in the store
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.android.chrome"));
                                browserIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                        Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                                itemView.getContext().startActivity(browserIntent);
                                status = "Browser not found, please install chrome";
                            }
                            else
                                status = "unable to open the link";
                            Toast.makeText(itemView.getContext(),status, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
            // The delete button shows only when a listener was set before this holder was built.
            if (listener != null) {
                ImageView deleteAttachment = itemView.findViewById(R.id.delete_attachment);
                deleteAttachment.setVisibility(View.VISIBLE);
                deleteAttachment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener removes the item first; getAdapterPosition still returns
                        // the old position because the adapter has not yet been told of the
                        // removal.
                        listener.onRemove(getAdapterPosition());
                        AttachmentAdapter.this.notifyItemRemoved(getAdapterPosition());
                    }
                });
            }
        }
    }
    /**
     * Shows an image or a map snapshot; tapping it opens the map viewer for maps and a zoomable
     * full-screen dialog for images.
     */
    public class ImageViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        public ImageViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.attachmentContent);
            if (layoutMode == 3)
               itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        WindowUtils.getDimensionPixels(itemView.getContext(), R.dimen.feed_item_image_height)));
            // layoutMode 2 fits the whole image inside the view; other modes crop it to fill.
            image.setScaleType((layoutMode == 2)?ImageView.ScaleType.FIT_CENTER: ImageView.ScaleType.CENTER_CROP);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at tap time so it follows moves and removals made after
                    // binding.
                    int position = getAdapterPosition();
                    if (items.get(position).getType().equals("map")){
                        StoreLocation destLocationInfo = new StoreLocation();
                        AttachmentItem attachmentItem = items.get(position);
                        destLocationInfo.setLatitude(attachmentItem.getLatitude());
                        destLocationInfo.setLongitude(attachmentItem.getLongitude());
                        destLocationInfo.setAddress(attachmentItem.getLocationName());
                        destLocationInfo.setName(attachmentItem.getLocationName());
                        // A new StoreLocation with orientation 0 gets 15 before it is passed to
                        // the map screen.
                        if (destLocationInfo.getOrientation() == 0)
                            destLocationInfo.setOrientation(15);
                        Intent intent = new Intent(image.getContext(), MapViewActivity.class);
                        intent.putExtra("IsSearchDragDisabled", true);
                        intent.putExtra("LocationInfo", destLocationInfo);
                        image.getContext().startActivity(intent);
                    }
                    else {
                        // Builds a full-screen, cancelable dialog with a zoomable view and a
                        // centred spinner layered in one FrameLayout; the spinner stays until the
                        // load succeeds or fails.
                        final Dialog dialog = new Dialog(image.getContext(), R.style.FullDialogTheme);
                        FrameLayout frameLayout = new FrameLayout(image.getContext());
                        PhotoView touchView = new PhotoView(image.getContext());
                        touchView.setLayoutParams(new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        final ProgressBar progressBar = new ProgressBar(image.getContext());
                        progressBar.setLayoutParams(new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                        touchView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        touchView.setLayoutParams(new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        dialog.setCanceledOnTouchOutside(true);
                        dialog.setCancelable(true);
                        // Loads the full media URL, not the resized thumbnail request used in the
                        // list.
                        GlideRequestBuilder<Drawable> builder = ImageLoader.with(image.getContext())
                                .load(items.get(position).getMediaUrl())
                                .listener(new RequestListener<Drawable>() {
                                    @Override
                                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                        progressBar.setVisibility(View.GONE);
                                        Toast.makeText(itemView.getContext(), R.string.image_not_loaded, Toast.LENGTH_SHORT).show();
                                        dialog.cancel();
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                        progressBar.setVisibility(View.GONE);
                                        return false;
                                    }

                                });
                        builder.diskCacheStrategy(DiskCacheStrategy.DATA);
                        builder.into(touchView);
                        frameLayout.addView(touchView);
                        frameLayout.addView(progressBar);
                        dialog.setContentView(frameLayout);
                        dialog.show();
                    }
                }
            });
            // Editable adapters show the delete button, whose handler calls the listener, so a
            // listener must be set before holders are created in that mode.
            if (editable) {
                itemView.findViewById(R.id.delete_attachment).setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.delete_attachment).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onRemove(getAdapterPosition());
                        AttachmentAdapter.this.notifyItemRemoved(getAdapterPosition());
                    }
                });
            }
            else
                itemView.findViewById(R.id.delete_attachment).setVisibility(View.GONE);

        }

    }
    /**
     * Shows a video as a thumbnail until it is played; all holders share one player, and the
     * VideoHost records which holder's views currently own it.
     */
    public class VideoViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        PlayerView playerView;
        FrameLayout thumbContainer;
        Uri videoUri;
        VisibilityView visibilityView;
        /**
         * True once a Uri is set for the bound item; a tap on the item itself only starts playback
         * when it is true.
         */
        boolean prepared;
        public VideoViewHolder(View itemView) {
            super(itemView);
            if (layoutMode == 3)
                itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        WindowUtils.getDimensionPixels(itemView.getContext(), R.dimen.companity_video_view_height)));
            playerView = itemView.findViewById(R.id.videoAttachment);
            visibilityView = itemView.findViewById(R.id.visibilityView);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            thumbContainer = itemView.findViewById(R.id.thumbContainer);
            // Play button: takes the shared player over from the previous holder if needed, arms
            // the visibility pause and starts playback.
            playerView.findViewById(R.id.exo_play).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When the host last bound a different Uri object, the previous owner is
                    // detached, its thumbnail overlay restored and its player view hidden before
                    // this holder's surface takes the player.
                    if (videoUri != playbackHost.getVideoUri()) {
                        player.setPlayWhenReady(false);
                        player.getPlaybackState();
                        if (playbackHost.getPlayerView() != null) {
                            playbackHost.getPlayerView().setPlayer(null);
                            playbackHost.getVisibilityView().setPlayingListener(null);
                            playbackHost.getOverlayView().setVisibility(View.VISIBLE);
                            playbackHost.getPlayerView().setVisibility(View.GONE);
                        }
                        player.setVideoSurfaceView((SurfaceView)playerView.getVideoSurfaceView());
                        playbackHost.bindVideo(videoUri, playerView, visibilityView, thumbContainer);
                        MediaSource mediaSource = buildMediaSource(videoUri, items.get(getAdapterPosition()).isLocalFile());
                        // Preparing with both reset flags starts the new source from the beginning
                        // with no state carried over from the previous video.
                        player.prepare(mediaSource,true, true);
                    }
                    // Playback pauses whenever the visibility view reports a change, for example
                    // when the item scrolls away.
                    visibilityView.setPlayingListener(new VisibilityView.PlayingListener() {
                        @Override
                        public void onPlayingChanged() {
                            player.setPlayWhenReady(false);
                            player.getPlaybackState();
                        }
                    });
                    player.setPlayWhenReady(true);
                    player.getPlaybackState();
                }
            });
            // Pause also removes the visibility listener so a later visibility change does not act
            // on a stopped video.
            playerView.findViewById(R.id.exo_pause).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    visibilityView.setPlayingListener(null);
                    player.setPlayWhenReady(false);
                    player.getPlaybackState();
                }
            });
            // Full screen is offered only when this item's URL has a stored Uri; otherwise a "not
            // ready" toast is shown.
            playerView.findViewById(R.id.exo_fullscreen).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (videoUris.get(items.get(getAdapterPosition()).getMediaUrl()) != null) {
                        final Dialog dialog = new Dialog(playerView.getContext(), R.style.FullDialogTheme);
                        // A second PlayerView in a dialog takes the shared player; its own
                        // full-screen button closes the dialog.
                        PlayerView touchView = new PlayerView(playerView.getContext());
                        touchView.setBackgroundColor(Color.BLACK);
                        touchView.setPlayer(player);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        touchView.setLayoutParams(new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        dialog.setCanceledOnTouchOutside(true);
                        dialog.setCancelable(true);
                        touchView.findViewById(R.id.exo_fullscreen).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.cancel();
                            }
                        });
                        dialog.setContentView(touchView);
                        dialog.show();
                        // On dismiss the dialog's view lets go of the player and the surface and
                        // player go back to the inline view; the listener is set after show but
                        // still fires on the later dismiss.
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                touchView.setPlayer(null);
                                player.setVideoSurfaceView((SurfaceView)playerView.getVideoSurfaceView());
                                playerView.setPlayer(player);
                            }
                        });
                    }
                    else
                        Toast.makeText(playerView.getContext(), R.string.video_not_ready, Toast.LENGTH_SHORT).show();
                }
            });
            // Tapping the item works like play but attaches the player to this holder's view
            // directly, then swaps the thumbnail for the player.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (prepared) {
                        if (videoUri != playbackHost.getVideoUri()) {
                            player.setPlayWhenReady(false);
                            player.getPlaybackState();
                            if (playbackHost.getPlayerView() != null) {
                                playbackHost.getPlayerView().setPlayer(null);
                                playbackHost.getVisibilityView().setPlayingListener(null);
                                playbackHost.getOverlayView().setVisibility(View.VISIBLE);
                                playbackHost.getPlayerView().setVisibility(View.GONE);
                            }
                            playerView.setPlayer(player);
                            playbackHost.bindVideo(videoUri, playerView, visibilityView, thumbContainer);
                            MediaSource mediaSource = buildMediaSource(videoUri, items.get(getAdapterPosition()).isLocalFile());
                            player.prepare(mediaSource, true, true);

                        }
                        visibilityView.setPlayingListener(new VisibilityView.PlayingListener() {
                            @Override
                            public void onPlayingChanged() {
                                player.setPlayWhenReady(false);
                                player.getPlaybackState();
                            }
                        });
                        thumbContainer.setVisibility(View.GONE);
                        playerView.setVisibility(View.VISIBLE);
                        player.setPlayWhenReady(true);
                        player.getPlaybackState();
                    }
                    else
                        Toast.makeText(playerView.getContext(), R.string.video_not_ready, Toast.LENGTH_SHORT).show();
                }
            });
            if (editable) {
                itemView.findViewById(R.id.delete_attachment).setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.delete_attachment).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onRemove(getAdapterPosition());
                        AttachmentAdapter.this.notifyItemRemoved(getAdapterPosition());
                    }
                });
            }
        }
        /**
         * Local files are read through a data source factory that opens file Uris; remote videos
         * go through an HTTP source; both use progressive loading with the default extractors.
         */
        private MediaSource buildMediaSource(Uri uri, boolean isLocal) {
            return new ProgressiveMediaSource.Factory(
                    (isLocal)? new DefaultDataSourceFactory(thumbContainer.getContext(), "a"):
                            new DefaultHttpDataSource.Factory().setUserAgent("ua"),
                    new DefaultExtractorsFactory()).createMediaSource(MediaItem.fromUri(uri));
        }
        /**
         * Setting a Uri also marks the holder ready, which is how onBindViewHolder enables taps
         * for the bound item.
         */
        public void setVideoUri(Uri videoUri) {
            this.videoUri = videoUri;
            this.prepared = true;
        }
    }
    /**
     * Shows an event's title, dates, times, place and all-day flag; in editable mode taps go to
     * the listener's pickers, and in read-only mode the holder offers to add the event to the
     * device calendar.
     */
    public class EventViewHolder extends RecyclerView.ViewHolder {
        EditText titleField;
        TextView dateFromText;
        TextView dateToText;
        TextView timeFromText;
        TextView timeToText;
        TextView placeText;
        Button allDayButton;
        ImageView clearButton;
        ImageView timeIcon;
        TextWatcher titleWatcher;
        public EventViewHolder(View itemView, final Context context) {
            super(itemView);
            // In read-only mode touches on the event are passed to the list's parent view rather
            // than handled here.
            if (recyclerView != null) {
                itemView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return ((ViewGroup)recyclerView.getParent()).onTouchEvent(event);
                    }
                });
            }
            titleField = itemView.findViewById(R.id.event_title_txt);
            dateFromText = itemView.findViewById(R.id.event_date_from_txt);
            dateToText = itemView.findViewById(R.id.event_date_to_txt);
            timeFromText = itemView.findViewById(R.id.event_time_from_txt);
            timeToText = itemView.findViewById(R.id.event_time_to_txt);
            placeText = itemView.findViewById(R.id.event_place_txt);
            allDayButton = itemView.findViewById(R.id.btn_all_day);
            timeIcon = itemView.findViewById(R.id.event_time_icn);
            clearButton = itemView.findViewById(R.id.clear_title);
            // The title can be edited only when the adapter is editable.
            titleField.setEnabled(editable);
            // Title syncing and the date and time pickers are wired only when a listener existed
            // at construction time.
            if (listener != null) {
                // The watcher is read when focus changes, after the constructor has assigned it
                // below; gaining focus claims editingPosition for this holder.
                titleField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        final int position = getAdapterPosition();
                        if (hasFocus) {
                            editingPosition = position;
                            titleField.addTextChangedListener(titleWatcher);
                        }
                        else {
                            titleField.removeTextChangedListener(titleWatcher);
                            InputMethodManager mgr = (InputMethodManager)
                                    context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            // Losing focus stops title syncing and closes the soft keyboard.
                            mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        }
                    }
                });
                titleWatcher = new TextWatcher() {

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    // onBindViewHolder also calls setText on the title; the position check stops a
                    // recycled holder writing one item's title into another item, and the watcher
                    // removes itself in that case.
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        final int position = getAdapterPosition();
                        if (editingPosition == position)
                            items.get(position).setEventTitle(s.toString());
                        else
                            titleField.removeTextChangedListener(titleWatcher);
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                };
                titleField.addTextChangedListener(titleWatcher);
                dateFromText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Date codes 3 and 4 mark the start and end date fields; the time fields
                        // below use 1 and 2.
                        listener.onDateClick(3, getAdapterPosition());
                    }
                });
                dateToText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onDateClick(4, getAdapterPosition());
                    }
                });
                timeFromText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onTimeClick(1, getAdapterPosition());
                    }
                });
                timeToText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onTimeClick(2, getAdapterPosition());
                    }
                });
            }
            // Editable mode: the clear button removes the event through the listener, and the
            // all-day button toggles the flag in the item and on screen.
            if (editable) {
                clearButton.setImageResource(R.drawable.icon_calendar_close);
                clearButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onRemove(getAdapterPosition());
                        AttachmentAdapter.this.notifyItemRemoved(getAdapterPosition());
                    }
                });
                allDayButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Flips the selection first, then copies the new state into the item and
                        // uses it to enable or hide both time fields, matching what
                        // onBindViewHolder shows for the same flag.
                        allDayButton.setSelected(!allDayButton.isSelected());
                        items.get(getAdapterPosition()).setAllDay(allDayButton.isSelected());
                        timeFromText.setEnabled(!allDayButton.isSelected());
                        timeToText.setEnabled(!allDayButton.isSelected());
                        if (allDayButton.isSelected()) {
                            timeIcon.setVisibility(View.GONE);
                            timeToText.setVisibility(View.GONE);
                            timeFromText.setVisibility(View.GONE);
                            allDayButton.setTextColor(ContextCompat.getColor(context, R.color.vote_limit_selected));
                        }
                        else {
                            timeIcon.setVisibility(View.VISIBLE);
                            timeToText.setVisibility(View.VISIBLE);
                            timeFromText.setVisibility(View.VISIBLE);
                            allDayButton.setTextColor(ContextCompat.getColor(context, R.color.vote_limit_unselected));
                        }
                    }
                });
            }
            else {
                // Read-only mode blocks every way of editing the title and disables the all-day
                // button.
                titleField.setClickable(false);
                titleField.setFocusableInTouchMode(false);
                titleField.setMovementMethod(null);
                titleField.setKeyListener(null);
                allDayButton.setClickable(false);
                placeText.setHint("");
                // In read-only mode the clear button shows the calendar icon and asks before
                // adding the event to the device calendar.
                clearButton.setImageResource(R.drawable.icon_calendar_down);
                clearButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MessageBox messageBox = new MessageBox(context);
                        ResultListener resultListener = new ResultListener() {
                            @Override
                            public void onResult(int result) {
                                // A result of 1 opens the calendar insert screen filled with the
                                // event's title, absolute begin and end times, all-day flag and
                                // location; any other result does nothing.
                                if (result == 1) {
                                    AttachmentItem item = items.get(getAdapterPosition());
                                    Intent intent = new Intent(Intent.ACTION_INSERT);
                                    intent.setData(CalendarContract.Events.CONTENT_URI);
                                    intent.putExtra(CalendarContract.Events.TITLE, item.getEventTitle());
                                    intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, item.getEventBeginTime());
                                    intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, item.getEventEndTime());
                                    intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, item.isAllDay());
                                    intent.putExtra(CalendarContract.Events.EVENT_LOCATION, item.getLocationName());

                                    context.startActivity(intent);
                                }
                            }
                        };
                        messageBox.setMessage(context.getString(R.string.create_event_promt));
                        messageBox.setResultListener(resultListener);
                        messageBox.setType("MsgBoxTypeConfirmCancel");
                        // The box cannot be dismissed by cancelling, so the choice is always made
                        // through its buttons.
                        messageBox.setCancelable(false);
                        messageBox.show(context);
                    }
                });
            }
            // A listener takes the place tap; without one the holder opens the map viewer itself.
            placeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int position = getAdapterPosition();
                    if (listener != null)
                        listener.onPlaceClick(position);
                    else {
                        AttachmentItem item = items.get(position);
                        // The map viewer opens only when both latitude and longitude are non-zero;
                        // an event without coordinates ignores the tap.
                        if (item.getLatitude() != 0 && item.getLongitude() != 0) {
                            StoreLocation destLocationInfo = new StoreLocation();
                            destLocationInfo.setLatitude(item.getLatitude());
                            destLocationInfo.setLongitude(item.getLongitude());
                            destLocationInfo.setAddress(item.getLocationName());
                            destLocationInfo.setName(item.getLocationName());
                            if (destLocationInfo.getOrientation() == 0)
                                destLocationInfo.setOrientation(15);
                            Intent intent = new Intent(placeText.getContext(), MapViewActivity.class);
                            intent.putExtra("IsSearchDragDisabled", true);
                            intent.putExtra("LocationInfo", destLocationInfo);
                            placeText.getContext().startActivity(intent);
                        }
                    }
                }
            });
        }
    }
}
