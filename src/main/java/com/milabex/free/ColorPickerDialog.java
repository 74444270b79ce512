package com.milabex.free;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Picks a colour: a swatch shows it, red, green and blue seek bars change it, a button puts the
 * default colour back, and accept hands the colour to the listener under the given key.
 */
public class ColorPickerDialog extends Dialog implements SeekBar.OnSeekBarChangeListener {

    public interface OnColorChangedListener {
        void colorChanged(String key, int color);
    }

    private OnColorChangedListener listener;
    private String key;
    private int color;
    private int defaultColor;
    private TextView swatch;
    private SeekBar red, green, blue;

    public ColorPickerDialog(Context context, OnColorChangedListener listener, String key,
            int initialColor, int defaultColor) {
        super(context);
        this.listener = listener;
        this.key = key;
        this.color = initialColor;
        this.defaultColor = defaultColor;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context c = getContext();
        LinearLayout layout = new LinearLayout(c);
        layout.setOrientation(LinearLayout.VERTICAL);
        swatch = new TextView(c);
        swatch.setMinHeight(80);
        layout.addView(swatch);
        red = addSeekBar(layout);
        green = addSeekBar(layout);
        blue = addSeekBar(layout);

        Button defaultButton = new Button(c);
        defaultButton.setText(R.string.restore_default);
        defaultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showColor(defaultColor);
            }
        });
        layout.addView(defaultButton);

        Button accept = new Button(c);
        accept.setText(R.string.accept);
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.colorChanged(key, color);
                dismiss();
            }
        });
        layout.addView(accept);
        setContentView(layout);
        showColor(color);
    }

    private SeekBar addSeekBar(LinearLayout layout) {
        SeekBar sb = new SeekBar(getContext());
        sb.setMax(255);
        sb.setOnSeekBarChangeListener(this);
        layout.addView(sb);
        return sb;
    }

    private void showColor(int newColor) {
        // Each setProgress recomputes the colour from the three bars; after the last one it is
        // newColor again, made opaque.
        red.setProgress(Color.red(newColor));
        green.setProgress(Color.green(newColor));
        blue.setProgress(Color.blue(newColor));
        color = Color.rgb(Color.red(newColor), Color.green(newColor), Color.blue(newColor));
        swatch.setBackgroundColor(color);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        color = Color.rgb(red.getProgress(), green.getProgress(), blue.getProgress());
        swatch.setBackgroundColor(color);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
