/*
 * A horizontal row holding a label that fills the spare width, a minus button, the value text and
 * a plus button. Every change of min, max or value goes through setValue, which clamps the value
 * and then refreshes the text through show. Both buttons share one click handler that steps the
 * value by one.
 */
package com.cyratia.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A labelled whole number between a minimum and a maximum, changed with a minus and a plus button.
 */
public class IntegerPicker extends LinearLayout implements View.OnClickListener {
    private final TextView labelView;
    private final TextView valueView;
    /**
     * Kept so that onClick can tell minus from plus: any other clicked view counts as plus.
     */
    private final Button minusButton;
    private int min = 0;
    private int max = 100;
    private int value;
    private String unit = "";

    public IntegerPicker(Context context) {
        this(context, null);
    }

    public IntegerPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        labelView = new TextView(context);
        // Width 0 with weight 1 gives the label all the width that the buttons and the value
        // leave.
        addView(labelView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        minusButton = new Button(context);
        minusButton.setText("-");
        minusButton.setOnClickListener(this);
        addView(minusButton);
        valueView = new TextView(context);
        valueView.setGravity(Gravity.CENTER);
        valueView.setMinEms(4);
        addView(valueView);
        Button plus = new Button(context);
        plus.setText("+");
        plus.setOnClickListener(this);
        addView(plus);
        show();
    }

    public void setLabel(String label) { labelView.setText(label); }
    /**
     * Clamps the current value again, so with value 3, setMin(5) moves it to 5.
     */
    public void setMin(int min) { this.min = min; setValue(value); }
    public void setMax(int max) { this.max = max; setValue(value); }
    public void setUnit(String unit) { this.unit = unit; show(); }
    public int getValue() { return value; }

    public void setValue(int value) {
        // With min 0 and max 100, 105 gives 100 and -3 gives 0. If min exceeds max, min wins
        // because Math.max is applied last.
        this.value = Math.max(min, Math.min(max, value));
        show();
    }

    @Override
    public void onClick(View view) {
        // At a bound the step is undone by clamping: plus at 100 stays 100.
        setValue(view == minusButton ? value - 1 : value + 1);
    }

    private void show() {
        valueView.setText(value + " " + unit);
    }
}
