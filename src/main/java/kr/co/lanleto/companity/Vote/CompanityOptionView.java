/*
 * Shows one editable vote option with a text field, a limit field and image, video, link and map
 * attachment buttons, and keeps the attachment data that callers hand in through the setters.
 * Pressing an attachment button opens a full-screen preview in a single dialog that every preview
 * shares, and each preview replaces that dialog's content. Each preview's delete button calls
 * ClickEvents.onAttachmentRemoved with this view's id and one of the type strings "image", "map",
 * "link" or "video". In this file only setClickEvents calls bindListeners, so the close, text and
 * attachment listeners are attached only when a ClickEvents is set. Releasing the back key clears
 * focus from the option text and calls onBackPressed.
 */
package kr.co.lanleto.companity.Vote;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import kr.co.lanleto.companity.GlideRequestBuilder;
import kr.co.lanleto.companity.ImageLoader;
import kr.co.lanleto.companity.R;
import kr.co.lanleto.companity.Search.SearchItem;
import kr.co.lanleto.companity.StoreLocation;
import kr.co.lanleto.companity.org.WindowUtils;
import kr.co.lanleto.companity.photoview.PhotoView;

public class CompanityOptionView extends FrameLayout {
    /**
     * Created once in init and reused by every preview method. Each show replaces its content
     * view, so only one preview can be open at a time.
     */
    private Dialog previewDialog;
    private ClickEvents clickEvents;
    // Attachment variables
    private boolean localImage;
    private String attachedImageUri; // Glide Image Uri.
    /**
     * Only stored and returned here. The preview methods do not read it.
     */
    private boolean localVideo;
    /**
     * showVideoPreview parses this with Uri.parse and plays it, so it must be set before the video
     * button is pressed.
     */
    private String attachedVideoUrl;
    // Browser Variables
    private SearchItem attachedUrlSearchItem;
    // Location variables
    private StoreLocation locationInfo;
    /**
     * Assigned only outside edit mode, so it stays null in a layout-editor preview.
     */
    private EditText optionTxt;
    private EditText limitTxt;
    ImageButton imgAttachmentIndicator;
    ImageButton vdoAttachmentIndicator;
    ImageButton linkAttachmentIndicator;
    ImageButton mapAttachmentIndicator;


    /**
     * Only stored and returned. Nothing else in this class reads it.
     */
    private Long dateData;

    /**
     * A separate stored value. setText does not change what optionTxt shows.
     */
    private String text;


    /**
     * Every constructor calls init, which inflates the layout and finds the child views. Listeners
     * are not attached until setClickEvents runs.
     */
    public CompanityOptionView(Context context) {
        super(context);
        init(context);
    }

    public CompanityOptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CompanityOptionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    void bindListeners() {
        ImageButton close = findViewById(R.id.opt_close);
        // Checked once when binding, so the close button gets no listener if this runs while
        // clickEvents is null. The text-field listeners below check clickEvents at event time
        // instead.
        if (clickEvents != null) {
            close.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes this view's id as the argument that the interface declares as
                    // adapterPosition.
                    clickEvents.onOptionClosed(getId());
                }
            });
        }
        EditText editTextOption = findViewById(R.id.option_txt);
        editTextOption.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickEvents != null) {
                    clickEvents.onOptionClicked(CompanityOptionView.this.getId());
                }
            }
        });
        // Gaining focus is reported the same way as a click, so tapping the field and moving focus
        // into it both notify the listener. Losing focus (b false) is ignored.
        editTextOption.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (clickEvents != null && b) {
                    clickEvents.onOptionClicked(CompanityOptionView.this.getId());
                }
            }
        });
        imgAttachmentIndicator.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // false selects the attached image instead of the static map.
                showImagePreview((false));
            }
        });
        vdoAttachmentIndicator.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showVideoPreview();
            }
        });
        linkAttachmentIndicator.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showLinkPreview();
            }
        });
        mapAttachmentIndicator.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showMapPreview();
            }
        });
    }

    void init(Context context) {
        String infService = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li;
        li = (LayoutInflater) context
                .getSystemService(infService);
        // attachToRoot true makes the inflated views children of this FrameLayout, which is why
        // the findViewById calls below find them.
        li.inflate(R.layout.companity_option_view, this, true);

        previewDialog = new Dialog(getContext(), R.style.FullDialogTheme);
        previewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A touch outside the dialog dismisses the preview, just like the close buttons do.
        previewDialog.setCanceledOnTouchOutside(true);

        if (!isInEditMode()) {
            optionTxt = findViewById(R.id.option_txt);
        }
        imgAttachmentIndicator = findViewById(R.id.opt_img_attach);
        vdoAttachmentIndicator = findViewById(R.id.opt_vdo_attach);
        mapAttachmentIndicator = findViewById(R.id.opt_place_attach);
        linkAttachmentIndicator = findViewById(R.id.opt_weburl_attach);
        limitTxt = findViewById(R.id.opt_limit_number);
    }


    /**
     * Picks the URL to load: the static-map URL built from locationInfo when isMap is true,
     * otherwise attachedImageUri. It shows the dialog and then has Glide load into the PhotoView
     * while the progress bar stays visible.
     */
    public void showImagePreview(final boolean isMap) {
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view  = li.inflate(R.layout.image_preview_remove, null);
        PhotoView photoView = view.findViewById(R.id.photo_view);
        String glideUrl = null;
        if (isMap) {
            // A coordinate of exactly 0.0 on either axis counts as no location, and glideUrl stays
            // null. For example, latitude 37.5 with longitude 0.0 builds no map URL.
            if (locationInfo.getLatitude() != 0.0 && locationInfo.getLongitude() != 0.0) {
                glideUrl = WindowUtils.buildStaticMapUrl(locationInfo.getLatitude(), locationInfo.getLongitude(), locationInfo.getOrientation(), locationInfo.getName(), locationInfo.getWidth(), locationInfo.getHeight());
            }
        } else {
            glideUrl = attachedImageUri;
        }
        final View progressBar = view.findViewById(R.id.progress_bar);
        previewDialog.setCancelable(true);
        previewDialog.setContentView(view);
        // The dialog is shown before the load starts, so the progress bar can be seen while the
        // image loads.
        previewDialog.show();
        GlideRequestBuilder<Drawable> glideRequestBuilder = ImageLoader.with(getContext()).load(glideUrl).listener(new RequestListener<Drawable>() {

            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                // On failure the user gets a toast and the dialog is cancelled. Returning false
                // lets Glide go on with its own failure handling.
                Toast.makeText(getContext(), R.string.image_not_loaded, Toast.LENGTH_SHORT).show();
                previewDialog.cancel();
                progressBar.setVisibility(GONE);
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                progressBar.setVisibility(GONE);
                return false;
            }
        });
        // DATA caches the fetched source data rather than the decoded and transformed result.
        glideRequestBuilder.diskCacheStrategy(DiskCacheStrategy.DATA);
        glideRequestBuilder.into(photoView);
        view.findViewById(R.id.close_fragment).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                previewDialog.dismiss();
            }
        });

        view.findViewById(R.id.toolbar_delete).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reports "map" or "image" depending on which preview is open, so the listener
                // knows which attachment to drop.
                clickEvents.onAttachmentRemoved(CompanityOptionView.this.getId(), isMap ? "map" : "image");
                previewDialog.dismiss();
            }
        });
    }


    public boolean isLocalImage() {
        return localImage;
    }

    public boolean isLocalVideo() {
        return localVideo;
    }

    /**
     * Loads attachedUrlSearchItem's URL in a WebView inside the shared dialog. The progress view
     * is hidden when the page finishes.
     */
    public void showLinkPreview() {
        final View view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.link_preview_layout, null);
        WebView webView = view.findViewById(R.id.web_link_view);
        webView.loadUrl(attachedUrlSearchItem.getUrl());
        previewDialog.setCancelable(true);
        previewDialog.setContentView(view);
        previewDialog.show();

        view.findViewById(R.id.close_fragment).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                previewDialog.dismiss();
            }
        });

        // Setting a WebViewClient keeps the page and its navigations inside this WebView.
        // onPageFinished hides the spinner.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView loadedView, String url) {
                view.findViewById(R.id.web_progress).setVisibility(GONE);
            }
        });

        view.findViewById(R.id.toolbar_delete).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                clickEvents.onAttachmentRemoved(CompanityOptionView.this.getId(), "link");
                previewDialog.dismiss();
            }
        });
    }

    /**
     * The pre-IME stage sees the back key before an open soft keyboard handles it. Only ACTION_UP
     * reacts, so one press fires once. Returning super's result keeps the normal back handling.
     */
    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP) {
            optionTxt.clearFocus();
            clickEvents.onBackPressed();
        }
        return super.dispatchKeyEventPreIme(event);

    }

    /**
     * The map preview is the image preview with a static-map URL, and its delete button reports
     * "map".
     */
    public void showMapPreview() {
        showImagePreview(true);
    }

    /**
     * Builds a new player for each preview, playing attachedVideoUrl. Close pauses it like the
     * pause button, and dismissing the dialog, which close and delete both do, releases it.
     */
    public void showVideoPreview() {
        final View view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.video_preview_remove, null);

        final PlayerView videoView = view.findViewById(R.id.video_view);
        final SimpleExoPlayer player = new SimpleExoPlayer.Builder(getContext()).build();
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(getContext(), "a");

        // The two true flags reset the position and the player state before preparing.
        // setPlayWhenReady(true) then starts playback as soon as the player is ready.
        player.prepare(new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(Uri.parse(attachedVideoUrl))), true, true);
        player.setPlayWhenReady(true);
        player.getPlaybackState();
        videoView.setPlayer(player);
        videoView.findViewById(R.id.exo_player_controller).setBackgroundColor(getContext().getResources().getColor(R.color.translcent));
        // The fullscreen control is hidden, so playback stays inside the dialog.
        videoView.findViewById(R.id.exo_fullscreen).setVisibility(GONE);
        // Replaces the controller's own pause click handler and pauses by clearing playWhenReady.
        videoView.findViewById(R.id.exo_pause).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                player.setPlayWhenReady(false);
                player.getPlaybackState();

            }
        });

        view.findViewById(R.id.close_fragment).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                player.setPlayWhenReady(false);
                player.getPlaybackState();
                previewDialog.dismiss();
            }
        });

        view.findViewById(R.id.toolbar_delete).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                clickEvents.onAttachmentRemoved(CompanityOptionView.this.getId(), "video");
                // Dismissing here also runs the dismiss listener below, which releases the player.
                previewDialog.dismiss();
            }
        });

        // This listener removes itself from the shared dialog once it has run.
        previewDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                player.setPlayWhenReady(false);
                player.release();
                previewDialog.setOnDismissListener(null);
            }
        });

        // The content view is set after all the listeners are bound, and then the dialog is shown.
        previewDialog.setContentView(view);
        previewDialog.show();
    }

    public String getAttachedImageUri() {
        return attachedImageUri;
    }

    public SearchItem getAttachedUrlSearchItem() {
        return attachedUrlSearchItem;
    }

    public String getAttachedVideoUrl() {
        return attachedVideoUrl;
    }

    public ClickEvents getClickEvents() {
        return clickEvents;
    }

    public Long getDateData() {
        return dateData;
    }

    public ImageButton getImgAttachmentIndicator() {
        return imgAttachmentIndicator;
    }

    public EditText getLimitTxt() {
        return limitTxt;
    }

    public ImageButton getLinkAttachmentIndicator() {
        return linkAttachmentIndicator;
    }

    public StoreLocation getLocationInfo() {
        return locationInfo;
    }

    public ImageButton getMapAttachmentIndicator() {
        return mapAttachmentIndicator;
    }

    public EditText getOptionTxt() {
        return optionTxt;
    }

    public String getText() {
        return text;
    }

    public ImageButton getVdoAttachmentIndicator() {
        return vdoAttachmentIndicator;
    }

    public void setAttachedImageUri(String attachedImageUri) {
        this.attachedImageUri = attachedImageUri;
    }

    public void setAttachedUrlSearchItem(SearchItem attachedUrlSearchItem) {
        this.attachedUrlSearchItem = attachedUrlSearchItem;
    }

    public void setAttachedVideoUrl(String attachedVideoUrl) {
        this.attachedVideoUrl = attachedVideoUrl;
    }

    /**
     * Also binds all the listeners. A second call binds them again, and each setOnClickListener
     * replaces the earlier listener.
     */
    public void setClickEvents(ClickEvents clickEvents) {
        this.clickEvents = clickEvents;
        bindListeners();
    }

    public void setDateData(Long dateData) {
        this.dateData = dateData;
    }

    public void setItemTypeText(boolean text) {
    }

    public void setLocalImage(boolean localImage) {
        this.localImage = localImage;
    }

    public void setLocalVideo(boolean localVideo) {
        this.localVideo = localVideo;
    }

    /**
     * showMapPreview reads this location's coordinates, orientation, name and size to build the
     * map URL.
     */
    public void setLocationInfo(StoreLocation locationInfo) {
        this.locationInfo = locationInfo;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Callbacks from this view. Every id argument passed from this class is this view's getId().
     */
    interface ClickEvents {
        void onBackPressed();

        void onOptionClicked(int viewId);

        void onAttachmentRemoved(int viewId, String attachType);

        void onOptionClosed(int adapterPosition);

    }
}
