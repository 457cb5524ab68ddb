package com.mivorio.dev421413.app523835;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;

/**
 * One page of a gallery: the photo, with a caption panel (title and caption) over its lower part.
 */
public class PhotoViewerFragment extends Fragment {

    private static final String ARG_PHOTO_PATH = "photoPath";
    private static final String ARG_TITLE = "title";
    private static final String ARG_CAPTION = "caption";
    // Kept up to date by setCaptionVisible, so a page the system recreates shows the last state.
    private static final String ARG_CAPTION_VISIBLE = "captionVisible";

    private static final long FADE_DURATION = 300;

    private CaptionLoader loader = null;
    private View captionPanel = null;

    public static PhotoViewerFragment newInstance(String photoPath, String title, String caption,
            boolean captionVisible, CaptionLoader loader) {
        PhotoViewerFragment fragment = new PhotoViewerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PHOTO_PATH, photoPath);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_CAPTION, caption);
        args.putBoolean(ARG_CAPTION_VISIBLE, captionVisible);
        fragment.setArguments(args);
        fragment.loader = loader;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        View view = inflater.inflate(R.layout.photo_page, container, false);

        ImageView photo = (ImageView) view.findViewById(R.id.photo);
        if (loader == null) {
            loader = CaptionLoader.getInstance(getActivity());
        }
        try {
            photo.setImageBitmap(loader.loadPhoto(args.getString(ARG_PHOTO_PATH)));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A long press on the photo opens the gallery's context menu.
        registerForContextMenu(photo);

        ((TextView) view.findViewById(R.id.photoTitle)).setText(args.getString(ARG_TITLE));
        ((TextView) view.findViewById(R.id.photoCaption)).setText(args.getString(ARG_CAPTION));
        captionPanel = view.findViewById(R.id.captionPanel);
        setCaptionVisible(args.getBoolean(ARG_CAPTION_VISIBLE), false);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        captionPanel = null;
    }

    /**
     * Shows or hides the caption panel at once; with animate, the panel also fades in or out.
     * Before the view exists, the value is kept and applied when the view is made.
     */
    public void setCaptionVisible(boolean visible, boolean animate) {
        getArguments().putBoolean(ARG_CAPTION_VISIBLE, visible);
        if (captionPanel != null) {
            captionPanel.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            if (animate) {
                Animation fade = visible ? new AlphaAnimation(0f, 1f) : new AlphaAnimation(1f, 0f);
                fade.setDuration(FADE_DURATION);
                captionPanel.startAnimation(fade);
            }
        }
    }
}
