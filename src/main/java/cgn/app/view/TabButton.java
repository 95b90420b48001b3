/*
 * Builds its buttons at runtime from titles, lays them out in a horizontal row with equal weight,
 * and recolours every button whenever the pushed index changes. Each click listener captures the
 * index its button got when added, so indexes follow insertion order and start again at 0 after
 * clearButtons.
 */
package cgn.app.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * A row of segmented buttons of which one is pushed. A tap pushes that button and tells the
 * listener its index; setPushedButtonIndex only shows which one is pushed.
 */
public class TabButton extends LinearLayout {

	public interface OnClickListenerSegmentedButton {
		void onClick(int index);
	}

	private static final int PUSHED_BACKGROUND = Color.rgb(0, 51, 102);
	private static final int NORMAL_BACKGROUND = Color.rgb(230, 236, 242);

	private int pushedIndex = 0;
	private OnClickListenerSegmentedButton listener;

	public TabButton(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
	}

	public TabButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	public void clearButtons() {
		removeAllViews();
	}

	public void addButtons(String... titles) {
		for (String title : titles) {
			// The child count before the add is this button's index. For example, with two buttons
			// already present, the third gets index 2.
			final int index = getChildCount();
			Button button = new Button(getContext());
			button.setText(title);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The pushed state is shown before the listener runs, so the listener already
					// sees the new index through getPushedButtonIndex.
					setPushedButtonIndex(index);
					if (listener != null) {
						listener.onClick(index);
					}
				}
			});
			// Width 0 with weight 1 splits the row evenly among all the buttons.
			addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		}
		// Reapplies the remembered index so the new buttons get their colours. pushedIndex
		// survives clearButtons, so a rebuilt row keeps the same position pushed.
		setPushedButtonIndex(pushedIndex);
	}

	public void setPushedButtonIndex(int index) {
		pushedIndex = index;
		for (int i = 0; i < getChildCount(); i++) {
			// The cast holds because addButtons adds only Buttons as children.
			Button button = (Button) getChildAt(i);
			button.setSelected(i == index);
			button.setBackgroundColor(i == index ? PUSHED_BACKGROUND : NORMAL_BACKGROUND);
			button.setTextColor(i == index ? Color.WHITE : PUSHED_BACKGROUND);
		}
	}

	public int getPushedButtonIndex() {
		return pushedIndex;
	}

	public void setOnClickListener(OnClickListenerSegmentedButton listener) {
		this.listener = listener;
	}
}
