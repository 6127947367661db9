/*
 * Builds the caption on/off panel from the closed_caption layout as soon as it is constructed and
 * turns taps into ON, OFF or CLOSE actions for one optional listener. The radio buttons show only
 * the state passed to the constructor, and the listener decides what each action does.
 */
package com.taldelin.videoplayer.captioncontrols;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.taldelin.R;

public class CaptionSettingsView implements View.OnClickListener {
    private final String TAG = CaptionSettingsView.class.getSimpleName();

    public static enum CaptionAction {
        ON,
        OFF,
        CLOSE
    }

    public interface CaptionActionListener {
        public void onAction(CaptionAction action);
    }

    private CaptionActionListener listener;

    private RadioButton onRadio;
    private RadioButton offRadio;

    private RelativeLayout rootView;
    private RelativeLayout settingsView;
    private RelativeLayout onView;
    private RelativeLayout offView;

    private Context context;
    private boolean captionsOn;

    /**
     * Inflation happens here, so getView returns a ready panel right after construction; the
     * context must supply a layout inflater service.
     */
    public CaptionSettingsView(Context context, boolean captionsOn) {
        this.context = context;
        this.captionsOn = captionsOn;

        initViews();
    }

    public View getView() {
        return rootView;
    }

    public void setListener(CaptionActionListener listener) {
        this.listener = listener;
    }

    private void initViews() {
        // Inflated with no parent, so match-parent params are set by hand for whatever container
        // the view is added to.
        rootView = (RelativeLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.closed_caption,null);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rootView.setLayoutParams(layoutParams);

        settingsView = (RelativeLayout) rootView.findViewById(R.id.closed_caption_settings);
        onView = (RelativeLayout) rootView.findViewById(R.id.on);
        offView = (RelativeLayout) rootView.findViewById(R.id.off);

        settingsView.setOnClickListener(this);
        onView.setOnClickListener(this);
        offView.setOnClickListener(this);
        // The root listens too, so taps outside the on, off and settings areas reach the default
        // branch and report CLOSE.
        rootView.setOnClickListener(this);

        offRadio = (RadioButton) rootView.findViewById(R.id.RadioButtonOff);
        onRadio = (RadioButton) rootView.findViewById(R.id.RadioButtonOn);

        onRadio.setChecked(captionsOn);
        offRadio.setChecked(!captionsOn);
    }

    @Override
    public void onClick(View view) {
        // The settings area, the root and any other view all report CLOSE; with no listener set
        // every tap is ignored.
        switch (view.getId()) {
        case R.id.on:
            if(listener != null) {
                listener.onAction(CaptionAction.ON);
            }
            break;
        case R.id.off:
            if(listener != null) {
                listener.onAction(CaptionAction.OFF);
            }
            break;
        case R.id.closed_caption_settings:
        default:
            if(listener != null) {
                listener.onAction(CaptionAction.CLOSE);
            }
            break;
        }
    }
}
